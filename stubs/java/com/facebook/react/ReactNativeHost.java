/* Stand-in for React Native's ReactNativeHost: it holds the packages and starts the bridge once. */
package com.facebook.react;

import android.app.Application;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class ReactNativeHost {
    private final Application application;
    private final Map<String, NativeModule> nativeModules = new HashMap<>();
    private ReactApplicationContext reactContext;

    protected ReactNativeHost(Application application) {
        this.application = application;
    }

    protected abstract List<ReactPackage> getPackages();

    /**
     * On the first call creates the one ReactApplicationContext and the native modules of every
     * package. Returns the modules by the names that JavaScript finds them under.
     */
    public Map<String, NativeModule> getNativeModules() {
        // React Native's host builds modules through a lazily made ReactInstanceManager; here they
        // are made directly, once per host.
        if (reactContext == null) {
            reactContext = new ReactApplicationContext(application);
            for (ReactPackage reactPackage : getPackages()) {
                for (NativeModule module : reactPackage.createNativeModules(reactContext)) {
                    nativeModules.put(module.getName(), module);
                }
            }
        }
        return nativeModules;
    }
}
