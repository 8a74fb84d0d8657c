/*
 * Base class for the app's Robolectric tests: its fixtures reset shared state around every test,
 * and its static helpers act as JavaScript would and read back the outcome. startVpn turns a
 * config map into a running VpnService, and tunFd and jsEvents read ShadowLog lines written by the
 * builder shadow and the React context stub. exitStatus lets a test get past System.exit and see
 * its status.
 */
package cn.ralreza;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableMap;
import com.miririo.tun2socks;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowVpnService;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Permission;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Runs each test in the app's main process as Android names it, after the package: Robolectric's
 * pid is 0, so a process named cn.ralreza stands in for it. What outlives a test is cleared:
 * JSCore's singleton, so that each test's React host creates its own, and a running tun2socks.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    private Process mainProcess;

    @Before
    public void runAsMainProcess() throws Exception {
        // exec -a makes cat run under the name cn.ralreza; cat waits on the stdin pipe that
        // ProcessBuilder keeps open, so it lives until destroy in the @After.
        mainProcess = new ProcessBuilder("bash", "-c", "exec -a cn.ralreza cat").start();
        // exec happens after start returns, so this polls until the first NUL-ended argument in
        // cmdline is the package name rather than bash's own command line.
        while (!new String(Files.readAllBytes(Paths.get("/proc/" + mainProcess.pid() + "/cmdline"))).startsWith("cn.ralreza\0")) {
            Thread.sleep(5);
        }
        // android.os.Process.myPid() now returns that live pid, whose /proc entry carries the
        // package name.
        ShadowProcess.setPid((int) mainProcess.pid());
        Field instance = JSCore.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After
    public void stopTun2socks() {
        mainProcess.destroy();
        tun2socks.tun2socks_stop();
    }

    static MainActivity launchMainActivity() {
        // setup() runs create through resume, and the stub ReactActivity's onCreate makes the host
        // create JSCore, so getInstance(null) then finds it.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** A startVPN config as JavaScript passes it, with only the values that JavaScript sets. */
    static WritableMap config(boolean isBlack, String logPath, String... apps) {
        WritableMap config = new WritableMap();
        config.putString("socksServer", "127.0.0.1:1080");
        config.put("isBlack", isBlack);
        // A null logPath or no apps leaves the key out, so JSCore sees it as absent, not empty.
        if (logPath != null) {
            config.putString("logPath", logPath);
        }
        if (apps.length > 0) {
            ReadableArray list = new ReadableArray();
            list.addAll(Arrays.asList(apps));
            config.put("list", list);
        }
        return config;
    }

    /** Starts the VPN from JavaScript with consent given, and runs the VpnService that the app started. */
    static VpnService startVpn(WritableMap config) {
        // A null prepare result means consent is already given, so no consent activity is started.
        ShadowVpnService.setPrepareResult(null);
        launchMainActivity();
        JSCore.getInstance(null).startVPN(config);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(VpnService.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildService(VpnService.class, started).create().startCommand(0, 1).get();
    }

    /** The fd that the tun interface was established on, from the builder's log. */
    static String tunFd() {
        List<String> tun = logs("VpnService.Builder");
        // The last builder line is the one establish writes; for example, "establish fd 57" gives
        // 57. After a second start, it is the newer tun's line.
        return tun.get(tun.size() - 1).replace("establish fd ", "");
    }

    /** What reached JavaScript, as "event data", once the pending broadcasts are delivered. */
    static List<String> jsEvents() {
        // The paused main looper runs queued work only when idled; without this, pending events
        // would be missing from the log.
        shadowOf(Looper.getMainLooper()).idle();
        return logs("ReactNativeJS");
    }

    static List<String> logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.toList());
    }

    /** Runs the action and returns the status it exits the process with, or -1. */
    static int exitStatus(Runnable action) {
        int[] status = {-1};
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            // Permits every other check, including restoring the previous manager in finally.
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int code) {
                status[0] = code;
                // Throwing keeps System.exit from ending the JVM; nothing after the exit call in
                // action runs.
                throw new SecurityException("System.exit(" + code + ")");
            }
        });
        try {
            action.run();
        } catch (SecurityException exit) {
            // the process would have ended here
        } finally {
            System.setSecurityManager(previous);
        }
        return status[0];
    }
}
