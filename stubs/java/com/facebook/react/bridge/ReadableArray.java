/* Stand-in for React Native's ReadableArray: a plain list. */
package com.facebook.react.bridge;

import java.util.ArrayList;

/**
 * An interface in React Native.
 */
public class ReadableArray extends ArrayList<Object> {
    public String getString(int index) {
        return (String) get(index);
    }
}
