/*
 * Serializable user record nested as GroupDetailTranslationUserIdStr.user; every field is a
 * String, dates and times included, except translation, which nests a
 * GroupDetailTranslationUserIdStrUserTranslation.
 */
package cn.valsavel.gjoamobile.functions.db.model;

import java.io.Serializable;

public class GroupDetailTranslationUserIdStrUser implements Serializable {

    public String addr;

    public String createDate;

    public String createUser;

    public String email;

    public String fullName;

    public String idCard;

    public String lastLoginTime;

    public String phone;

    public String remark;

    public String sex;

    public String state;

    public GroupDetailTranslationUserIdStrUserTranslation translation;

    public String userId;

    public String username;

    public String validDate;

}
