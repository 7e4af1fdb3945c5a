package com.reyun.solar.engine.crash;

import com.reyun.solar.engine.Global;
import com.reyun.solar.engine.utils.Objects;

/**
 * Logs an uncaught exception through the SDK's logger, then hands it to the handler that was in
 * place before, so the app still crashes as it would without the SDK.
 */
public final class SolarEngineCrashHandler implements Thread.UncaughtExceptionHandler {

    private static final String TAG = "SELog.SolarEngineCrashHandler";

    private final Thread.UncaughtExceptionHandler previous;

    private SolarEngineCrashHandler(Thread.UncaughtExceptionHandler previous) {
        this.previous = previous;
    }

    public static synchronized void init() {
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        if (!(current instanceof SolarEngineCrashHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new SolarEngineCrashHandler(current));
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        if (Objects.isNotNull(Global.getInstance().getLogger())) {
            Global.getInstance().getLogger().logError(TAG, "crash in thread " + thread.getName());
            Global.getInstance().getLogger().logError(e);
        }
        if (Objects.isNotNull(previous)) {
            previous.uncaughtException(thread, e);
        }
    }
}
