/*
 * Base for network APIs: reportEvent only writes the event to the debug log, and each subclass
 * decides whether the network may be used.
 */
package com.reyun.solar.engine.net.api;

import com.reyun.solar.engine.Global;
import com.reyun.solar.engine.tracker.TrackEvent;

/**
 * 网络接口基类
 */
public abstract class BaseApi {

    public void reportEvent(TrackEvent trackEvent) {
        Global.getInstance().getLogger().logDebug("SELog.Api", "report event: " + trackEvent);
    }

    public abstract boolean isCanUseNetWork();
}
