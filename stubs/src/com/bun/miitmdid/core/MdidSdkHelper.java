/*
 * Stand-in for the MSA device-id SDK's MdidSdkHelper (the device's id service is not rebuilt
 * here). It answers as a supporting device on a worker thread, as the service's binder callback
 * does, with ids derived from the device's ANDROID_ID (its build fingerprint when it has none):
 * OAID per device, VAID and AAID per device and app.
 */
package com.bun.miitmdid.core;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class MdidSdkHelper {

    public static void InitSdk(Context context, boolean isLogOn, final IIdentifierListener listener) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        final String device = androidId != null ? androidId : Build.FINGERPRINT;
        final String pkg = context.getPackageName();
        new Thread(new Runnable() {
            @Override
            public void run() {
                listener.OnSupport(true, new IdSupplier() {
                    @Override
                    public boolean isSupported() {
                        return true;
                    }

                    @Override
                    public String getOAID() {
                        return id("oaid:" + device);
                    }

                    @Override
                    public String getVAID() {
                        return id("vaid:" + device + ":" + pkg);
                    }

                    @Override
                    public String getAAID() {
                        return id("aaid:" + device + ":" + pkg);
                    }

                    private String id(String seed) {
                        return UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8)).toString();
                    }
                });
            }
        }).start();
    }
}
