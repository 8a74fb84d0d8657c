/*
 * Stand-in for React Native's ReactActivity: React Native's JavaScript engine and native bridge
 * cannot run on the JVM. onCreate does the host's part of starting the bridge.
 */
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public abstract class ReactActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((ReactApplication) getApplication()).getReactNativeHost().getNativeModules();
        // Logs the name; React Native's ReactActivity loads that component instead.
        Log.i("ReactNative", "Running \"" + getMainComponentName() + "\"");
    }

    protected String getMainComponentName() {
        return null;
    }
}
