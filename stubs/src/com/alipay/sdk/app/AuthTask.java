/*
 * Stand-in for the Alipay SDK's AuthTask (the Alipay sign-in service is not rebuilt here).
 * It never authorises: a request without an app_id or target_id value fails (4000), any other ends as
 * cancelled by the user (6001). Like the real authV2 it answers on the caller's thread.
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class AuthTask {

    public AuthTask(Activity activity) {
    }

    public Map<String, String> authV2(String authInfo, boolean isShowLoading) {
        Map<String, String> result = new HashMap<String, String>();
        if (authInfo == null || !authInfo.matches("(.*&)?app_id=[^&]+.*") || !authInfo.matches("(.*&)?target_id=[^&]+.*")) {
            result.put("resultStatus", "4000");
            result.put("memo", "授权参数错误");
        } else {
            result.put("resultStatus", "6001");
            result.put("memo", "用户取消授权");
        }
        result.put("result", "");
        return result;
    }
}
