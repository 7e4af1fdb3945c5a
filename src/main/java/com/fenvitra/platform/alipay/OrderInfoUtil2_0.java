/*
 * Works in two static steps: buildAuthInfoMap fills a key-sorted map of auth parameters, and
 * buildOrderParam turns any such map into key=value pairs joined by '&'.
 */
package com.fenvitra.platform.alipay;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.TreeMap;

/**
 * Builds the auth request text that authV2 takes (before the signature is appended).
 */
public class OrderInfoUtil2_0 {

    // 授权请求参数
    public static Map<String, String> buildAuthInfoMap(String pid, String appId, String targetId, boolean rsa2) {
        // TreeMap sorts the keys, so the text always begins apiname=...&app_id=...&app_name=....
        Map<String, String> keyValues = new TreeMap<String, String>();
        keyValues.put("app_id", appId);
        keyValues.put("pid", pid);
        keyValues.put("apiname", "com.alipay.account.auth");
        keyValues.put("method", "alipay.open.auth.sdk.code.get");
        keyValues.put("app_name", "mc");
        keyValues.put("biz_type", "openservice");
        keyValues.put("product_id", "APP_FAST_LOGIN");
        keyValues.put("scope", "kuaijie");
        keyValues.put("target_id", targetId);
        keyValues.put("auth_type", "AUTHACCOUNT");
        keyValues.put("sign_type", rsa2 ? "RSA2" : "RSA");
        return keyValues;
    }

    // key=value&...，value 以 UTF-8 编码
    public static String buildOrderParam(Map<String, String> map) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            // An '&' goes before every entry but the first; an empty map gives an empty string.
            if (sb.length() > 0) {
                sb.append('&');
            }
            // Only values are encoded, so "a b" becomes a+b and ':' becomes %3A; keys go in as
            // they are.
            sb.append(entry.getKey()).append('=').append(encode(entry.getValue()));
        }
        return sb.toString();
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Java always supports UTF-8, so this fallback to the raw value is not reached.
            return value;
        }
    }
}
