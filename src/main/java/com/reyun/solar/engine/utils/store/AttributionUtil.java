/*
 * Reads back the cached attribution answer as a JSON object.
 */
package com.reyun.solar.engine.utils.store;

import com.reyun.solar.engine.Global;
import com.reyun.solar.engine.utils.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public final class AttributionUtil {

    private AttributionUtil() {
    }

    /**
     * The attribution the receiver answered, kept under "attribution_cache"; null until there is
     * one.
     */
    public static JSONObject getAttribution() {
        String cache = SPUtils.getString("attribution_cache", "");
        // A missing key and an empty string both give null; text that is not a JSON object is
        // logged and also gives null.
        if (Objects.isEmpty(cache)) {
            return null;
        }
        try {
            return new JSONObject(cache);
        } catch (JSONException e) {
            Global.getInstance().getLogger().logError(e);
            return null;
        }
    }
}
