package com.reyun.solar.engine.region.lib;

import com.reyun.solar.engine.utils.Command;

/**
 * Region of the SDK package: 1 is the CN package, any other value the overseas ("vg-") one. No
 * region plug-in is bundled, so this is the CN package.
 */
public final class SolarEngineRegionPluginManager {

    private static final int PACKAGE_TYPE = 1;

    private SolarEngineRegionPluginManager() {
    }

    public static int getPackageType() {
        return PACKAGE_TYPE;
    }

    /**
     * The default event receiver, used while the settings name no receiverDomain.
     */
    public static String getEventDomain() {
        return PACKAGE_TYPE == 1 ? Command.Request.SYS_OFFICIAL_DOMAIN : Command.Request.SYS_OFFICIAL_US_DOMAIN;
    }

    /**
     * The default settings host, used while the settings name no ruleDomain.
     */
    public static String getRuleDomain() {
        return PACKAGE_TYPE == 1 ? Command.Request.SYS_SETTING_CN_DOMAIN : Command.Request.SYS_SETTING_US_DOMAIN;
    }
}
