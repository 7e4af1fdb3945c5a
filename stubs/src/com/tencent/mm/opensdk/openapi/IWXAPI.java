/*
 * Stand-in for the WeChat SDK's IWXAPI (WeChat is not rebuilt here).
 */
package com.tencent.mm.opensdk.openapi;

import com.tencent.mm.opensdk.modelbase.BaseReq;

public interface IWXAPI {
    boolean registerApp(String appId);

    boolean sendReq(BaseReq req);

    void setEventHandler(IWXAPIEventHandler handler);
}
