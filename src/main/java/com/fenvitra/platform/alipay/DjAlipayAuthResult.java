/*
 * Holds one authorization answer in fields that only the constructor sets; the getters just return
 * them, and each parsed field stays null when its key is missing.
 */
package com.fenvitra.platform.alipay;

import java.util.Map;

/**
 * The authV2 answer; result_code, auth_code and alipay_open_id are read out of the
 * key=value&... text in result.
 */
public class DjAlipayAuthResult {
    private String resultStatus;
    private String result;
    private String memo;
    private String resultCode;
    private String authCode;
    private String alipayOpenId;

    /**
     * removeQuotes: strip the quotes that wrap each value in result.
     */
    public DjAlipayAuthResult(Map<String, String> rawResult, boolean removeQuotes) {
        resultStatus = rawResult.get("resultStatus");
        result = rawResult.get("result");
        memo = rawResult.get("memo");
        // With no result text, the three parsed fields stay null.
        if (result == null) {
            return;
        }
        for (String pair : result.split("&")) {
            // Pairs without '=' are skipped; splitting at the first '=' keeps any later '=' in the
            // value, so auth_code=a=b gives a=b.
            int eq = pair.indexOf('=');
            if (eq < 0) {
                continue;
            }
            String value = pair.substring(eq + 1);
            // Only values of two or more chars that both start and end with a quote are unwrapped:
            // "x" becomes x, while a lone quote is kept.
            if (removeQuotes && value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                value = value.substring(1, value.length() - 1);
            }
            // Other keys are ignored, and a repeated key keeps its last value.
            switch (pair.substring(0, eq)) {
                case "result_code":
                    resultCode = value;
                    break;
                case "auth_code":
                    authCode = value;
                    break;
                case "alipay_open_id":
                    alipayOpenId = value;
                    break;
                default:
                    break;
            }
        }
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getMemo() {
        return memo;
    }

    public String getResult() {
        return result;
    }

    public String getResultCode() {
        return resultCode;
    }

    public String getAuthCode() {
        return authCode;
    }

    public String getAlipayOpenId() {
        return alipayOpenId;
    }
}
