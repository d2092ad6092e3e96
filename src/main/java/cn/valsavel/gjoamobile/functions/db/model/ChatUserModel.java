/*
 * Serializable record of a uid in a group, with top and mute flags, groupName, groupNick and
 * userNick strings, and a nested GroupDetailTranslation.
 */
package cn.valsavel.gjoamobile.functions.db.model;

import java.io.Serializable;

public class ChatUserModel implements Serializable {

    public String id;

    public String uid;

    public String groupName;

    public String groupNick;

    public boolean top;

    public boolean mute;

    public String userNick;

    public GroupDetailTranslation translation;

}
