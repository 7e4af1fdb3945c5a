/*
 * Callback pair a host app supplies through SolarEngineConfig to receive either attribution data
 * or an integer error code.
 */
package com.reyun.solar.engine;

import org.json.JSONObject;

public interface OnAttributionListener {


    /**
     *  归因成功回调
     *  @param attributionData 归因结果
     */
    void onAttributionSuccess(JSONObject attributionData);

    /**
     * 归因失败回调
     * @param errorCode 错误码
     */
    void onAttributionFail(int errorCode);
}
