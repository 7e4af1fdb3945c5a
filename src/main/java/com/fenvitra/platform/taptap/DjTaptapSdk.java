/*
 * One shared instance initializes the moments SDK with a fixed client id and forwards language,
 * open and callback calls directly to TapMoment's static methods.
 */
package com.fenvitra.platform.taptap;

import android.app.Activity;

import com.fenvitra.bcm.IDjSdkBase;
import com.tapsdk.moment.TapMoment;

/**
 * TapTap moments: opens the moments page and passes the SDK's callbacks on.
 */
public class DjTaptapSdk implements IDjSdkBase {
    private static DjTaptapSdk msInstance;

    /**
     * Callers implement this instead of the SDK's own callback type.
     */
    public interface OnTapMomentCallback {
        void onCallback(int code, String msg);
    }

    public static DjTaptapSdk getInstance() {
        if (msInstance == null) {
            msInstance = new DjTaptapSdk();
        }
        return msInstance;
    }

    private DjTaptapSdk() {
    }

    @Override
    public void initSdk(Activity mainActivity, IOnInitSdkCallback onInitSdkCallback) {
        TapMoment.init(mainActivity.getApplicationContext(), "YOUR_TAPTAP_CLIENT_ID");
        // Success is reported right after init returns.
        onInitSdkCallback.onSuccess();
    }

    public void SetPreferredLanguage(int langId) {
        // langId is passed to the SDK unchanged.
        TapMoment.setPreferredLanguage(langId);
    }

    // 打开 taptap 动态
    public void Open() {
        TapMoment.open(TapMoment.ORIENTATION_DEFAULT);
    }

    public void SetTapMomentCallback(final OnTapMomentCallback callback) {
        // An adapter relays each code and message from the SDK to callback as they are.
        TapMoment.setCallback(new TapMoment.TapMomentCallback() {
            @Override
            public void onCallback(int code, String msg) {
                callback.onCallback(code, msg);
            }
        });
    }
}
