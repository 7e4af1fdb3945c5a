package com.reyun.solar.engine.config;

/**
 * A named configuration handed to SolarEngineConfig.Builder.withConfig.
 */
public class BaseConfig {
}
