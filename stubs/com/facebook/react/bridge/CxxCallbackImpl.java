// Stand-in for React Native's bridge (the host that loads the app's modules; its native libraries cannot load here).
package com.facebook.react.bridge;

/** The callback that carries a module's events to JavaScript; here it hands them to the host's callback. */
public class CxxCallbackImpl implements Callback {
    private final Callback target;

    public CxxCallbackImpl(Callback target) {
        this.target = target;
    }

    @Override
    public void invoke(Object... args) {
        target.invoke(args);
    }
}
