package com.reyun.solar.engine.infos;

/**
 * Placeholder for what the SDK caches on external storage; SeSDcardManager does the file work,
 * so it holds nothing.
 */
public final class SDCardCache {
}
