// Stand-in for React Native's bridge (the host that loads the app's modules; its native libraries cannot load here).
package com.facebook.react.bridge;

/** Marker of an interface whose calls go to JavaScript. */
public interface JavaScriptModule {
}
