/*
 * Stand-in for the MSA device-id SDK's IIdentifierListener (the device-id service is not
 * rebuilt here).
 */
package com.bun.miitmdid.interfaces;

public interface IIdentifierListener {
    void OnSupport(boolean isSupport, IdSupplier supplier);
}
