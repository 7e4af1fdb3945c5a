package com.reyun.solar.engine.config;

import org.json.JSONObject;

/**
 * Custom ids an app attaches to every event, as _custom_id, _event_custom_id and
 * _user_custom_id. Any of them may be null.
 */
public final class RemoteConfig {

    private final JSONObject customIDProperties;
    private final JSONObject customIDEventProperties;
    private final JSONObject customIDUserProperties;

    public RemoteConfig(JSONObject customIDProperties, JSONObject customIDEventProperties,
                        JSONObject customIDUserProperties) {
        this.customIDProperties = customIDProperties;
        this.customIDEventProperties = customIDEventProperties;
        this.customIDUserProperties = customIDUserProperties;
    }

    public JSONObject getCustomIDProperties() {
        return customIDProperties;
    }

    public JSONObject getCustomIDEventProperties() {
        return customIDEventProperties;
    }

    public JSONObject getCustomIDUserProperties() {
        return customIDUserProperties;
    }
}
