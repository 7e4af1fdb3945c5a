package com.reyun.solar.engine.utils.store;

import com.reyun.solar.engine.Global;
import com.reyun.solar.engine.utils.Command;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keys and signatures of the SDK. Both keys come from the app key the SDK was started with: the
 * events' _si is an HMAC-MD5 keyed with the app key, and the distinct id's AES key is the MD5 of
 * the app key in hex (32 characters, an AES-256 key).
 */
public final class SeSecurityUtils {

    private static final String TAG = "SELog.SeSecurityUtils";

    private SeSecurityUtils() {
    }

    public static String getHmacKey() {
        return Global.getInstance().getAppKey();
    }

    public static String getKey() {
        try {
            return toHex(MessageDigest.getInstance("MD5").digest(
                    Global.getInstance().getAppKey().getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            Global.getInstance().getLogger().logError(e);
            return "";
        }
    }

    /**
     * Lower-case hex of the HMAC-MD5 of data; "" when it can't be made (e.g. no key).
     */
    public static String getHmacMd5Str(String data, String key) {
        try {
            Mac mac = Mac.getInstance("HmacMD5");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacMD5"));
            return toHex(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            Global.getInstance().getLogger().logError(TAG, Command.ErrorMessage.GET_HMAC_FAILED, e);
            return "";
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
