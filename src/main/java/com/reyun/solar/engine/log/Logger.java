package com.reyun.solar.engine.log;

/**
 * The SDK's log lines, fetched through Global.getInstance().getLogger().
 */
public interface Logger {

    void logDebug(String tag, String msg);

    void logWarn(String tag, String msg);

    void logError(String tag, String msg);

    void logError(String tag, String msg, Exception e);

    void logError(Throwable e);
}
