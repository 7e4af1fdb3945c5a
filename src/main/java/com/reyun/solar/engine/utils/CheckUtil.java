/*
 * Static argument checks for the SDK's public calls. Most methods test one input (a property key,
 * an id's length, a channel, a context or the init flag). On failure they log a fixed text from
 * Command and return false; otherwise they return true. The two property checks work differently:
 * they edit the JSONObject in place, dropping keys that begin with an underscore, and always
 * return true.
 */
package com.reyun.solar.engine.utils;

import android.content.Context;
import android.util.Log;

import com.reyun.solar.engine.Global;

import java.util.Iterator;

import org.json.JSONObject;

public final class CheckUtil {

    private static final String TAG = "SELog.CheckUtil";

    private static final int MAX_ID_LENGTH = 128;

    private CheckUtil(){}

    /**
     * Logs at debug level and returns true whatever it removes. A null object and empty keys are
     * left alone.
     */
    private static boolean checkUserSetProperties(JSONObject jsonObject) {
        if (Objects.isNotNull(jsonObject)){
            Iterator<String> iterator = jsonObject.keys();
            while (iterator.hasNext()){
                String key = iterator.next();
                if (!Objects.isEmpty(key)){
                    if (key.startsWith("_")){
                        Log.d(TAG, Command.DebugMessage.CANNOT_STARTWITH_UNDERSCORE);
                        jsonObject.remove(key);
                    }
                }
            }
        }
        return true;
    }

    /**
     * Same filtering as checkUserSetProperties, but logged as an error, with each key removed
     * through the iterator itself. A null object also returns true, so callers always get the
     * filtered object back rather than a rejection.
     */
    public static boolean checkCustomProperties(JSONObject jsonObject) {
        if (Objects.isNotNull(jsonObject)){
            Iterator<String> iterator = jsonObject.keys();
            while (iterator.hasNext()){
                String key = iterator.next();
                if (!Objects.isEmpty(key)){
                    if (key.startsWith("_")){
                        Log.e(TAG, Command.DebugMessage.CANNOT_STARTWITH_UNDERSCORE);
                        iterator.remove();
                    }
                }
            }
        }

        return true;
    }

    /**
     * Unlike the other checks here, this one logs through the Global logger instead of
     * android.util.Log. A null object gives false.
     */
    public static boolean isCanSetPresetEventProperties(JSONObject superPropertiesObject){
        if (Objects.isNull(superPropertiesObject)){
            Global.getInstance().getLogger().logDebug(TAG, Command.DebugMessage.PRESETEVENTPROPERTIES_CANNOT_BE_NULL);
            return false;
        }
        return true;
    }

    public static boolean isLegalkey(String key){
        if (Objects.isEmpty(key)){
            Log.e(TAG, Command.DebugMessage.SUPERPROPERTIES_KEY_CANNOT_BE_NULL);
            return false;
        }
        return true;
    }

    /**
     * The visitor and account id rule: an id must be given and be at most MAX_ID_LENGTH
     * characters long.
     */
    public static boolean isLegalLength(String id) {
        // Null is tested first, so the || skips length() on null. A 128-character id passes and a
        // 129-character one fails.
        if (Objects.isNull(id) || id.length() > MAX_ID_LENGTH) {
            Log.e(TAG, Command.ErrorMessage.ERROR_MESSAGE_ILLEGAL_LENGTH);
            return false;
        }
        return true;
    }

    public static boolean isCanSetChannel(String channelID) {
        // A refused channel is not logged, unlike the other checks in this class.
        if (Objects.isEmpty(channelID))
            return false;
        return true;
    }

    public static boolean checkContext(Context context) {
        if (Objects.isNull(context)){
            Log.e(TAG, Command.ErrorMessage.ERROR_MESSAGE_CONTEXT_IS_NULL);
            return false;
        }
        return true;
    }

    public static boolean isInit(boolean initStateValue){
        if (!initStateValue){
            Log.e(TAG, Command.ErrorMessage.ERROR_MESSAGE_INIT_SDK_FRIST);
            return false;
        }
        return true;
    }

    /**
     * Behaves exactly like isInit, with the same message and result.
     */
    public static boolean isInitWithReturnValue(boolean initStateValue){
        if (!initStateValue){
            Log.e(TAG, Command.ErrorMessage.ERROR_MESSAGE_INIT_SDK_FRIST);
            return false;
        }
        return true;
    }
}
