/*
 * Restores cached remote settings by parsing the JSON string stored under "setting_data" and
 * copying each key it recognizes onto the shared SettingInfo held by Global, overwriting fields in
 * place. Keys missing from the JSON leave the current field values untouched. A string that fails
 * to parse leaves every field unchanged.
 */
package com.reyun.solar.engine.utils.store;

import com.reyun.solar.engine.Global;
import com.reyun.solar.engine.infos.SettingInfo;
import com.reyun.solar.engine.utils.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public final class SettingUtil {

    /**
     * Returns nothing: it mutates the SettingInfo instance from Global, so other code sees the new
     * values through that shared object.
     */
    public static void setSettingInfo() {
        String result = SPUtils.getString("setting_data", "");
        // A missing or empty stored value returns early, and SettingInfo keeps whatever it already
        // held.
        if (Objects.isEmpty(result)) {
            return;
        }
        try {
            SettingInfo info = Global.getInstance().getSettingInfo();
            // Parsing happens before any field is written, so a malformed string throws here and
            // no assignment runs.
            JSONObject jsonObject = new JSONObject(result);
            // The has() guard matters because optString on a missing key would return "" and wipe
            // the existing domain.
            if (jsonObject.has("receiverDomain")) {
                info.receiverDomain = jsonObject.optString("receiverDomain");
            }
            if (jsonObject.has("ruleDomain")) {
                info.ruleDomain = jsonObject.optString("ruleDomain");
            }
            if (jsonObject.has("receiverSDKLogDomain")) {
                info.receiverSDKLogDomain = jsonObject.optString("receiverSDKLogDomain");
            }

            // For a present key, optLong and optInt coerce numeric strings: "30" becomes 30, while
            // an unconvertible value such as "abc" becomes 0 and still overwrites the field.
            if (jsonObject.has("settingInterval")) {
                info.settingInterval = jsonObject.optLong("settingInterval");
            }
            if (jsonObject.has("receiverTimeout")) {
                info.receiverTimeout = jsonObject.optInt("receiverTimeout");
            }
            if (jsonObject.has("ruleTimeout")) {
                info.ruleTimeout = jsonObject.optInt("ruleTimeout");
            }
            if (jsonObject.has("settingTimeout")) {
                info.settingTimeout = jsonObject.optInt("settingTimeout");
            }
            if (jsonObject.has("ruleInterval")) {
                info.ruleInterval = jsonObject.optLong("ruleInterval");
            }
            // The key string must match the stored JSON exactly as spelled here.
            if (jsonObject.has("receivertRetryTimes")) {
                info.receivertRetryTimes = jsonObject.optInt("receivertRetryTimes");
            }
            if (jsonObject.has("ruleRetryTimes")) {
                info.ruleRetryTimes = jsonObject.optInt("ruleRetryTimes");
            }
            if (jsonObject.has("settingRetryTimes")) {
                info.settingRetryTimes = jsonObject.optInt("settingRetryTimes");
            }
            if (jsonObject.has("oaidTimeout")) {
                info.oaidTimeout = jsonObject.optInt("oaidTimeout");
            }
            if (jsonObject.has("gaidTimeout")) {
                info.gaidTimeout = jsonObject.optInt("gaidTimeout");
            }
            if (jsonObject.has("metaTimeout")) {
                info.metaTimeout = jsonObject.optInt("metaTimeout");
            }
            // Each min/max pair is copied independently, and nothing here checks that min is no
            // greater than max.
            if (jsonObject.has("settingPolingMinRange")) {
                info.settingPolingMinRange = jsonObject.optLong("settingPolingMinRange");
            }
            if (jsonObject.has("settingPolingMaxRange")) {
                info.settingPolingMaxRange = jsonObject.optLong("settingPolingMaxRange");

            }
            if (jsonObject.has("rulePolingMinRange")) {
                info.rulePolingMinRange = jsonObject.optLong("rulePolingMinRange");
            }
            if (jsonObject.has("rulePolingMaxRange")) {
                info.rulePolingMaxRange = jsonObject.optLong("rulePolingMaxRange");
            }
            if (jsonObject.has("attDataInterval")) {
                info.attDataInterval = jsonObject.optInt("attDataInterval");
            }
            if (jsonObject.has("attRetryLimit")) {
                info.attRetryLimit = jsonObject.optInt("attRetryLimit");
            }
            if (jsonObject.has("attTimeout")) {
                info.attTimeout = jsonObject.optInt("attTimeout");
            }
            if (jsonObject.has("attValidity")) {
                info.attValidity = jsonObject.optInt("attValidity");
            }

            if (jsonObject.has("attRequestInterval")) {
                info.attRequestInterval = jsonObject.optInt("attRequestInterval");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
