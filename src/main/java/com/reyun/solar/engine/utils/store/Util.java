/*
 * Small helpers: Base64 of UTF-8 text, the null-valued JSON of a user-property unset, a permission
 * check, an activity's title and parsing of a JSON array.
 */
package com.reyun.solar.engine.utils.store;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Base64;

import com.reyun.solar.engine.Global;
import com.reyun.solar.engine.utils.Objects;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Util {

    private static final String TAG = "SELog.Util";

    private Util() {
    }

    public static String SeBase64Encode(String str) {
        // NO_WRAP keeps the output on one line with no trailing newline.
        return Base64.encodeToString(str.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /**
     * The keys of a user-property unset: each becomes a key with a null value.
     */
    public static JSONObject alterableStringToJson(String... keys) {
        JSONObject json = new JSONObject();
        try {
            for (String key : keys) {
                // Null and empty keys are skipped, so ("a", "", "b") gives {"a":null,"b":null}.
                if (Objects.isNotEmpty(key)) {
                    // JSONObject.NULL is stored because put with a plain null would remove the key
                    // instead.
                    json.put(key, JSONObject.NULL);
                }
            }
        } catch (JSONException e) {
            Global.getInstance().getLogger().logError(e);
        }
        return json;
    }

    public static boolean checkPermission(Context context, String permission) {
        // checkCallingOrSelfPermission also grants when the app itself holds the permission, not
        // only its caller.
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static String getActivityTitle(Activity activity) {
        CharSequence title = activity.getTitle();
        return Objects.isNull(title) ? "" : title.toString();
    }

    /**
     * Null when the text is not a JSON array.
     */
    public static JSONArray string2Array(String str) {
        try {
            return new JSONArray(str);
        } catch (JSONException e) {
            Global.getInstance().getLogger().logError(TAG, e.toString());
            return null;
        }
    }
}
