// Stand-in for React Native's bridge (the host that loads the app's modules; its native libraries cannot load here).
package com.facebook.react.bridge;

public interface Promise {
    void resolve(Object value);

    void reject(String code, Throwable throwable);
}
