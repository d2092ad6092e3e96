/*
 * Serializable auth group entry with id, name, count and its scoped PublicAuthModel lists.
 */
package cn.valsavel.utils.util.model;

import java.io.Serializable;

public class UserPrivateAuth implements Serializable {

    public String groupId;
    public String groupName;
    public int count;
    public PublicAuthModel auths;

    /**
     * 企业选择框显示企业名称
     */
    @Override
    public String toString() {
        // Returns only the name, so a selection widget that displays items by toString shows the
        // group name.
        return groupName;
    }
}
