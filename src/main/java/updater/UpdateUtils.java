/*
 * Static helpers for the update flow. init picks the download directory, and it must run before
 * cacheDir is read. buildUrl makes the query address, readStream collects a response body,
 * download saves the package with progress, and md5 fingerprints the saved file. The methods that
 * take a stream or URL block, so they belong on a background thread; isWifi only reads current
 * connectivity.
 */
package updater;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 检查更新用到的工具：下载目录、查询地址、读流、下载、MD5
 */
public class UpdateUtils {

    public static boolean debug;

    /** 安装包的下载目录，init 时确定 */
    public static File cacheDir;

    public static void init(Context context) {
        // External cache is preferred; when external storage is unavailable it is null and
        // internal cache is used instead.
        cacheDir = context.getExternalCacheDir();
        if (cacheDir == null) {
            cacheDir = context.getCacheDir();
        }
        // The result of mkdirs is ignored; an existing directory is fine.
        cacheDir.mkdirs();
    }

    /** 没有指定查询地址时，用 url 加上包名、版本和渠道 */
    public static String buildUrl(Context context, String url, String channel) {
        // A null or empty url is returned unchanged, with no parameters added.
        if (TextUtils.isEmpty(url)) {
            return url;
        }
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // A url that already contains "?" gets "&pkgName=…", otherwise "?pkgName=…". The
            // values are appended without URL encoding.
            return url + (url.contains("?") ? "&" : "?") + "pkgName=" + info.packageName
                    + "&appVersion=" + info.versionName + "&channel=" + channel;
        } catch (Exception e) {
            return url;
        }
    }

    public static boolean isWifi(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // False when there is no active network, it is not connected, or it is a type other than
        // Wi-Fi.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static String readStream(InputStream in) throws IOException {
        // The try-with-resources closes the caller's stream as well, so it must not be used
        // afterwards.
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = input.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // The body is decoded as UTF-8 whatever charset the server declared.
            return out.toString("UTF-8");
        }
    }

    /** 默认的下载：GET url 写入 file，按已下载的百分比回调进度 */
    public static void download(String url, File file, DownloadListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestProperty("Accept", "application/*");
            // Any non-200 status aborts before the file is opened, and the status is given in the
            // exception message.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            // getContentLength returns -1 when the length is unknown; the total > 0 check below
            // then skips progress reports.
            long total = connection.getContentLength();
            long done = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    done += n;
                    if (total > 0) {
                        // The long arithmetic keeps done × 100 from overflowing for large files.
                        // For example, 50,000 of 200,000 bytes gives 25. A progress value is
                        // reported after every chunk read, so the same percentage can repeat.
                        listener.onProgress((int) (done * 100 / total));
                    }
                }
            }
        } finally {
            connection.disconnect();
        }
    }

    /** 文件的 MD5（小写十六进制），文件不存在时为 null */
    public static String md5(File file) {
        // A missing file gives null, the same result as a read failure.
        if (!file.exists()) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                digest.update(buffer, 0, n);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                // Formatter treats a negative byte as unsigned for %x, so every byte becomes two
                // hex digits and the 16-byte digest becomes 32 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (IOException | NoSuchAlgorithmException e) {
            return null;
        }
    }
}
