// Stand-in for React Native's bridge (the host that loads the app's modules; its native libraries cannot load here).
package com.facebook.react.bridge;

/** Resolves through the first callback, rejects through the second with {code, message}. */
public class PromiseImpl implements Promise {
    private final Callback resolve;
    private final Callback reject;

    public PromiseImpl(Callback resolve, Callback reject) {
        this.resolve = resolve;
        this.reject = reject;
    }

    @Override
    public void resolve(Object value) {
        if (resolve != null) resolve.invoke(value);
    }

    @Override
    public void reject(String code, Throwable throwable) {
        WritableMap error = new WritableNativeMap();
        error.putString("code", code);
        error.putString("message", throwable.getMessage());
        if (reject != null) reject.invoke(error);
    }
}
