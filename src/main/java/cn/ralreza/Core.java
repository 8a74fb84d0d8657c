/*
 * Holds process-wide singleton state, namely the Application and the current MainActivity, and
 * routes VPN requests between the JavaScript module, the activity and the VPN service. init must
 * run before any method that reads app, and setMainActivity before startVPN, since both fields
 * start null. A start goes through the activity for permission, then startService copies the
 * extras into an explicit VpnService intent. A stop is a package-scoped "VpnClose" broadcast that
 * the running service listens for.
 */
package cn.ralreza;

import android.app.Application;
import android.content.Intent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

/**
 * Core class
 * It is used as entry to all Java module
 * Only does generic logic.
 */
public class Core {
    /**
     * Created on the first getInstance call and shared by every later caller.
     */
    private static Core instance =null;
    public Application app=null;
    private MainActivity mainActivity = null;
    private Core() {
        
    }

    static public Core getInstance() {
        if ( instance == null ) {
            instance = new Core();
        }
        return instance;
    }

    public void setMainActivity(MainActivity activity) {
        mainActivity = activity;
    }

    public void init(Application _app) {
        app = _app;
    }
    
    public Application getApp() {
        return app;
    }

    public boolean isInMainProcess() {
        // The main process of an app runs under the package name by default, so a match means this
        // is the main process.
        return getProcessName().equals(app.getPackageName());
    }

    private static String getProcessName() {
        try {
            // The cmdline file holds the process name as its first NUL-terminated argument; trim
            // removes the trailing NULs because String.trim strips every character at or below a
            // space.
            File file = new File("/proc/" + android.os.Process.myPid() + "/cmdline");
            BufferedReader mBufferedReader = new BufferedReader(new FileReader(file));
            String processName =  mBufferedReader.readLine().trim();
            mBufferedReader.close();
            return processName;
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure to read the file yields null.
            return null;
        }
    }

    public void startService(Intent intent) {
        // The intent is explicit, so only VpnService receives it, and only the caller's extras are
        // copied into it.
        Intent service = new Intent(app, VpnService.class);
        service.putExtras(intent);
        app.startService(service);
    }

    public void stopService() {
        JSCore.getInstance(null).log("send Close event");
        // The service's closeReceiver handles this action by calling its onRevoke teardown.
        sendBroadcastToSelf(new Intent("VpnClose"));
    }
    public void sendBroadcastToSelf(Intent intent) {
        // setPackage limits delivery to this app's receivers; those registered with
        // Manifest.permission.SERVICE also require the sender to hold that permission.
        intent.setPackage(app.getPackageName());
        app.sendBroadcast(intent);
    }

    public void startVPN(String socks5Server, String localDnsServer, String[] list, boolean isBlack, String logPath, String logLevel) {
        mainActivity.startVPN( socks5Server, localDnsServer, list, isBlack, logPath, logLevel);
    }

    public void stopVPN() {
        stopService();
    }
}
