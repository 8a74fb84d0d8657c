/*
 * Starts the VPN as AppTest does and clears the logs and events of that start. It then ends the
 * VPN two ways, from JavaScript's stopVPN and from the system's onRevoke. Each time it checks that
 * the service unregisters closeReceiver, releases the tun fd, stops itself and exits the process
 * with status 0.
 */
package cn.ralreza;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class StopVpnTest extends AppTest {
    private String tunFd;

    private VpnService startedVpnService() {
        VpnService service = startVpn(config(true, null));
        tunFd = tunFd();
        // Drains the start's events, so a later jsEvents call lists only what stopping sends.
        jsEvents();
        ShadowLog.clear();
        return service;
    }

    private void assertTornDown(VpnService service) throws Exception {
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .noneMatch(wrapper -> wrapper.broadcastReceiver instanceof VpnService.closeReceiver));
        Path tun = Paths.get("/proc/self/fd/" + tunFd);
        // The fd number may be reused after closing, so the tun counts as closed unless
        // /proc/self/fd still links that number to a file named tun…, the temp file the builder
        // shadow made.
        assertFalse(Files.exists(tun) && Files.readSymbolicLink(tun).getFileName().toString().startsWith("tun"));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void stopVPNFromJavaScriptTearsTheServiceDown() throws Exception {
        VpnService service = startedVpnService();
        assertEquals(0, exitStatus(() -> {
            JSCore.getInstance(null).stopVPN();
            jsEvents();
        }));
        assertTornDown(service);
        assertEquals(asList("onLog {log=send Close event}", "onVpnRevoked null"), jsEvents());
    }

    @Test
    public void systemRevokingTheVpnTearsTheServiceDownAndOtherBroadcastsDoNot() throws Exception {
        VpnService service = startedVpnService();
        Core.getInstance().sendBroadcastToSelf(new Intent("VpnOpen"));
        jsEvents();
        assertFalse(shadowOf(service).isStoppedBySelf());

        assertEquals(0, exitStatus(service::onRevoke));
        assertTornDown(service);
        assertEquals(asList("onVpnRevoked null"), jsEvents());
    }
}
