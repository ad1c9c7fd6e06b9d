// Stand-in for React Native's bridge (the host that loads the app's modules; its native libraries cannot load here).
package com.facebook.react.bridge;

public abstract class BaseJavaModule implements NativeModule {
    protected CxxCallbackImpl mEventEmitterCallback;

    @Override
    public void initialize() {
    }

    public void setEventEmitterCallback(CxxCallbackImpl eventEmitterCallback) {
        mEventEmitterCallback = eventEmitterCallback;
    }
}
