/*
 * Takes a snapshot of a payment answer map in the constructor; keys absent from the map leave
 * their fields null.
 */
package com.fenvitra.platform.alipay;

import java.util.Map;

/**
 * The payV2 answer: resultStatus, result and memo.
 */
public class PayResult {
    private String resultStatus;
    private String result;
    private String memo;

    public PayResult(Map<String, String> rawResult) {
        resultStatus = rawResult.get("resultStatus");
        result = rawResult.get("result");
        memo = rawResult.get("memo");
    }

    @Override
    public String toString() {
        // Each value goes in braces: values s, empty and r give
        // resultStatus={s};memo={};result={r}, and a null prints as null.
        return "resultStatus={" + resultStatus + "};memo={" + memo + "};result={" + result + "}";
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
}
