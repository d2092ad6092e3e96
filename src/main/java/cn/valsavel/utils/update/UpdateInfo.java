/*
 * Target of the update JSON parse. UpdateAgent reads hasUpdate, isSilent and isForce to choose the
 * flow, and url and md5 to download and verify.
 */
package cn.valsavel.utils.update;

/**
 * 解析后的更新信息
 */
public class UpdateInfo {
    public boolean hasUpdate;
    /** 不提示，直接下载安装 */
    public boolean isSilent;
    /** 强制更新：只能确定，对话框不能取消 */
    public boolean isForce;
    public boolean isIgnorable;
    public int versionCode;
    public String versionName;
    public String updateContent;
    public String url;
    /** 安装包的 MD5，也是下载文件的名字 */
    public String md5;
}
