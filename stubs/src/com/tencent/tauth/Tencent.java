/*
 * Stand-in for the QQ SDK's Tencent (the QQ app and its service are not rebuilt here).
 * shareToQQ hands the share to the QQ app with startActivityForResult (request code 10103);
 * the answer comes back through the activity's onActivityResult to onActivityResultData, which
 * turns it into the listener's onComplete (the JSON in the "key_response" extra), onCancel or
 * onError.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;

import java.io.File;

public class Tencent {
    private static final int REQUEST_QQ_SHARE = 10103;
    private static boolean sPermissionGranted = false;
    private final String mAppId;

    private Tencent(String appId) {
        mAppId = appId;
    }

    public static void setIsPermissionGranted(boolean granted, String model) {
        sPermissionGranted = granted;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        if (!sPermissionGranted) {
            listener.onError(new UiError(-1, "permission not granted", null));
            return;
        }
        String image = params.getString("imageLocalUrl");
        if (image == null || !new File(image).isFile()) {
            listener.onError(new UiError(-6, "image not found", image));
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        intent.setPackage("com.tencent.mobileqq");
        intent.putExtras(params);
        intent.putExtra("appid", mAppId);
        try {
            activity.startActivityForResult(intent, REQUEST_QQ_SHARE);
        } catch (ActivityNotFoundException e) {
            listener.onError(new UiError(-4, "QQ not installed", e.getMessage()));
        }
    }

    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        if (requestCode != REQUEST_QQ_SHARE) {
            return false;
        }
        if (resultCode != Activity.RESULT_OK) {
            listener.onCancel();
            return true;
        }
        String response = data == null ? null : data.getStringExtra("key_response");
        try {
            listener.onComplete(new JSONObject(response));
        } catch (Exception e) {
            listener.onError(new UiError(-4, "bad response", response));
        }
        return true;
    }
}
