/*
 * Stand-in for React Native's ReactApplicationContext. With no JavaScript to receive them, what
 * native code emits goes to android.util.Log, tag ReactNativeJS: the event's name and its data.
 */
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;
import android.util.Log;

import com.facebook.react.modules.core.DeviceEventManagerModule;

public class ReactApplicationContext extends ContextWrapper {
    public ReactApplicationContext(Context base) {
        super(base);
    }

    public <T> T getJSModule(Class<T> jsModule) {
        DeviceEventManagerModule.RCTDeviceEventEmitter emitter =
                (eventName, data) -> Log.i("ReactNativeJS", eventName + " " + data);
        // Any class but RCTDeviceEventEmitter throws ClassCastException here, unlike React Native.
        return jsModule.cast(emitter);
    }
}
