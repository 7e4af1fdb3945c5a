package com.reyun.solar.engine.net;

/**
 * 请求回调, called on the client's background thread.
 */
public interface SeCallBack {

    void onSuccess(SeRequest request, SeResponse response);

    void onFailed(SeRequest request, SeResponse response);
}
