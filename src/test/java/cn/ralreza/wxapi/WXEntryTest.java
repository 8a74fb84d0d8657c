/*
 * Opens each WeChat entry activity with an intent shaped like one WeChat sends. It checks that
 * onCreate passes the intent to the WeChatModule stub, which logs it by URI, and that the activity
 * then finishes.
 */
package cn.ralreza.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class WXEntryTest {
    @Test
    public void eachEntryHandsWeChatsIntentToWeChatModuleAndFinishes() {
        for (Class<? extends Activity> entry : Arrays.asList(WXEntryActivity.class, WXPayEntryActivity.class)) {
            // Cleared for each activity, so get(0) is that activity's own handleIntent line.
            ShadowLog.clear();
            Intent intent = new Intent().setClassName("cn.ralreza", entry.getName())
                    .putExtra("_wxapi_command_type", 5).putExtra("_wxapi_baseresp_errcode", 0);
            Activity activity = Robolectric.buildActivity(entry, intent).create().get();
            assertEquals("handleIntent " + intent.toUri(0), ShadowLog.getLogsForTag("WeChatModule").get(0).msg);
            assertTrue(activity.isFinishing());
        }
    }
}
