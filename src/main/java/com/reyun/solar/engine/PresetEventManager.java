/*
 * Keeps one custom property object per preset event type in a singleton, so install, start and end
 * events can look up their extra properties by type.
 */
package com.reyun.solar.engine;

import com.reyun.solar.engine.infos.PresetEventType;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 预置属性管理
 */
public final class PresetEventManager {
    private PresetEventType presetEventType;
    private Map<PresetEventType, JSONObject> presetEventMap;

    private static final class ClassHolder {

        private static final PresetEventManager PRESET_EVENT_MANAGER = new PresetEventManager();
    }

    public static PresetEventManager getInstance() {

        return ClassHolder.PRESET_EVENT_MANAGER;
    }

    private PresetEventManager() {
        presetEventMap = new HashMap<>();
    }

    /**
     * presetEventType应用 激活 / 启动 /结束/全部
     * @param presetEventType   事件类型
     * @param customProperties  事件属性
     */
    public void setPresetEventProperties(PresetEventType presetEventType, JSONObject customProperties) {
        this.presetEventType = presetEventType;
        // All wipes every entry first and stores the same JSONObject under all three types; a
        // later single-type call then overrides just that one entry.
        if (presetEventType == PresetEventType.All) {
            presetEventMap.clear();
            presetEventMap.put(PresetEventType.AppInstall, customProperties);
            presetEventMap.put(PresetEventType.AppEnd, customProperties);
            presetEventMap.put(PresetEventType.AppStart, customProperties);
        } else {
            presetEventMap.put(presetEventType, customProperties);
        }
    }

    /**
     * Returns null for a type never set, and always for All, since All itself is never stored as a
     * key.
     */
    public JSONObject getPresetEventPropertiesByType(PresetEventType presetEventType) {
        return presetEventMap.get(presetEventType);
    }

    public PresetEventType getPresetEventType() {
        return presetEventType;
    }
}
