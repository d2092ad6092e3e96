/*
 * Flat Serializable record of one user, reached through two wrapper layers. No field is
 * initialised, so unset strings stay null and the booleans stay false.
 */
package cn.valsavel.gjoamobile.functions.message.model;

import java.io.Serializable;
import java.util.List;

public class CompanyUserInfoUserInfoUser implements Serializable {

    public boolean needCurrent;

    public String objectId;

    public String userId;

    public String password;

    public String username;

    public String sex;

    public String fullName;

    public String idCard;

    public String phone;

    public String email;

    public String addr;

    public boolean admin;

    public String state;

    public String remark;

    public String createDate;

    public String validDate;

    public String hidden;

    public String translation;

    public String lastLoginTime;

    public String createUser;


    /**
     * The element type is Object, so each entry needs a check or cast before use.
     */
    public List<Object> objectIds;

}
