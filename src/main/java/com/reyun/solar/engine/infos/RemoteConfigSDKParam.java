package com.reyun.solar.engine.infos;

/**
 * Parameters for a remote-config plug-in. None is bundled (see RemoteConfigSDKRoute), so it holds
 * nothing.
 */
public final class RemoteConfigSDKParam {
}
