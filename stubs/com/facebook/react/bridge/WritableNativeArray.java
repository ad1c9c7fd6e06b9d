// Stand-in for React Native's bridge (the host that loads the app's modules; its native libraries cannot load here).
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.List;

/** An array held in Java, as JavaScript would receive it. */
public class WritableNativeArray implements WritableArray {
    private final List<Object> values = new ArrayList<>();

    @Override public void pushMap(ReadableMap value) { values.add(value); }

    @Override
    public String toString() {
        return values.toString();
    }
}
