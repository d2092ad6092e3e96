/*
 * Serializable message record in which createTime is a long while status, type, scope, targetGroup
 * and the rest are Strings.
 */
package cn.valsavel.gjoamobile.functions.db.model;

import java.io.Serializable;

public class MessageModel implements Serializable {
    public String id;

    public String title;

    public String type;

    public String status;

    public String sourceUser;

    public long createTime;

    public String createUser;

    public String targetGroup;

    public String scope;

    public String context;
}
