/*
 * Stand-in for the ad network's event SDK, AppLog (its ad service is not rebuilt here). It
 * records each event with its params to the log under the tag "AppLog" instead of uploading it;
 * events before init are dropped.
 */
package com.bytedance.applog;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

public class AppLog {
    private static final String TAG = "AppLog";
    private static String sAppId;

    public static void init(Context context, String appId) {
        sAppId = appId;
        Log.i(TAG, "init " + appId + " " + context.getPackageName());
    }

    public static void onEventV3(String event, JSONObject params) {
        if (sAppId == null) {
            Log.w(TAG, "not initialized, dropped " + event);
            return;
        }
        Log.i(TAG, event + " " + params);
    }
}
