/*
 * Serializable list-row model that combines a group's identity fields, its last VPMsgContent,
 * counters and flags, and locally built display data.
 */
package cn.valsavel.gjoamobile.functions.message.model;

import android.text.SpannableStringBuilder;

import cn.valsavel.gjoamobile.functions.db.model.ChatMessage;

import java.io.Serializable;
import java.util.List;

public class VPMsgHomeListModel implements Serializable {
    public String groupNickName;
    public String groupName;
    public String groupId;
    public String headImg;
    /**
     * Held as a String, so any numeric comparison or sum needs parsing first.
     */
    public String msgNum;
    public VPMsgContent lastMsg;
    public VPMsgHomeTranslation translation;
    public String groupDetailId;
    public String userNickName;
    /**
     * The time is kept both as a string and as a long in separate fields, and nothing here keeps
     * the two in step.
     */
    public String lastMsgTimeStr;
    public long lastMsgTime;
    public boolean top;
    public boolean mute;
    public String groupType;
    public String localUserHeader;
    public SpannableStringBuilder localContext;
    /**
     * Stays null until assigned, so callers must tell an unset list from an empty one.
     */
    public List<ChatMessage> searchResult;
}
