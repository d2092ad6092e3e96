/*
 * Single callback receiving the UpdateError that describes what failed.
 */
package updater;

import cn.valsavel.utils.update.UpdateError;

/**
 * 检查或下载失败（包括“已是最新版本”），在主线程调用
 */
public interface FailureListener {
    void onFailure(UpdateError error);
}
