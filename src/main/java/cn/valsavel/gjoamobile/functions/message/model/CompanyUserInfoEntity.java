/*
 * Outermost Serializable wrapper, whose one public field holds the nested user-info object.
 */
package cn.valsavel.gjoamobile.functions.message.model;

import java.io.Serializable;

public class CompanyUserInfoEntity implements Serializable {
    public CompanyUserInfoUserInfo userInfo;
}
