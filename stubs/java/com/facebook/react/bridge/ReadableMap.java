/* Stand-in for React Native's ReadableMap: a plain map, in which an absent key reads as null. */
package com.facebook.react.bridge;

import java.util.HashMap;

public class ReadableMap extends HashMap<String, Object> {
    public String getString(String name) {
        return (String) get(name);
    }

    public ReadableArray getArray(String name) {
        return (ReadableArray) get(name);
    }

    /**
     * An absent key throws NullPointerException here and NoSuchKeyException in React Native.
     */
    public boolean getBoolean(String name) {
        return (Boolean) get(name);
    }
}
