/*
 * Shares local images to QQ through the Tencent SDK. initSdk marks privacy permission as granted,
 * creates the Tencent instance and reports success. shareImage posts shareToQQ to the main thread,
 * so initSdk must run first to set mTencent and mMainActivity. The share result comes back through
 * the host activity's onActivityResult, which must be forwarded here so that qqShareListener,
 * which only logs, receives it.
 */
package com.fenvitra.platform.QQ;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.fenvitra.bcm.IDjSdkBase;
import com.tencent.tauth.DefaultUiListener;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

public class DjQQ implements IDjSdkBase {
    private static DjQQ msInstance;
    private Activity mMainActivity = null;
    private Tencent mTencent = null;
    /**
     * Bound to the main looper, so shareToQQ runs on the UI thread whatever thread calls
     * shareImage.
     */
    private Handler m_Handler = new Handler(Looper.getMainLooper());
    public static String TAG = "DjQQ";

    public static DjQQ getInstance() {
        if (msInstance == null) {
            msInstance = new DjQQ();
        }
        return msInstance;
    }

    private DjQQ() {
    }

    @Override
    public void initSdk(Activity mainActivity, final IOnInitSdkCallback onInitSdkCallback) {
        mMainActivity = mainActivity;
        //授权隐私权限，需在createInstance之前调用
        Tencent.setIsPermissionGranted(true, Build.MODEL);
        mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", mMainActivity.getApplicationContext());
        onInitSdkCallback.onSuccess();
    }

    // 使用IUiListener对象返回分享结果
    IUiListener qqShareListener = new DefaultUiListener() {
        @Override
        public void onCancel() {
            Log.i(TAG, "onCancel: ");
        }

        @Override
        public void onComplete(Object response) {
            Log.i(TAG, "onComplete: " + response.toString());
        }

        @Override
        public void onError(UiError e) {
            Log.e(TAG, "onError: " + e.errorMessage);
        }

        @Override
        public void onWarning(int warningCode) {
            Log.w(TAG, "onWarning: " + warningCode);
        }

    };

    /// onActivityResult 在分享返回结果时回调
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 分享使用独立的请求码
        if (requestCode == 10103) {
            // Results with any other request code are ignored here.
            Tencent.onActivityResultData(requestCode, resultCode, data, qqShareListener);
        }
    }

    /*
     * targetType: 0表示分享给好友,其它则分享到QQ空间
     * */
    public void shareImage(String full_path, int targetType) {//分享图片
        final Bundle params = new Bundle();
        params.putInt("req_type", 5);
        params.putString("imageLocalUrl", full_path);
        // targetType 0 sets cflag to 2, and any other value sets it to 1.
        if (targetType == 0) {
            params.putInt("cflag", 2);
        } else {
            params.putInt("cflag", 1);
        }

        m_Handler.post(new Runnable() {
            @Override
            public void run() {
                mTencent.shareToQQ(mMainActivity, params, qqShareListener);
            }
        });
    }
}
