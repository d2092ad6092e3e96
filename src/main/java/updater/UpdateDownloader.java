/*
 * Implementations write the package to the given file and report failure by throwing IOException.
 */
package updater;

import java.io.File;
import java.io.IOException;

/**
 * 把安装包下载到 file，在后台线程调用，进度(0-100)交给 listener.onProgress
 */
public interface UpdateDownloader {
    void download(String url, File file, DownloadListener listener) throws IOException;
}
