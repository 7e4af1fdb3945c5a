/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS5 padding, keyed by the UTF-8 bytes
 * of the given key. encrypt puts a fresh random IV in front of the cipher bytes and Base64-encodes
 * the whole. decrypt splits the decoded bytes back at the same 16-byte boundary, so text must come
 * from encrypt to be read by decrypt.
 */
package com.reyun.solar.engine.utils.store;

import android.util.Base64;

import com.reyun.solar.engine.Global;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC of a text with a key of 16, 24 or 32 characters. The cipher text is the Base64 of a
 * random 16-byte IV followed by the encrypted bytes. Both directions give "" on failure.
 */
public final class AESHelper {

    private static final String TAG = "SELog.AESHelper";
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;

    private AESHelper() {
    }

    public static String encrypt(String plain, String key) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            // A new IV per call makes equal plain texts encrypt to different strings.
            new SecureRandom().nextBytes(iv);
            byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(plain.getBytes(StandardCharsets.UTF_8));
            // copyOf puts the IV first and leaves room for the cipher bytes. A 5-byte text pads to
            // 16 encrypted bytes, giving 32 bytes and 44 Base64 characters.
            byte[] out = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
            System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            Global.getInstance().getLogger().logError(TAG, "encrypt failed", e);
            return "";
        }
    }

    public static String decrypt(String cipherText, String key) {
        try {
            byte[] in = Base64.decode(cipherText, Base64.NO_WRAP);
            // The first 16 decoded bytes are the IV and the rest is decrypted from that offset. A
            // wrong key or altered text usually fails the padding check and ends in the catch.
            byte[] plain = cipher(Cipher.DECRYPT_MODE, key, Arrays.copyOf(in, IV_LENGTH))
                    .doFinal(in, IV_LENGTH, in.length - IV_LENGTH);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (Exception e) {
            Global.getInstance().getLogger().logError(TAG, "decrypt failed", e);
            return "";
        }
    }

    private static Cipher cipher(int mode, String key, byte[] iv) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(mode, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"), new IvParameterSpec(iv));
        return cipher;
    }
}
