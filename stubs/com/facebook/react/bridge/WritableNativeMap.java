// Stand-in for React Native's bridge (the host that loads the app's modules; its native libraries cannot load here).
package com.facebook.react.bridge;

import java.util.LinkedHashMap;
import java.util.Map;

/** A map held in Java, as JavaScript would receive it. */
public class WritableNativeMap implements WritableMap {
    private final Map<String, Object> values = new LinkedHashMap<>();

    @Override public boolean hasKey(String name) { return values.containsKey(name); }

    @Override public String getString(String name) { return (String) values.get(name); }

    @Override public double getDouble(String name) { return ((Number) values.get(name)).doubleValue(); }

    @Override public ReadableMap getMap(String name) { return (ReadableMap) values.get(name); }

    @Override public void putBoolean(String key, boolean value) { values.put(key, value); }

    @Override public void putDouble(String key, double value) { values.put(key, value); }

    @Override public void putString(String key, String value) { values.put(key, value); }

    @Override public void putMap(String key, ReadableMap value) { values.put(key, value); }

    @Override public void putArray(String key, ReadableArray value) { values.put(key, value); }

    @Override
    public String toString() {
        return values.toString();
    }
}
