/*
 * Boots the app as a device would and checks its wiring: the application reaches Core, and
 * launching MainActivity makes the React host register JSCore as VPNCore over a context on that
 * application. It also checks that the module exports the pid and that the analytics agent logs on
 * its own thread.
 */
package cn.ralreza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.umeng.analytics.MobclickAgent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** The app's start, as README's start command runs it. */
public class StartTest extends AppTest {
    @Test
    public void startsApplicationThenMainActivityWithVPNCoreAndAnalytics() throws Exception {
        MobclickAgent.setDebugMode(true);
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(MainApplication.class, app.getClass());
        assertSame(app, Core.getInstance().getApp());

        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
        ReactContextBaseJavaModule vpnCore = (ReactContextBaseJavaModule)
                ((MainApplication) app).getReactNativeHost().getNativeModules().get("VPNCore");
        // Passing null works here because the host has already created the module.
        assertSame(JSCore.getInstance(null), vpnCore);
        assertSame(app, vpnCore.getReactApplicationContext().getBaseContext());
        // myPid is the pid that AppTest set, the cat process's, not Robolectric's default.
        assertEquals(android.os.Process.myPid(), vpnCore.getConstants().get("pid"));

        // The analytics agent works on its own thread; with no app key it says so at each call.
        awaitLog("Could not read UMENG_APPKEY meta-data from AndroidManifest.xml.");
        activity.pause();
        awaitLog("onPause called before onResume");
    }

    private static void awaitLog(String message) throws InterruptedException {
        // Polls up to 500 times at 10 ms, about five seconds, since the agent logs from its own
        // thread; the assertion then names the message that never came.
        for (int i = 0; i < 500 && ShadowLog.getLogs().stream().noneMatch(item -> message.equals(item.msg)); i++) {
            Thread.sleep(10);
        }
        assertTrue(message, ShadowLog.getLogs().stream().anyMatch(item -> message.equals(item.msg)));
    }
}
