// Stand-in for React Native's bridge (the host that loads the app's modules; its native libraries cannot load here).
package com.facebook.react.turbomodule.core.interfaces;

/** Marker of a module that JavaScript reaches through the new architecture. */
public interface TurboModule {
}
