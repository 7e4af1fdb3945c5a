/*
 * Keeps super properties as one JSON string in preferences. Each typed setter goes through put,
 * which loads the whole object, adds or replaces the key and writes everything back. unset does
 * the same with a removal, and clear writes an empty string. These read-modify-write methods are
 * synchronized on the instance, so two updates through it cannot overwrite each other.
 */
package com.reyun.solar.engine.infos;

import android.content.Context;
import android.util.Log;

import com.reyun.solar.engine.utils.Objects;
import com.reyun.solar.engine.utils.store.SPUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Super properties: kept as one JSON object under "se_user_property", which TrackEventUtil adds
 * to the custom properties of every event.
 */
public final class PropertyManager {

    private static final String TAG = "SELog.PropertyManager";
    private static final String SE_USER_PROPERTY = "se_user_property";

    /**
     * Opens the preferences itself, since super properties may be set before initialize.
     */
    public PropertyManager(Context context) {
        SPUtils.init(context);
    }

    public void setSuperProperties(String key, int value) {
        put(key, value);
    }

    public void setSuperProperties(String key, long value) {
        put(key, value);
    }

    public void setSuperProperties(String key, float value) {
        put(key, value);
    }

    public void setSuperProperties(String key, double value) {
        put(key, value);
    }

    public void setSuperProperties(String key, boolean value) {
        put(key, value);
    }

    public void setSuperProperties(String key, String value) {
        put(key, value);
    }

    public void setSuperProperties(String key, JSONArray value) {
        put(key, value);
    }

    public void setSuperProperties(String key, JSONObject value) {
        put(key, value);
    }

    public synchronized void unsetSuperProperty(String key) {
        JSONObject properties = load();
        // Removing a key that is not there changes nothing, but the object is still written back.
        properties.remove(key);
        SPUtils.putString(SE_USER_PROPERTY, properties.toString());
    }

    public synchronized void clearSuperProperties() {
        // load reads this empty text as an empty object.
        SPUtils.putString(SE_USER_PROPERTY, "");
    }

    /**
     * A repeated key replaces its old value. A NaN or infinite double or float makes
     * JSONObject.put throw, and then nothing is stored.
     */
    private synchronized void put(String key, Object value) {
        JSONObject properties = load();
        try {
            properties.put(key, value);
            SPUtils.putString(SE_USER_PROPERTY, properties.toString());
        } catch (JSONException e) {
            // Super properties may be set before initialize made the SDK's logger.
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Not synchronized itself, because its callers hold the lock. Stored text that cannot be
     * parsed yields an empty object, so the next write replaces it.
     */
    private JSONObject load() {
        String stored = SPUtils.getString(SE_USER_PROPERTY, "");
        try {
            return Objects.isEmpty(stored) ? new JSONObject() : new JSONObject(stored);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }
}
