/*
 * Stand-in for the MSA device-id SDK's IdSupplier (the device-id service is not rebuilt here).
 */
package com.bun.miitmdid.interfaces;

public interface IdSupplier {
    boolean isSupported();

    String getOAID();

    String getVAID();

    String getAAID();
}
