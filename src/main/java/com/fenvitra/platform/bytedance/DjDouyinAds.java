/*
 * One shared instance starts the event SDK with a fixed app id in initSdk. It then turns register
 * and purchase outcomes into JSON parameter objects, which AppLog sends as named events.
 */
package com.fenvitra.platform.bytedance;

import android.app.Activity;
import android.util.Log;

import com.bytedance.applog.AppLog;
import com.fenvitra.bcm.IDjSdkBase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports register and purchase events to the ad network's event SDK.
 */
public class DjDouyinAds implements IDjSdkBase {
    private static final String TAG = "DjDouyinAds";
    private static DjDouyinAds msInstance;

    public static DjDouyinAds getInstance() {
        if (msInstance == null) {
            msInstance = new DjDouyinAds();
        }
        return msInstance;
    }

    private DjDouyinAds() {
    }

    @Override
    public void initSdk(Activity mainActivity, IOnInitSdkCallback onInitSdkCallback) {
        AppLog.init(mainActivity.getApplicationContext(), "YOUR_DOUYIN_APP_ID");
        // The callback's success is called right after AppLog.init, with no check of its outcome.
        onInitSdkCallback.onSuccess();
    }

    // 广告注册事件
    public void onEventRegister(String loginType, boolean success) {
        JSONObject params = new JSONObject();
        try {
            params.put("method", loginType);
            // The outcome is sent as the string yes or no, not as a JSON boolean.
            params.put("is_success", success ? "yes" : "no");
        } catch (JSONException e) {
            Log.e(TAG, "onEventRegister: " + e);
        }
        AppLog.onEventV3("register", params);
    }

    // 广告充值事件
    public void onEventPurchase(String provider, String productId, String productName, int productCount, String currency, String orderId, boolean success, int errorCode) {
        JSONObject params = new JSONObject();
        try {
            params.put("payment_channel", provider);
            params.put("content_id", productId);
            params.put("content_name", productName);
            // The count and the error code go in as JSON numbers, the other fields as strings.
            params.put("content_num", productCount);
            params.put("currency", currency);
            params.put("order_id", orderId);
            params.put("is_success", success ? "yes" : "no");
            params.put("error_code", errorCode);
        } catch (JSONException e) {
            Log.e(TAG, "onEventPurchase: " + e);
        }
        // Failed purchases are sent too, with errorCode set.
        AppLog.onEventV3("purchase", params);
    }
}
