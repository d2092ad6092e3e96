/*
 * Serializable history entry whose fields are all public and set directly; param holds a
 * ChatParams, and translation nests a ChatHistoryTranslation holding sourceUserStr and
 * createTimeStr.
 */
package cn.valsavel.gjoamobile.functions.db.model;

import java.io.Serializable;

import chat.ChatParams;

public class ChatHistory implements Serializable {

    public String id;

    public String title;

    public String type;

    public String sourceUser;

    /**
     * Kept as a String here, unlike the long createTime of ChatMessage and MessageModel.
     */
    public String createTime;

    public String context;

    public String config;

    public ChatParams param;

    public boolean remind;

    public boolean meSend;

    public String searchHeader;

    public String searchUserName;

    public ChatHistoryTranslation translation;
}
