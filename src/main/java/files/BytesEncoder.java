/*
 * Turns bytes into a single-line Base64 string using Android's Base64.
 */
package files;

import android.util.Base64;

public class BytesEncoder {

    /** 标准 Base64，不换行 */
    public static String encode(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }
}
