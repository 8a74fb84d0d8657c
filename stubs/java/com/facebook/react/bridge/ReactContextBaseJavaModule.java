/* Stand-in for React Native's ReactContextBaseJavaModule. */
package com.facebook.react.bridge;

import java.util.Map;

public abstract class ReactContextBaseJavaModule implements NativeModule {
    private final ReactApplicationContext reactContext;

    public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
        this.reactContext = reactContext;
    }

    public final ReactApplicationContext getReactApplicationContext() {
        return reactContext;
    }

    /** The constants that JavaScript reads on the module. */
    public Map<String, Object> getConstants() {
        return null;
    }
}
