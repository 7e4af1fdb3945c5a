/*
 * Derives the integer version code from VERSION_NAME by keeping only its digits.
 */
package com.reyun.solar.engine;

public class SolarEngineVersion {
    public static final String VERSION_NAME = "1.2.1.0";
    public static final int VERSION_CODE = getVersionCode();

    private static int getVersionCode() {
        String number = VERSION_NAME.replaceAll("[^0-9]", "");
        return Integer.parseInt(number);
    }
}
