/* Stand-in for react-native-wechat's WeChatModule: WeChat sign-in and pay are not rebuilt. */
package com.theweflex.react;

import android.content.Intent;
import android.util.Log;

public class WeChatModule {
    public static void handleIntent(Intent intent) {
        // Only logs; the library hands the intent to WeChat's API.
        Log.i("WeChatModule", "handleIntent " + intent.toUri(0));
    }
}
