/*
 * Encrypts with DES/ECB/PKCS5Padding under the fixed key, then applies URL-alphabet Base64 with
 * '=' padding kept. The same text always gives the same output, which lets the tests predict the
 * Auth.ihtm redirect. For example, a 5-byte text pads to one 8-byte block, which encodes to 12
 * characters ending in one '='.
 */
package com.yk.qiyeweixinmp.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class DESUtil {
    /** Shared with the backend, which decrypts the user id that Auth.ihtm is given. */
    private static final String KEY = "qywx@erp";

    /**
     * DES of the text, URL-safe Base64 so that it stands in a query string as it is.
     */
    public static String encrypt(String text) {
        try {
            Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES")
                    .generateSecret(new DESKeySpec(KEY.getBytes(StandardCharsets.UTF_8))));
            return Base64.getUrlEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            // Any checked crypto failure is rethrown unchecked, so callers need no catch.
            throw new IllegalStateException(e);
        }
    }
}
