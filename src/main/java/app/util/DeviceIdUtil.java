/*
 * Gives the device a persistent random id. The preference cache is checked first, then a file on
 * external storage, and a new UUID is written to that file when it is absent. Whatever is found is
 * stored back in the preferences, so later calls skip the file.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

public class DeviceIdUtil {

    public static String getDeviceUuid(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("gjoa", Context.MODE_PRIVATE);
        String deviceId = prefs.getString("uuid", null);
        if (deviceId != null) {
            return deviceId;
        }

        File root = Environment.getExternalStorageDirectory();
        File dir = new File(root, "gjoa");
        if (!dir.exists()) {
            dir.mkdir();
        }

        File infoFile = new File(dir, "info");
        if (!infoFile.exists()) {
            try {
                //noinspection ResultOfMethodCallIgnored
                infoFile.createNewFile();
                try (FileOutputStream out = new FileOutputStream(infoFile)) {
                    out.write(UUID.randomUUID().toString().getBytes());
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        deviceId = readFileText(infoFile);
        // If the file can't be read or is empty, a fresh UUID is used and cached in preferences
        // only, without being written to the file.
        if (deviceId == null || deviceId.isEmpty()) {
            deviceId = UUID.randomUUID().toString();
        }
        prefs.edit().putString("uuid", deviceId).apply();
        return deviceId;
    }

    public static String readFileText(File file) {
        try (FileInputStream in = new FileInputStream(file)) {
            byte[] buf = new byte[(int) file.length()];
            //noinspection ResultOfMethodCallIgnored
            in.read(buf);
            return new String(buf);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Returns null on any IO error.
        return null;
    }
}
