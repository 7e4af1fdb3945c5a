/*
 * Stand-in for the TapTap SDK's TapMoment (the TapTap moments pages and service are not rebuilt
 * here). It shows nothing: each open reports what it would show through the callback, on the
 * main thread as the real SDK does. Nothing opens before init.
 */
package com.tapsdk.moment;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class TapMoment {
    private static final String TAG = "TapMoment";
    public static final int ORIENTATION_DEFAULT = -1;
    public static final int CALLBACK_CODE_MOMENT_APPEAR = 30000;
    public static final int CALLBACK_CODE_SCENE_EVENT = 70000;

    public interface TapMomentCallback {
        void onCallback(int code, String msg);
    }

    private static String sClientId;
    private static int sLanguage = 0;
    private static TapMomentCallback sCallback;

    public static void init(Context context, String clientId) {
        sClientId = clientId;
    }

    public static void setCallback(TapMomentCallback callback) {
        sCallback = callback;
    }

    public static void setPreferredLanguage(int language) {
        sLanguage = language;
    }

    public static void open(int orientation) {
        report(CALLBACK_CODE_MOMENT_APPEAR, "moment orientation=" + orientation + " language=" + sLanguage);
    }

    public static void openSceneEntry(int style, String sceneId) {
        report(CALLBACK_CODE_SCENE_EVENT, "scene " + sceneId + " style=" + style + " language=" + sLanguage);
    }

    private static void report(final int code, final String msg) {
        if (sClientId == null) {
            Log.e(TAG, "not initialized: " + msg);
            return;
        }
        Log.i(TAG, code + " " + msg);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                TapMomentCallback callback = sCallback;
                if (callback != null) {
                    callback.onCallback(code, msg);
                }
            }
        });
    }
}
