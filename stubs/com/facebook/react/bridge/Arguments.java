// Stand-in for React Native's Arguments: its maps are plain Java maps here.
package com.facebook.react.bridge;

import java.util.HashMap;

public final class Arguments {
    private Arguments() {}

    /**
     * Returns a map backed by a Java HashMap, where React Native's createMap returns a
     * WritableNativeMap held in native memory.
     */
    public static WritableMap createMap() {
        return new JavaOnlyMap();
    }

    private static final class JavaOnlyMap implements WritableMap {
        private final HashMap<String, Object> values = new HashMap<>();

        @Override
        public void putString(String key, String value) {
            values.put(key, value);
        }

        @Override
        public void putBoolean(String key, boolean value) {
            values.put(key, value);
        }

        @Override
        public void putDouble(String key, double value) {
            values.put(key, value);
        }

        @Override
        public HashMap<String, Object> toHashMap() {
            return new HashMap<>(values);
        }
    }
}
