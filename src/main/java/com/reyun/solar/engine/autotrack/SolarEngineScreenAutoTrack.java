/*
 * Declares two getters that an implementing Activity must supply; nothing here gives defaults or
 * checks the results.
 */
package com.reyun.solar.engine.autotrack;

import org.json.JSONObject;

/**
 * Activity 实现此接口后，页面浏览事件带上页面地址和自定义属性
 */
public interface SolarEngineScreenAutoTrack {

    /**
     * 页面地址，下一个页面把它作为 _referrer_name 上报
     */
    String getScreenUrl();

    JSONObject getScreenAutoTrackProperties();
}
