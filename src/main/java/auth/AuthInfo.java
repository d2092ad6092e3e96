/*
 * Serializable holder whose privateAuths list stays null until it is assigned.
 */
package auth;

import cn.valsavel.utils.util.model.UserPrivateAuth;

import java.io.Serializable;
import java.util.List;

/**
 * 登录返回的 auth：用户所属的各个组织及其权限
 */
public class AuthInfo implements Serializable {

    public List<UserPrivateAuth> privateAuths;

}
