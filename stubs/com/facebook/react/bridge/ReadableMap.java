// Stand-in for React Native's ReadableMap: a map that JavaScript receives.
package com.facebook.react.bridge;

import java.util.HashMap;

public interface ReadableMap {
    HashMap<String, Object> toHashMap();
}
