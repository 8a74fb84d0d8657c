/*
 * Exposes a React Native module named "VPNCore" that lets JavaScript start and stop the VPN and
 * get events back. startVPN turns a JS config map into plain arguments with defaults and passes
 * them to Core. Events go the other way as "JSEvent" broadcasts built by SendJSEvent, which the
 * inner receiver in the main process emits to JavaScript. The single instance must first be
 * created with a real ReactApplicationContext; later callers pass null and get the stored one.
 */
package cn.ralreza;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.HashMap;
import java.util.Map;

public class JSCore extends ReactContextBaseJavaModule {
    private final JSEventListener receiver = new JSEventListener();
    private  static JSCore instance = null;

    /**
     * rc is used only on the first call, and init needs Core.init to have run because
     * isInMainProcess reads the Application.
     */
    static public JSCore getInstance(ReactApplicationContext rc) {
        if ( instance == null ) {
            instance = new JSCore(rc);
            instance.init();
        }
        return instance;
    }

    private JSCore(ReactApplicationContext reactContext) {
        super(reactContext);
    }
    
    private void init() {
        if (Core.getInstance().isInMainProcess()) {
            // Registered only in the main process. The permission argument delivers only
            // broadcasts from senders holding Manifest.permission.SERVICE.
            Core.getInstance().getApp().registerReceiver(receiver, new IntentFilter("JSEvent"), Manifest.permission.SERVICE, null);
        }
    }

    /**
     * params is a flat list of key/value pairs, so {"ret", "0"} reaches JavaScript as a map with
     * ret set to "0"; null sends no params extra.
     */
    public void SendJSEvent(String event, String[] params) {
        Intent intent = new Intent("JSEvent");
        intent.putExtra("eventName", event);
        if (params != null) {
            intent.putExtra("params", params);
        }
        Core.getInstance().sendBroadcastToSelf(intent);
    }

    @ReactMethod
    public void startVPN(ReadableMap config) {
        String socks5Server = config.getString("socksServer");
        String localDnsServer = config.getString("localDnsServer");
        // An empty string means no local DNS, which makes VpnService skip the DNS server and the
        // udpgw and DNS arguments.
        localDnsServer = localDnsServer == null? "":localDnsServer;

        ReadableArray appList = config.getArray("list");
        String[] m_appList;
        // A missing list becomes an empty array, so VpnService adds no apps in its loops.
        if (appList == null) {
            m_appList = new String[0];
        } else {
            m_appList = new String[appList.size()];
            for (int i = 0; i < appList.size(); i++) {
                m_appList[i] = appList.getString(i);
            }
        }
        boolean isBlack = config.getBoolean("isBlack");
        String logPath = config.getString("logPath");
        logPath = logPath == null ? "":logPath;

        String logLevel = config.getString("logLevel");
        // The log level defaults to "info" when it is absent.
        logLevel = logLevel == null ? "info":logLevel;

        Core.getInstance().startVPN(socks5Server, localDnsServer, m_appList, isBlack, logPath, logLevel);
    }

    @Override
    public Map<String, Object> getConstants() {
        final Map<String, Object> constants = new HashMap<>();
        // Exposes the process id to JavaScript as a constant.
        constants.put("pid", android.os.Process.myPid());
        return constants;
    }

    @ReactMethod
    public void stopVPN() {
        Core.getInstance().stopVPN();
    }

    /**
     * Emits straight through the React context as an "onLog" event, with no broadcast, so it needs
     * the context held by this instance.
     */
    public void log(String msg) {
        WritableMap res = Arguments.createMap();
        res.putString("log", msg);
        getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("onLog", res);
    }

    @Override
    public String getName() {
        return "VPNCore";
    }

    class JSEventListener extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() == "JSEvent") {
                String eventName = intent.getStringExtra("eventName");
                String[] event_params = intent.getStringArrayExtra("params");

                // res stays null when there are no params, so events such as onVpnRevoked are
                // emitted with a null payload.
                WritableMap res = null;
                if (event_params != null) {
                    res = Arguments.createMap();
                    // Reads a key at each even index and its value at the next index, so the array
                    // must have an even length.
                    for (int i = 0; i < event_params.length; i += 2) {
                        res.putString(event_params[i], event_params[i + 1]);
                    }
                }
                JSCore.this.getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, res);
            }
        }
    }

}
