/*
 * Stand-in for the tun device: VpnService.Builder does not work under Robolectric. This shadow
 * logs the configuration it is given (tag VpnService.Builder), throws NameNotFoundException for a
 * package that is not installed, and establishes a real file descriptor on a temporary file.
 */
package cn.ralreza.shadows;

import android.content.pm.PackageManager.NameNotFoundException;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.io.IOException;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    @RealObject
    private VpnService.Builder builder;

    private VpnService.Builder log(String setting) {
        Log.i("VpnService.Builder", setting);
        return builder;
    }

    @Implementation
    protected VpnService.Builder setSession(String session) {
        return log("session " + session);
    }

    @Implementation
    protected VpnService.Builder setMtu(int mtu) {
        return log("mtu " + mtu);
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        // Does no address or prefix checks, unlike Android's Builder, which throws
        // IllegalArgumentException for invalid ones.
        return log("address " + address + "/" + prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return log("route " + address + "/" + prefixLength);
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        return log("dns " + address);
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) throws NameNotFoundException {
        RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(packageName, 0);
        return log("disallowed " + packageName);
    }

    @Implementation
    protected VpnService.Builder addAllowedApplication(String packageName) throws NameNotFoundException {
        RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(packageName, 0);
        return log("allowed " + packageName);
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        // Android's establish returns null when the app has no VPN consent; this always returns a
        // descriptor on a temp file.
        File tun = File.createTempFile("tun", null);
        tun.deleteOnExit();
        ParcelFileDescriptor fd = ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
        log("establish fd " + fd.getFd());
        return fd;
    }
}
