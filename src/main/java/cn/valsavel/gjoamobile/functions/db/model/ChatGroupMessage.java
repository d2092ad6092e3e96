/*
 * Serializable record tying a uid to a groupId, with isTop and isMute flags, an int unread count,
 * a message string and a long creation time.
 */
package cn.valsavel.gjoamobile.functions.db.model;

import java.io.Serializable;

public class ChatGroupMessage implements Serializable {

    public String uid;

    public String groupId;

    public boolean isTop;

    public boolean isMute;

    public int unreadCount;

    public String message;

    public long createTime;
}
