/*
 * Names the two auto-collected kinds: page views and view clicks.
 */
package com.reyun.solar.engine.autotrack;

/**
 * 可自动采集的事件类型，由 SolarEngineConfig.Builder.enableAutoTrackEvent 开启
 */
public enum AutoTrackEventType {
    AutoTrackAppViewScreen,
    AutotrackAppClick
}
