/*
 * Implementations may throw any Exception when the source text cannot be parsed.
 */
package updater;

import cn.valsavel.utils.update.UpdateInfo;

/**
 * 把查询到的原始数据解析成 UpdateInfo
 */
public interface UpdateParser {
    UpdateInfo parse(String source) throws Exception;
}
