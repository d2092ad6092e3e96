/*
 * Downloads a URL with xUtils into the app's external Downloads folder under the given name. It
 * then notifies the listener, starts watching the file when asked, and opens it with an
 * ACTION_VIEW intent through the fileprovider authority. When editable is TRUE, a FileObserver on
 * CLOSE_WRITE calls uploadFile with the path each time a writer closes the file, so edits made in
 * the opening app come back to the caller. A download failure only shows a toast.
 */
package files;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.FileObserver;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.UnsupportedEncodingException;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * 下载文件并用系统应用打开；editable 为 true 时监听该文件，每次保存后交给 uploadFile 回传
 */
public class FileDownloadTask {

    public interface DownloadListener {

        /** 文件已下载完成 */
        default void onInitialized() {
        }

        /** 打开的文件被保存后回传 */
        void uploadFile(String filePath) throws UnsupportedEncodingException;
    }

    private final Context context;
    private final String fileName;
    private final String url;
    private final Boolean editable;
    private final DownloadListener listener;
    /**
     * Kept in a field so the observer stays referenced while it watches; a FileObserver that is
     * garbage collected stops delivering events.
     */
    private FileObserver fileObserver;

    public FileDownloadTask(Context context, String fileName, String url, Boolean editable, DownloadListener listener) {
        this.context = context;
        this.fileName = fileName;
        this.url = url;
        this.editable = editable;
        this.listener = listener;
    }

    public void start() {
        // getExternalFilesDir is app-specific storage and needs no storage permission.
        File file = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), fileName);
        RequestParams params = new RequestParams(url);
        params.setSaveFilePath(file.getAbsolutePath());
        x.http().get(params, new Callback.CommonCallback<File>() {
            @Override
            public void onSuccess(File result) {
                listener.onInitialized();
                // Boolean.TRUE.equals treats a null editable as false.
                if (Boolean.TRUE.equals(editable)) {
                    // Watching starts before open, so a save made by the viewer is not missed.
                    watch(result);
                }
                open(result);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                Toast.makeText(context, "文件下载失败", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancelled(CancelledException cex) {
            }

            @Override
            public void onFinished() {
            }
        });
    }

    private void watch(File file) {
        fileObserver = new FileObserver(file.getAbsolutePath(), FileObserver.CLOSE_WRITE) {
            @Override
            public void onEvent(int event, String path) {
                try {
                    // Runs on the FileObserver's own thread, not the main thread. Each
                    // close-after-write fires again, so several saves give several uploads.
                    listener.uploadFile(file.getAbsolutePath());
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        };
        fileObserver.startWatching();
    }

    private void open(File file) {
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        String extension = MimeTypeMap.getFileExtensionFromUrl(file.getName());
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, type != null ? type : "*/*");
        // Write permission is granted so an editing app can save back to the same file, which the
        // observer then sees.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        try {
            // With no matching app, startActivity throws ActivityNotFoundException, which becomes
            // a toast.
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, "没有可以打开该文件的应用", Toast.LENGTH_SHORT).show();
        }
    }
}
