/*
 * Shared init contract: each wrapper takes the main activity and reports the result through the
 * callback.
 */
package com.fenvitra.bcm;

import android.app.Activity;

public interface IDjSdkBase {
    interface IOnInitSdkCallback {
        void onSuccess();

        void onFail(int errCode, String szErrorMsg);
    }

    void initSdk(Activity mainActivity, IOnInitSdkCallback onInitSdkCallback);
}
