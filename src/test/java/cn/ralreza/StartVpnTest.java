/*
 * Drives startVPN from JavaScript through consent to a running service, and checks the tun the
 * service builds and the arguments tun2socks gets. These are read from the builder shadow's log
 * and from the log file that tun2socks writes into the temporary logPath folder. The @Before
 * installs only com.installed, so a list that also holds com.unknown shows one app added and one
 * failing.
 */
package cn.ralreza;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.facebook.react.bridge.WritableMap;
import com.miririo.tun2socks;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

public class StartVpnTest extends AppTest {
    @Rule
    public TemporaryFolder logDir = new TemporaryFolder();

    @Before
    public void installApp() {
        PackageInfo app = new PackageInfo();
        app.packageName = "com.installed";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(app);
    }

    @Test
    public void consentGivenStartsTunAndTun2socksWithEveryValue() throws Exception {
        WritableMap config = config(true, logDir.getRoot().getPath(), "com.installed", "com.unknown");
        config.putString("localDnsServer", "127.0.0.1:5353");
        config.putString("logLevel", "debug");
        startVpn(config);

        String fd = assertTun("dns 192.168.200.10", "disallowed com.installed", "disallowed cn.ralreza");
        assertTrue(logs("VpnService").contains("Add Disallow App Failed"));
        assertEquals("fd " + fd + "\nmtu 1500\nargs tun2socks --netif-ipaddr 192.168.200.10 --netif-netmask 255.255.255.0"
                + " --loglevel debug --socks-server-addr 127.0.0.1:1080"
                + " --udpgw-remote-server-addr 0.0.0.0:0 --local-dns-server-addr 127.0.0.1:5353\n", tun2socksLog());
        // "permission get." is sent even when consent came from prepare; ret 0 follows from the
        // started service.
        assertEquals(asList("onLog {log=permission get.}", "onVpnStart {ret=0}"), jsEvents());
    }

    @Test
    public void absentValuesAndAllowListGiveNoLocalDnsAndOnlyListedApps() throws Exception {
        startVpn(config(false, logDir.getRoot().getPath(), "com.installed", "com.unknown"));

        // Allow list: only com.installed, without the app's own package, and no dns line, since
        // localDnsServer is absent.
        String fd = assertTun("allowed com.installed");
        assertTrue(logs("VpnService").contains("Add Allow App Failed"));
        // An absent logLevel becomes info, and an absent localDnsServer drops both the udpgw flag
        // and the local DNS flag.
        assertEquals("fd " + fd + "\nmtu 1500\nargs tun2socks --netif-ipaddr 192.168.200.10 --netif-netmask 255.255.255.0"
                + " --loglevel info --socks-server-addr 127.0.0.1:1080\n", tun2socksLog());
    }

    @Test
    public void consentIntentCarriesTheValuesAndAcceptingStartsTheService() {
        Activity activity = launchMainActivity();
        // Without setPrepareResult, MainActivity starts the consent activity for a result, and no
        // service is started yet.
        JSCore.getInstance(null).startVPN(config(true, null));
        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());

        // The consent intent carries the config as extras, and accepting copies them to the
        // service intent, so both intents are checked alike.
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null);
        for (Intent intent : asList(consent.intent, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService())) {
            assertEquals("127.0.0.1:1080", intent.getStringExtra("socksServer"));
            assertEquals("", intent.getStringExtra("localDnsServer"));
            assertEquals(0, intent.getStringArrayExtra("list").length);
            assertTrue(intent.getBooleanExtra("isBlack", false));
            assertEquals("", intent.getStringExtra("logPath"));
            assertEquals("info", intent.getStringExtra("logLevel"));
        }
        // No onVpnStart yet, since the started service is never created in this test.
        assertEquals(asList("onLog {log=permission get.}"), jsEvents());
    }

    @Test
    public void refusingConsentTellsJavaScriptAndStartsNothing() {
        Activity activity = launchMainActivity();
        JSCore.getInstance(null).startVPN(config(true, null));
        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();

        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
        assertEquals(asList("onLog {log=permission rejected.}", "onVpnStart {ret=1}"), jsEvents());
    }

    @Test
    public void startingAgainMovesTun2socksToTheNewTun() throws Exception {
        VpnService service = startVpn(config(true, null));
        // Only the second start gives a log folder, so the file read below belongs to the second
        // tun2socks start, and tunFd() is the second tun's.
        JSCore.getInstance(null).startVPN(config(true, logDir.getRoot().getPath()));
        service.onStartCommand(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(), 0, 2);

        assertTrue(tun2socksLog().startsWith("fd " + tunFd() + "\n"));
    }

    @Test
    public void tun2socksStartsOnceAndStopsOnlyWhenRunning() {
        // Stopping before any init logs nothing, so AppTest's @After has no effect when no test
        // started tun2socks.
        tun2socks.tun2socks_stop();
        assertFalse(logs("JNItun2socks").contains("stop tun2sock."));
        // Init returns 0 the first time and -1 while one is running; AppTest's @After stops it.
        assertEquals(0, tun2socks.tun2socks_init(0, 1500, new String[] {"tun2socks"}, ""));
        assertEquals(-1, tun2socks.tun2socks_init(0, 1500, new String[] {"tun2socks"}, ""));
    }

    /** Checks the tun interface's configuration past its fixed part, and returns its fd. */
    private static String assertTun(String... settings) {
        List<String> tun = logs("VpnService.Builder");
        // The first four lines are fixed and the last is the one establish writes, so subList(4,
        // size - 1) holds just the optional settings, in order.
        assertEquals(asList("session YYJSVPN", "mtu 1500", "address 192.168.200.5/32", "route 0.0.0.0/0"), tun.subList(0, 4));
        assertEquals(asList(settings), tun.subList(4, tun.size() - 1));
        return tunFd();
    }

    /** What tun2socks was given, from the log file that it writes on its own thread. */
    private String tun2socksLog() throws Exception {
        File[] logs = logDir.getRoot().listFiles();
        // Waits up to 500 × 10 ms for a non-empty file from tun2socks's thread; if no file
        // appears, logs[0] throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < 500 && (logs.length == 0 || logs[0].length() == 0); i++, logs = logDir.getRoot().listFiles()) {
            Thread.sleep(10);
        }
        assertTrue(logs[0].getName(), logs[0].getName().matches("tun2socks_[0-9_]+\\.log"));
        return new String(Files.readAllBytes(logs[0].toPath()));
    }
}
