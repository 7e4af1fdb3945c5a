/*
 * Wraps the SolarEngine analytics SDK. initSdk only stores the activity, so it must run before
 * initSolarEngine, which reads that activity's application context. initSolarEngine sets the
 * channel, attaches an attribution listener that only logs, and starts the SDK. Login and logout
 * pass straight through. Each track method parses a JSON string from the caller, pulls out named
 * fields and forwards them to the SDK. Malformed JSON or a missing or mistyped field causes a
 * JSONException, which is printed, and the event is not sent.
 */
package com.fenvitra.platform.SolarEngine;

import android.app.Activity;
import android.util.Log;

import com.fenvitra.bcm.IDjSdkBase;
import com.reyun.solar.engine.OnAttributionListener;
import com.reyun.solar.engine.SolarEngineConfig;
import com.reyun.solar.engine.SolarEngineManager;

import org.json.JSONException;
import org.json.JSONObject;

public class DjSolarEngineSdk implements IDjSdkBase {
    private static DjSolarEngineSdk msInstance;
    private Activity mActivity;
    private static final String TAG = "DjSolarEngineSdk";

    public static DjSolarEngineSdk getInstance() {
        if (msInstance == null) {
            msInstance = new DjSolarEngineSdk();
        }
        return msInstance;
    }

    private DjSolarEngineSdk() {
    }

    @Override
    public void initSdk(Activity mainActivity, IOnInitSdkCallback initCallback) {
        mActivity = mainActivity;
        initCallback.onSuccess();
    }

    //Solar Engine initialize
    public void initSolarEngine(String channelName) {
        // The channel is set before initialize is called.
        SolarEngineManager.getInstance().setChannel(channelName);
        OnAttributionListener onAttributionListener = new OnAttributionListener() {
            @Override
            public void onAttributionSuccess(JSONObject data) {
                Log.i(TAG, "onAttributionSuccess: " + data.toString());
            }

            @Override
            public void onAttributionFail(int code) {
                Log.e(TAG, "onAttributionFail: " + code);
            }
        };

        // The default configuration is used, with only the attribution listener added.
        SolarEngineConfig config = new SolarEngineConfig.Builder().build();
        config.setOnAttributionListener(onAttributionListener);
        // The application context is passed rather than the activity.
        SolarEngineManager.getInstance().initialize(mActivity.getApplicationContext(),"YOUR_SOLAR_ENGINE_APP_KEY","YOUR_SOLAR_ENGINE_APP_ID",config);
    }

    public void onLogin(String accountID) //accountID 是游戏内唯一的用户标识
    {
        SolarEngineManager.getInstance().login(accountID);
    }

    public void onLogout() {
        SolarEngineManager.getInstance().logout();
    }

    /**
     * Expects {"regType":..., "status":..., "customProperties":{...}}. customProperties is
     * required, because getJSONObject throws when it is absent.
     */
    public void trackAppRegister(String jsonStr) { //注册账号成功
        try {
            JSONObject data = new JSONObject(jsonStr);
            String register_type = data.getString("regType");
            String status = data.getString("status");
            JSONObject customProperties = data.getJSONObject("customProperties");
            SolarEngineManager.getInstance().trackAppRegister(register_type, status, customProperties);
        } catch (JSONException e) {
            e.printStackTrace(); //jsonStr为空等
        }
    }

    /**
     * Same shape as trackAppRegister, but with "loginType" in place of "regType".
     */
    public void trackAppLogin(String jsonStr) { //登录账号成功
        try {
            JSONObject data = new JSONObject(jsonStr);
            String login_type = data.getString("loginType");
            String status = data.getString("status");
            JSONObject customProperties = data.getJSONObject("customProperties");
            SolarEngineManager.getInstance().trackAppLogin(login_type, status, customProperties);
        } catch (JSONException e) {
            e.printStackTrace(); //jsonStr为空等
        }
    }

    public void trackPayStep(String jsonStr) { /* 上报支付流程 */
        try {
            // Needs all ten fields, for example
            // {"orderId":"o1","payAmount":6.0,"currencyType":"CNY","payType":"alipay","productId":"p1","productName":"gem","productNum":1,"payStatus":1,"failReason":"","customProperties":{}}.
            // failReason must be present even when empty.
            JSONObject data = new JSONObject(jsonStr);
            String orderId = data.getString("orderId");
            double payAmount = data.getDouble("payAmount");
            String currencyType = data.getString("currencyType");
            String paymentType = data.getString("payType");
            String productID = data.getString("productId");
            String productName = data.getString("productName");
            int productCount = data.getInt("productNum");
            int status = data.getInt("payStatus");
            String failReason = data.getString("failReason");
            JSONObject customProperties = data.getJSONObject("customProperties");
            // The arguments follow the order in which the fields were read; the SDK chooses the
            // track overload from this ten-argument list.
            SolarEngineManager.getInstance().track(orderId, payAmount,currencyType,paymentType,productID,productName,productCount,status,failReason,customProperties);
        } catch (JSONException e) {
            e.printStackTrace(); //jsonStr为空或者没有对应的field
        }
    }

    /**
     * Reads the same order keys as trackPayStep, but status is a string here and there are no
     * product fields. That chooses the six-argument track overload.
     */
    public void trackOrderStatus(String jsonStr) { //上传自定义订单状态
        try {
            JSONObject data = new JSONObject(jsonStr);
            String orderId = data.getString("orderId");
            double amount = data.getDouble("payAmount");
            String currencyType = data.getString("currencyType");
            String payType = data.getString("payType");
            String status = data.getString("status");
            JSONObject customProperties = data.getJSONObject("customProperties");
            SolarEngineManager.getInstance().track(orderId, amount, currencyType, payType, status, customProperties);
        } catch (JSONException e) {
            e.printStackTrace(); //jsonStr为空等
        }
    }

    /**
     * The whole parsed object is sent as the event's properties, with no fields required.
     */
    public void track(String event_name, String jsonStr) { /* 上报用户自定义的事件 */
        try {
            JSONObject data = new JSONObject(jsonStr);
            SolarEngineManager.getInstance().track(event_name, data);
        } catch (JSONException e) {
            e.printStackTrace(); //jsonStr为空等
        }
    }

}
