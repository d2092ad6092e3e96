/*
 * Middle Serializable layer that holds only the user object one level deeper.
 */
package cn.valsavel.gjoamobile.functions.message.model;

import java.io.Serializable;

public class CompanyUserInfoUserInfo implements Serializable {
    public CompanyUserInfoUserInfoUser user;
}
