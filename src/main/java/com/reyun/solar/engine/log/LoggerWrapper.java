package com.reyun.solar.engine.log;

import android.util.Log;

/**
 * Writes to Android's log. Debug lines appear only when logEnabled() was set on the config;
 * warnings and errors always do.
 */
public final class LoggerWrapper implements Logger {

    private static final String TAG = "SELog";

    private final boolean debug;

    public LoggerWrapper(boolean debug) {
        this.debug = debug;
    }

    @Override
    public void logDebug(String tag, String msg) {
        if (debug) {
            Log.d(tag, msg);
        }
    }

    @Override
    public void logWarn(String tag, String msg) {
        Log.w(tag, msg);
    }

    @Override
    public void logError(String tag, String msg) {
        Log.e(tag, msg);
    }

    @Override
    public void logError(String tag, String msg, Exception e) {
        Log.e(tag, msg, e);
    }

    @Override
    public void logError(Throwable e) {
        Log.e(TAG, e.toString(), e);
    }
}
