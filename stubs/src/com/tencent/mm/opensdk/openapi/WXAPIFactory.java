/*
 * Stand-in for the WeChat SDK's WXAPIFactory (WeChat and its sign-in, pay and share services
 * are not rebuilt here). Real WeChat answers by starting the app's entry activity; this stand-in
 * answers each request it accepts on the main thread to the handler set with setEventHandler:
 * sign-in as denied by the user, pay as cancelled by the user, share as sent. sendReq refuses a
 * request (false, no answer) before registerApp or when the request's checkArgs fails.
 */
package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;

public class WXAPIFactory {

    public static IWXAPI createWXAPI(Context context, final String appId, boolean checkSignature) {
        return new IWXAPI() {
            private boolean registered = false;
            private IWXAPIEventHandler handler;

            @Override
            public boolean registerApp(String id) {
                registered = appId.equals(id);
                return registered;
            }

            @Override
            public void setEventHandler(IWXAPIEventHandler h) {
                handler = h;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                if (!registered || !req.checkArgs()) {
                    return false;
                }
                final BaseResp resp;
                if (req instanceof SendAuth.Req) {
                    SendAuth.Resp r = new SendAuth.Resp();
                    r.state = ((SendAuth.Req) req).state;
                    r.errCode = BaseResp.ErrCode.ERR_AUTH_DENIED;
                    r.errStr = "auth denied";
                    resp = r;
                } else if (req instanceof PayReq) {
                    PayResp r = new PayResp();
                    r.prepayId = ((PayReq) req).prepayId;
                    r.extData = ((PayReq) req).extData;
                    r.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
                    r.errStr = "user cancel";
                    resp = r;
                } else {
                    resp = new SendMessageToWX.Resp();
                    resp.errCode = BaseResp.ErrCode.ERR_OK;
                }
                resp.transaction = req.transaction;
                final IWXAPIEventHandler h = handler;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (h != null) {
                            h.onResp(resp);
                        }
                    }
                });
                return true;
            }
        };
    }
}
