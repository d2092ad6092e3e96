/*
 * A checker reports either the raw response text through setInfo or an UpdateError through
 * setError.
 */
package updater;

import cn.valsavel.utils.update.UpdateError;

/**
 * 接收 UpdateChecker 的查询结果：原始数据或错误
 */
public interface UpdateCallback {
    void setInfo(String source);

    void setError(UpdateError error);
}
