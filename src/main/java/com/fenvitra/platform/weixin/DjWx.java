/*
 * One IWXAPI, made in initSdk where this object is also set as its event handler, carries sign-in,
 * payment and share requests. SignInWechat and PayOnWechat store their listener and then send a
 * request. If sendReq refuses a request, a made-up failure answer goes through the same onResp
 * path, so listeners hear back either way. Shares have no listener. initSdk must run first,
 * because every request uses mApi.
 */
package com.fenvitra.platform.weixin;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.fenvitra.bcm.IDjSdkBase;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * WeChat sign-in, pay and share. Answers arrive in onResp on the UI thread and go to the listener
 * of the pending call as JSON.
 */
public class DjWx implements IDjSdkBase, IWXAPIEventHandler {
    private static final String TAG = "DjWx";
    private static final String APP_ID = "YOUR_WECHAT_APP_ID";
    /**
     * Thumbnails are scaled to this width and this height, so the aspect ratio is not kept.
     */
    private static final int THUMB_SIZE = 150;
    private static DjWx msInstance;
    private IWXAPI mApi;
    /**
     * Only one login can be pending at a time: a second SignInWechat call replaces this listener,
     * and the earlier one never hears back.
     */
    private OnDjLoginListener mLoginListener;
    /**
     * The same rule holds for payments.
     */
    private OnDjPayListener mPayListener;

    public interface OnDjLoginListener {
        void onComplete(String data);
    }

    public interface OnDjPayListener {
        void onComplete(String data);
    }

    public static DjWx getInstance() {
        if (msInstance == null) {
            msInstance = new DjWx();
        }
        return msInstance;
    }

    private DjWx() {
    }

    @Override
    public void initSdk(Activity mainActivity, IOnInitSdkCallback onInitSdkCallback) {
        mApi = WXAPIFactory.createWXAPI(mainActivity.getApplicationContext(), APP_ID, true);
        mApi.registerApp(APP_ID);
        mApi.setEventHandler(this);
        onInitSdkCallback.onSuccess();
    }

    // 微信登录
    public void SignInWechat(OnDjLoginListener listener) {
        mLoginListener = listener;
        SendAuth.Req req = new SendAuth.Req();
        // state comes back in the answer's state field, and so appears in the JSON.
        req.scope = "snsapi_userinfo";
        req.state = "dj_wx_login";
        req.transaction = buildTransaction("login");
        // A refused request calls onResp at once, so the listener runs inside this call with the
        // failure JSON.
        if (!mApi.sendReq(req)) {
            onResp(failed(new SendAuth.Resp(), req.transaction));
        }
    }

    // 微信支付
    public void PayOnWechat(String appId, String partnerId, String prepayId, String nonceStr, String timeStamp, String packageValue, String sign, String extData, OnDjPayListener listener) {
        mPayListener = listener;
        PayReq req = new PayReq();
        req.appId = appId;
        req.partnerId = partnerId;
        req.prepayId = prepayId;
        req.nonceStr = nonceStr;
        req.timeStamp = timeStamp;
        req.packageValue = packageValue;
        req.sign = sign;
        req.extData = extData;
        req.transaction = buildTransaction("pay");
        if (!mApi.sendReq(req)) {
            // This made-up answer carries prepayId and extData, so the JSON has the same keys as a
            // real payment answer.
            PayResp resp = new PayResp();
            resp.prepayId = prepayId;
            resp.extData = extData;
            onResp(failed(resp, req.transaction));
        }
    }

    // 分享到微信，imagePath 为空时不带缩略图
    public void share(String title, String desc, String url, String imagePath, int scene) {
        WXMediaMessage msg = new WXMediaMessage(new WXWebpageObject(url));
        msg.title = title;
        msg.description = desc;
        // imagePath must not be null; an unreadable image also leaves thumbData null.
        if (!imagePath.isEmpty()) {
            msg.thumbData = thumbData(imagePath);
        }
        sendMessage(msg, scene, "webpage");
    }

    // 微信分享图片
    public void shareImage(String filePath, int scene) {
        WXImageObject imgObj = new WXImageObject();
        // The same file supplies both the full image and its thumbnail.
        imgObj.imagePath = filePath;
        WXMediaMessage msg = new WXMediaMessage(imgObj);
        msg.thumbData = thumbData(filePath);
        sendMessage(msg, scene, "img");
    }

    private void sendMessage(WXMediaMessage msg, int scene, String type) {
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.message = msg;
        req.scene = scene;
        req.transaction = buildTransaction(type);
        // A refused share is only logged; no caller is told.
        if (!mApi.sendReq(req)) {
            Log.e(TAG, "share not sent: " + req.transaction);
        }
    }

    @Override
    public void onResp(BaseResp resp) {
        // errCode and errStr are always present; a login answer adds code and state, and a payment
        // answer adds prepayId and extData.
        JSONObject obj = new JSONObject();
        try {
            obj.put("errCode", resp.errCode);
            obj.put("errStr", resp.errStr);
            if (resp instanceof SendAuth.Resp) {
                obj.put("code", ((SendAuth.Resp) resp).code);
                obj.put("state", ((SendAuth.Resp) resp).state);
            } else if (resp instanceof PayResp) {
                obj.put("prepayId", ((PayResp) resp).prepayId);
                obj.put("extData", ((PayResp) resp).extData);
            }
        } catch (JSONException e) {
            // On a JSON error the partly filled object is still delivered.
            e.printStackTrace();
        }
        String data = obj.toString();
        Log.i(TAG, "onResp: " + resp.transaction + " " + data);
        // Each listener gets one answer; the field is cleared before the call.
        if (resp instanceof SendAuth.Resp && mLoginListener != null) {
            OnDjLoginListener listener = mLoginListener;
            mLoginListener = null;
            listener.onComplete(data);
        } else if (resp instanceof PayResp && mPayListener != null) {
            OnDjPayListener listener = mPayListener;
            mPayListener = null;
            listener.onComplete(data);
        }
    }

    private static BaseResp failed(BaseResp resp, String transaction) {
        // Marks a request that never left, and errStr tells it apart from WeChat's own answers.
        resp.errCode = BaseResp.ErrCode.ERR_SENT_FAILED;
        resp.errStr = "sendReq failed";
        resp.transaction = transaction;
        return resp;
    }

    private static String buildTransaction(String type) {
        // The id is the type followed by the current millis; two calls of one type in the same
        // millisecond get the same id.
        return type + System.currentTimeMillis();
    }

    // 缩略图，读不到图片时为 null
    private static byte[] thumbData(String path) {
        // Null for a missing or undecodable file.
        Bitmap bmp = BitmapFactory.decodeFile(path);
        if (bmp == null) {
            return null;
        }
        // Scaled with filtering on, then compressed as JPEG at quality 80.
        Bitmap thumb = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        thumb.compress(Bitmap.CompressFormat.JPEG, 80, out);
        return out.toByteArray();
    }
}
