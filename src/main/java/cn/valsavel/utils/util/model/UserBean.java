/*
 * Maps a user and their login session to the xUtils table pp_user, one field per column, with id
 * as the primary key. The other fields hold profile data, token data, account flags and the login
 * state. UpdateHelper reads access_token from the current user to build its Authorization header.
 */
package cn.valsavel.utils.util.model;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

@Table(name="pp_user")
public class UserBean {
    @Column(name = "id", isId = true)
    public int id;

    @Column(name = "user_id")
    public String userId;

    @Column(name = "username")
    public String username;

    @Column(name = "full_name")
    public String fullName;

    @Column(name = "email")
    public String email;

    @Column(name = "phone")
    public String   phone;

    @Column(name = "department_id")
    public String departmentId;

    @Column(name = "department_name")
    public String departmentName;

    @Column(name = "role_id")
    public String   roleId;

    @Column(name = "role_name")
    public String roleName;

    @Column(name = "project_id")
    public String   projectId;
    @Column(name = "auth")
    public String   auth;

    @Column(name = "access_token")
    public String access_token;

    @Column(name = "token_type")
    public String token_type;

    @Column(name = "refresh_token")
    public String refresh_token;

    @Column(name = "expires_in")
    public int expires_in;

    @Column(name = "scope")
    public String   scope;

    @Column(name = "enabled")
    public boolean enabled;

    @Column(name = "account_non_expired")
    public boolean accountNonExpired;

    @Column(name = "account_non_locked")
    public boolean accountNonLocked;

    @Column(name = "credentials_non_expired")
    public boolean credentialsNonExpired;

    @Column(name = "user_type")
    public String   userType;

    @Column(name = "last_login_time")
    public long     lastLoginTime;

    /**
     * The Java name differs from the column name (companyGroup), so database queries must use the
     * column name.
     */
    @Column(name = "companyGroup")
    public String group;

    @Column(name = "currentAuths")
    public String currentAuths;

    /**
     * Stored in the column named login, not isLogin.
     */
    @Column(name = "login")
    public boolean isLogin;

}
