/*
 * One app version record: download url, numeric version, display version, remark, and a force flag
 * held as text.
 */
package cn.valsavel.utils.update;

/**
 * 服务器返回的版本信息（ResultBean.data）
 */
public class UpdateEntity {
    public String appId;
    public String url;
    public int version;
    public String remark;
    public String versionShow;
    public String forceUp;
}
