/*
 * Wraps one SharedPreferences file held in a static field: init opens it, and every getter and
 * setter reads or writes it, so any call before init throws a NullPointerException. Missing keys
 * give the default: "" for strings, false for booleans and 0 for longs.
 */
package com.reyun.solar.engine.utils.store;

import android.content.Context;
import android.content.SharedPreferences;

import com.reyun.solar.engine.utils.Command;

/**
 * The SDK's preferences file "solar_engine_sp". init must run first; the keys are those of
 * Command.SPKEY, and event names serve as the keys of their first-time flags.
 */
public final class SPUtils {

    private static SharedPreferences sharedPreferences;

    private SPUtils() {
    }

    public static SPUtils init(Context context) {
        // The application context is used so the stored preferences do not keep the caller's
        // Activity alive.
        sharedPreferences = context.getApplicationContext()
                .getSharedPreferences(Command.SPKEY.SOLAR_ENGINE_SP, Context.MODE_PRIVATE);
        return new SPUtils();
    }

    public static String getString(String key) {
        return getString(key, "");
    }

    public static String getString(String key, String defValue) {
        return sharedPreferences.getString(key, defValue);
    }

    public static boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return sharedPreferences.getBoolean(key, defValue);
    }

    public static int getInt(String key, int defValue) {
        return sharedPreferences.getInt(key, defValue);
    }

    public static long getLong(String key) {
        return sharedPreferences.getLong(key, 0L);
    }

    public static void putString(String key, String value) {
        // apply changes the in-memory values at once and writes to disk in the background, so a
        // read right after a put sees the new value.
        sharedPreferences.edit().putString(key, value).apply();
    }

    public static void putBoolean(String key, boolean value) {
        sharedPreferences.edit().putBoolean(key, value).apply();
    }

    public static void putInt(String key, int value) {
        sharedPreferences.edit().putInt(key, value).apply();
    }

    public static void putLong(String key, long value) {
        sharedPreferences.edit().putLong(key, value).apply();
    }
}
