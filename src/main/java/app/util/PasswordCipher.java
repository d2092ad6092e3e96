/*
 * Encrypts a password with AES under a fixed key held in the class and returns Base64 text. ECB
 * mode uses no IV, so the same password always produces the same output.
 */
package app.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 密码传输加密：AES/ECB/PKCS5Padding（16 字节 UTF-8 密钥），结果为不换行的标准 Base64
 */
public class PasswordCipher {

    private static final String KEY = "gjoa-transport-k";

    public static String encrypt(String password) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            // The key's 16 UTF-8 bytes select AES-128.
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY.getBytes(StandardCharsets.UTF_8), "AES"));
            // PKCS5 padding rounds up to whole 16-byte blocks: a 5-byte password gives 16 bytes,
            // and a 16-byte password gives 32.
            byte[] encrypted = cipher.doFinal(password.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(encrypted, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            // Cipher setup failures are rethrown unchecked, so callers never see a checked
            // exception.
            throw new IllegalStateException(e);
        }
    }
}
