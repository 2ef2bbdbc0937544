package com.ads.control.utils;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * The ad-control config travels as Base64 of its DES/ECB/PKCS5 encryption under this key, both
 * from the server and in the bundled asset.
 */
public class DES {
    private static final String KEY = "aDc0ntr1";

    public static String decryptBase64(String text) throws Exception {
        // The server and the bundled asset must use this same mode, padding and key.
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE,
                SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(KEY.getBytes("UTF-8"))));
        // A wrong key or damaged text throws, and the caller must handle it.
        return new String(cipher.doFinal(Base64.decode(text, Base64.DEFAULT)), "UTF-8");
    }
}
