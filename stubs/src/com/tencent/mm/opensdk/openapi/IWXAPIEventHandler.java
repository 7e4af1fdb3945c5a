/*
 * Stand-in for the WeChat SDK's IWXAPIEventHandler (WeChat is not rebuilt here).
 */
package com.tencent.mm.opensdk.openapi;

import com.tencent.mm.opensdk.modelbase.BaseResp;

public interface IWXAPIEventHandler {
    void onResp(BaseResp resp);
}
