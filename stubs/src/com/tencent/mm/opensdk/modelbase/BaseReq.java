/*
 * Stand-in for the WeChat SDK's BaseReq (WeChat and its service are not rebuilt here).
 */
package com.tencent.mm.opensdk.modelbase;

public abstract class BaseReq {
    public String transaction;

    public boolean checkArgs() {
        return true;
    }
}
