/*
 * Runs the VPN. Each start command builds a tun interface with VpnService.Builder and hands its
 * file descriptor to the tun2socks native library, along with the SOCKS5 server address. The first
 * start also registers a receiver for "VpnClose", and both that broadcast and a system revoke go
 * through onRevoke, which tears everything down and ends the process. State shared across calls is
 * the current tun descriptor and whether the receiver is registered, and results are reported to
 * JavaScript through JSCore events.
 */
package cn.ralreza;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.miririo.tun2socks;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class VpnService extends android.net.VpnService {
    @Override  
    public void onRevoke() {
        // The flag keeps the receiver from being unregistered twice, since unregisterReceiver
        // throws for a receiver that is not registered.
        if (closeReceiverRegistered) {
            unregisterReceiver(receiver);
            closeReceiverRegistered = false;
        }
        stopForeground(true);
        try {            
            // Closing the descriptor takes down the tun interface.
            vpnfd.close();
        } catch (IOException e) {
            Log.i("VPN Service", "close Error!");
            Log.i("VPN Service", e.getLocalizedMessage());
        }
        JSCore.getInstance(null).SendJSEvent("onVpnRevoked", null);
        stopSelf();
        // Ends the whole process, native tun2socks state included, not just this service.
        System.exit(0);
    }

    private void stopTun2Socks(){
        tun2socks.tun2socks_stop();
    }

    @Override  
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (! closeReceiverRegistered) {
            registerReceiver(receiver, new IntentFilter("VpnClose"), Manifest.permission.SERVICE, null);
            closeReceiverRegistered = true;
        }
        String  socks5Server = intent.getStringExtra("socksServer");
        String localDnsServer = intent.getStringExtra("localDnsServer");
        String[] appList = intent.getStringArrayExtra("list");
        // When the extra is missing, the default of true selects disallow-list mode.
        boolean isBlack = intent.getBooleanExtra("isBlack", true);
        String logPath = intent.getStringExtra("logPath");
        String logLevel = intent.getStringExtra("logLevel");
        // A repeated start gets a new tun: tun2socks restarts on it, and the old one is closed.
        ParcelFileDescriptor oldfd = vpnfd;
        stopTun2Socks();
        vpnfd = startVPN(socks5Server, localDnsServer, appList, isBlack, logPath, logLevel);
        if (oldfd != null) {
            try {
                oldfd.close();
            } catch (IOException e) {
                Log.i("VPN Service", "close Error!");
            }
        }
        JSCore.getInstance(null).SendJSEvent("onVpnStart", new String[] { "ret", "0" });
        // START_NOT_STICKY stops the system from recreating the service after its process is
        // killed, so onStartCommand is never called again with a null intent.
        return START_NOT_STICKY;  
    }  
  
    private ParcelFileDescriptor startVPN(  String socks5Server,  String localDnsServer, String[] appList, boolean isBlack, String logPath , String logLevel) {  
        // a.configure a tun interface  
        Builder builder = new Builder();
        builder.setSession("YYJSVPN")  
            .setMtu(1500)  
            .addAddress("192.168.200.5", 32)
            .addRoute("0.0.0.0", 0);
            
        // localDnsServer must be non-null here. An empty value leaves the interface with no DNS
        // server.
        if (!localDnsServer.isEmpty()) {
            // Only when using local proxy server that support DNS over UDP, use virtual ip to get our DNS
            builder.addDnsServer("192.168.200.10");
        }


        // In disallow-list mode the listed apps bypass the tunnel. A package that is not installed
        // throws NameNotFoundException and is skipped with a warning.
        if (isBlack) {
            for (int i = 0; i < appList.length; i += 1) {
                try {
                    builder.addDisallowedApplication(appList[i]);
                } catch (PackageManager.NameNotFoundException e) {
                    Log.w("VpnService", "Add Disallow App Failed");
                }
            }
            // Excluding the app's own package lets its own connections, including those tun2socks
            // makes to the SOCKS server, go around the tunnel.
            try{
                // add myself to the disallowd list
                builder.addDisallowedApplication(getPackageName());
            }catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        else {
            // In allow-list mode only the listed apps are routed, and the app's own package is not
            // added here.
            for(int i =0; i < appList.length; i ++) {
                try{
                    builder.addAllowedApplication(appList[i]);
                } catch (PackageManager.NameNotFoundException e) {
                    Log.w("VpnService", "Add Allow App Failed");
                }
            }
        }

        
        // b.start the VPN  
        ParcelFileDescriptor vpn = builder.establish();  
        Log.i("VpnService", "establish vpn.");
        Log.i("VpnService", "socks5: " + socks5Server);
        Log.i("VpnService", "localDnsServer: " + localDnsServer);
        // c.pass the fd to tun2socks
        List<String> cmds = new ArrayList<String>();
        // The first element is the program name, as in a command line, so the options follow it.
        cmds.add("tun2socks");
        cmds.add("--netif-ipaddr");
        // tun2socks takes the same address that was set as the DNS server, so DNS queries sent to
        // it reach tun2socks.
        cmds.add("192.168.200.10");
        cmds.add("--netif-netmask");
        cmds.add("255.255.255.0");
        cmds.add("--loglevel");
        cmds.add(logLevel);
        cmds.add("--socks-server-addr");
        cmds.add(socks5Server);
        // The udpgw and local DNS options are added only when a local DNS server is given,
        // matching the DNS server added to the builder.
        if (!localDnsServer.isEmpty()) {
            cmds.add("--udpgw-remote-server-addr");
            cmds.add("0.0.0.0:0");
            cmds.add("--local-dns-server-addr");
            cmds.add(localDnsServer);
        }
        
        String logFile = "";
        // Each start gets a new timestamped file under logPath, while an empty logPath passes an
        // empty logFile to tun2socks.
        if (!"".equals(logPath)) {
            logFile = "tun2socks_"+ new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss_s").format(new Date()) + ".log";
            File file = new File(logPath, logFile);
            logFile = file.getAbsolutePath();

            Log.i("VPNService", "tun2socks logFile: "+logFile);
        }
        // Only the raw fd number is passed, and vpn keeps ownership: it is returned and stored as
        // vpnfd, then closed on the next start or in onRevoke.
        tun2socks.tun2socks_init(vpn.getFd(), 1500, cmds.toArray(new String[0]), logFile);
        
        return vpn;
    }  
    
    /**
     * Shared between onStartCommand and onRevoke so the close receiver is registered once and
     * unregistered once.
     */
    private boolean closeReceiverRegistered = false;
    private ParcelFileDescriptor vpnfd = null;

    /**
     * A single receiver per service instance, so register and unregister act on the same object.
     */
    private final closeReceiver receiver = new closeReceiver(this);
    
    class closeReceiver extends BroadcastReceiver  {
        private final VpnService service;

        closeReceiver(VpnService service) {
            this.service = service;
        }

        @Override
        public void onReceive(Context context, Intent intent)  
        {  
            Log.i("VPN Service", "recv broadcast, action " +intent.getAction());
            // "VpnClose" comes from Core.stopService and triggers the same teardown as a system
            // revoke.
            if (intent.getAction() == "VpnClose") {
                service.onRevoke();
            }

        }  
    } 
}
