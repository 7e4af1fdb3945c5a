package com.reyun.solar.engine.config;

import java.util.Map;

/**
 * The named configurations of the config the SDK was started with.
 */
public final class ConfigCollection {

    private final Map<String, BaseConfig> configs;

    public ConfigCollection(Map<String, BaseConfig> configs) {
        this.configs = configs;
    }
}
