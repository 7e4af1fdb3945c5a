/*
 * Wraps the Alipay SDK's payment and authorization calls behind a lazily created singleton.
 * initSdk stores the activity that PayV2 and AuthV2 hand to PayTask and AuthTask, so it must run
 * before either of them. Each request runs the SDK call on a new thread and posts the result map
 * to mHandler. The handler passes it to _OnPayResp or _OnAuthResp, which build a JSON string and
 * deliver it to the listener saved for that kind of request. There is one listener slot per kind,
 * so a newer call replaces a pending listener.
 */
package com.fenvitra.platform.alipay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.alipay.sdk.app.AuthTask;
import com.alipay.sdk.app.PayTask;
import com.fenvitra.bcm.IDjSdkBase;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DjAlipay
        implements IDjSdkBase

{
    private static final String TAG = "DjAlipay";
    private static DjAlipay msInstance = null;

    private DjAlipay() {}

    /**
     * The first call creates the instance and later calls return the same one, so every caller
     * shares the stored activity and the listener slots.
     */
    public static DjAlipay getInstance()
    {
        if ( null == msInstance )
            msInstance = new DjAlipay();
        return msInstance;
    }

    private Activity mActivity;

    @Override
    public void initSdk(Activity activity, IOnInitSdkCallback callback) {
        mActivity = activity;
        callback.onSuccess();
    }

    /**
     * The pay and auth worker threads tag their messages with these codes so that handleMessage
     * can route each result to the matching response method.
     */
    private static final int SDK_PAY_FLAG = 1;

    private static final int SDK_AUTH_FLAG = 2;

    public interface OnPayListener
    {
        void onComplete(final String cbStr);
    }

    OnPayListener m_payListener = null;

    public void PayV2(final String orderInfo, final OnPayListener payListener)
    {
        m_payListener = payListener;
        Runnable payRunnable = new Runnable() {

            @Override
            public void run() {
                // payV2 is called synchronously here and returns the result map, which is why it
                // runs on this worker thread rather than on the caller's thread.
                PayTask alipay = new PayTask(mActivity);
                Map<String, String> result = alipay.payV2(orderInfo, true);
                Log.i("msp", result.toString());

                Message msg = new Message();
                msg.what = SDK_PAY_FLAG;
                msg.obj = result;
                // Handing the map to mHandler makes _OnPayResp, and so the listener, run on the
                // handler's looper thread instead of this worker.
                mHandler.sendMessage(msg);
            }
        };

        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    public void _OnPayResp(Message msg)
    {
        PayResult payResult = new PayResult((Map<String, String>) msg.obj);
        String resultStatus = payResult.getResultStatus();
        String resultMemo = payResult.getMemo();
        String result = payResult.getResult(); // 同步返回需要验证的信息

        // A null memo or result leaves its key out of the JSON, because JSONObject.put removes the
        // name when the value is null.
        JSONObject cbObj = new JSONObject();
        try {
            // 判断resultStatus 为9000则代表支付成功
            cbObj.put("resultStatus", resultStatus);
            cbObj.put("memo", resultMemo);
            cbObj.put("result", result);

            Log.i(TAG, "_OnPayResp: " + payResult);
            if (TextUtils.equals(resultStatus, "9000")) {
                // 该笔订单是否真实支付成功，需要依赖服务端的异步通知。
            } else {
                // 该笔订单真实的支付结果，需要依赖服务端的异步通知。
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        String cbStr = cbObj.toString();
        Log.i(TAG, cbStr);

        // The listener is copied to a local and the field is cleared before the callback. Each
        // stored listener therefore fires at most once, and a listener set by a new PayV2 call
        // made inside onComplete is kept.
        OnPayListener payListener = m_payListener;
        if ( null != payListener) {
            m_payListener = null;
            payListener.onComplete(cbStr);
        }
    }

    public interface OnAuthListener
    {
        void onComplete(final String cbStr);
    }

    OnAuthListener m_authListener = null;

    public void AuthV2(String pid, String app_id, String target_id, String sign, OnAuthListener authListener)
    {
        m_authListener = authListener;

        Map<String, String> authInfoMap = OrderInfoUtil2_0.buildAuthInfoMap(pid, app_id, target_id, true);

        String info = OrderInfoUtil2_0.buildOrderParam(authInfoMap);
        // The caller's sign string is appended unchanged after an ampersand, following the encoded
        // parameters from buildOrderParam.
        info += "&" + sign;

        final String authInfo = info;
        Runnable authRunnable = new Runnable() {

            @Override
            public void run() {
                // 构造AuthTask 对象
                AuthTask authTask = new AuthTask(mActivity);
                // 调用授权接口，获取授权结果
                Map<String, String> result = authTask.authV2(authInfo, true);

                Message msg = new Message();
                msg.what = SDK_AUTH_FLAG;
                msg.obj = result;
                mHandler.sendMessage(msg);
            }
        };

        // 必须异步调用
        Thread authThread = new Thread(authRunnable);
        authThread.start();
    }
    public void _OnAuthResp(Message msg)
    {
        @SuppressWarnings("unchecked")
        DjAlipayAuthResult authResult = new DjAlipayAuthResult((Map<String, String>) msg.obj, true);

        String resultStatus = authResult.getResultStatus();
        String resultMemo = authResult.getMemo();
        String result = authResult.getResult();

        final String resultCode = authResult.getResultCode();
        JSONObject cbObj = new JSONObject();
        try {
            cbObj.put("resultStatus", resultStatus);
            cbObj.put("memo", resultMemo);
            cbObj.put("result", result);
            // result_code is added only when it is present. Success needs both checks below:
            // status "9000" with code "200" adds authCode and alipay_open_id, while "9000" with
            // "202" adds neither.
            if (null != resultCode)
                cbObj.put("result_code", resultCode);

            // resultStatus 为“9000”且result_code 为“200”则代表授权成功
            if (TextUtils.equals(resultStatus, "9000") && TextUtils.equals(resultCode, "200")) {
                cbObj.put("authCode", authResult.getAuthCode());
                cbObj.put("alipay_open_id", authResult.getAlipayOpenId());
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        final String cbStr = cbObj.toString();
        Log.i(TAG, cbStr);

        OnAuthListener authListener = m_authListener;
        if ( null != authListener ) {
            m_authListener = null;
            authListener.onComplete(cbStr);
        }
    }

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    _OnPayResp(msg);
                    break;
                }
                case SDK_AUTH_FLAG: {
                    _OnAuthResp(msg);
                    break;
                }
                // Messages with any other code are ignored.
                default:
                    break;
            }
        };
    };
}
