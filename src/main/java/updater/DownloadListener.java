/*
 * Three callbacks: start, integer percentage, and finish of the package download.
 */
package updater;

/**
 * 安装包下载进度，在主线程调用
 */
public interface DownloadListener {
    void onStart();

    void onProgress(int progress);

    void onFinish();
}
