// Stand-in for React Native's host (it loads the app's modules; its native libraries cannot load here).
package com.facebook.react;

public interface ReactApplication {
    ReactHost getReactHost();
}
