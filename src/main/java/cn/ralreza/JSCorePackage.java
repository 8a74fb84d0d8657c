/*
 * Hands React Native a one-item module list holding whatever JSCore.getInstance returns for the
 * bridge's context; tests later reach that same object through getInstance(null).
 */
package cn.ralreza;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Arrays;
import java.util.List;

/**
 * Registers JSCore with React Native as the native module "VPNCore".
 */
public class JSCorePackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Arrays.asList(JSCore.getInstance(reactContext));
    }
}
