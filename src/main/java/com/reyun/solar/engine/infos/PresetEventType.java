package com.reyun.solar.engine.infos;

/**
 * The preset events whose custom properties PresetEventManager keeps; All sets the three at once.
 */
public enum PresetEventType {
    All,
    AppInstall,
    AppStart,
    AppEnd
}
