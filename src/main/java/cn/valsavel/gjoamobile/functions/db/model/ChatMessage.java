/*
 * Serializable message record keyed by id within a groupId, with a long createTime and int fields
 * status, readStatus and isDelete.
 */
package cn.valsavel.gjoamobile.functions.db.model;

import java.io.Serializable;

public class ChatMessage implements Serializable {

    public String id;

    public String groupId;

    public String uid;

    public long createTime;

    public String message;

    public String type;

    public int status;

    public int readStatus;

    public int isDelete;
}
