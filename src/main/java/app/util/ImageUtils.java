/*
 * Moves images between content Uris, file paths and Bitmaps. getPathFromUri returns a readable
 * file path, either taken from the media store or made by copying the content. decodeBitmap reads
 * a path into a Bitmap, and saveBitmapToFile writes a Bitmap out as JPEG. Both copying paths use
 * File.createTempFile, so the files go to the default temp directory, and nothing here deletes
 * them.
 */
package app.util;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ImageUtils {

    /**
     * 选图返回的 Uri 转为本地文件路径；拿不到真实路径时把内容复制到临时文件
     */
    public static String getPathFromUri(Uri uri, ContentResolver resolver) {
        // A file Uri already carries the path, so no query is needed.
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        try (Cursor cursor = resolver.query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
            // The DATA path is used only if that file can actually be read; otherwise the method
            // falls through to copying the content.
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null && new File(cursor.getString(0)).canRead()) {
                return cursor.getString(0);
            }
        } catch (RuntimeException e) {
            // 没有 DATA 列，改为复制内容
        }
        try (InputStream in = resolver.openInputStream(uri)) {
            // Always named with .jpg, whatever the actual content type is.
            File file = File.createTempFile("pick", ".jpg");
            try (OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int n;
                // Copies in 8 KB chunks until read returns -1 at the end of the stream.
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            }
            return file.getAbsolutePath();
        } catch (IOException | RuntimeException e) {
            // Any I/O or runtime failure while copying makes the method return null.
            return null;
        }
    }

    /** 解码图片文件，无法读取时为 null */
    public static Bitmap decodeBitmap(String path) {
        return BitmapFactory.decodeFile(path);
    }

    /** 保存为临时 JPEG 文件，失败时为 null */
    public static File saveBitmapToFile(Bitmap bitmap) {
        try {
            File file = File.createTempFile("image", ".jpg");
            try (OutputStream out = new FileOutputStream(file)) {
                // Written as JPEG at quality 90 of 100; JPEG has no alpha channel, so any
                // transparency is lost.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            return file;
        } catch (IOException e) {
            return null;
        }
    }
}
