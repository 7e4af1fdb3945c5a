/*
 * Stand-in for the Alipay SDK's PayTask (the Alipay payment service is not rebuilt here).
 * It never pays: an order without an app_id value fails (4000), any other order ends as cancelled by
 * the user (6001). Like the real payV2 it answers on the caller's thread.
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {

    public PayTask(Activity activity) {
    }

    public Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
        Map<String, String> result = new HashMap<String, String>();
        if (orderInfo == null || !orderInfo.matches("(.*&)?app_id=[^&]+.*")) {
            result.put("resultStatus", "4000");
            result.put("memo", "订单参数错误");
        } else {
            result.put("resultStatus", "6001");
            result.put("memo", "用户中途取消");
        }
        result.put("result", "");
        return result;
    }
}
