/*
 * Reads and writes chat_group, one row per (uid, group_id), on the writable database shared
 * through ChatDatabaseHelper. Each row holds a VPMsgHomeListModel as fastjson JSON in message,
 * with unread count, top, mute and time in their own columns. toHomeListModel rebuilds the model
 * from the JSON and then overwrites groupId, msgNum, top and mute from the columns, so the columns
 * win over the JSON. saveGroup and saveGroups both replace whole rows by primary key, and only
 * saveGroup notifies the single registered listener.
 */
package chat.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.valsavel.gjoamobile.functions.db.model.ChatGroupMessage;
import cn.valsavel.gjoamobile.functions.message.model.VPMsgHomeListModel;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SimplePropertyPreFilter;

import java.util.ArrayList;
import java.util.List;

/**
 * 会话列表数据访问对象（表 chat_group，按登录用户 uid 区分）
 */
public class ChatGroupDao {
    public SQLiteDatabase database;
    public static ChatGroupDao instance;
    /**
     * At most one listener is held, and it is called only from saveGroup.
     */
    public ChatDataChangeListener dataChangeListener;

    /**
     * Every DAO instance uses the one database held by the ChatDatabaseHelper singleton.
     */
    public ChatGroupDao(Context context) {
        database = ChatDatabaseHelper.getInstance(context).getWritableDatabase();
    }

    public synchronized static ChatGroupDao getInstance(Context context) {
        if (null == instance) {
            instance = new ChatGroupDao(context);
        }
        return instance;
    }

    /**
     * 读取会话；没有该会话时返回空对象（groupId 为 null）
     */
    public ChatGroupMessage getGroupMessage(String uid, String groupId) {
        // Returned unfilled when no row matches, so callers test groupId for null.
        ChatGroupMessage groupMessage = new ChatGroupMessage();
        Cursor cursor = database.query("chat_group", null, "uid=? AND group_id=?", new String[]{uid, groupId}, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                groupMessage.uid = cursor.getString(cursor.getColumnIndex("uid"));
                groupMessage.groupId = cursor.getString(cursor.getColumnIndex("group_id"));
                groupMessage.message = cursor.getString(cursor.getColumnIndex("message"));
                groupMessage.unreadCount = cursor.getInt(cursor.getColumnIndex("unread_count"));
                // Booleans are stored as 1 or 0; any other stored value reads as false.
                groupMessage.isTop = cursor.getInt(cursor.getColumnIndex("is_top")) == 1;
                groupMessage.isMute = cursor.getInt(cursor.getColumnIndex("is_mute")) == 1;
                groupMessage.createTime = cursor.getLong(cursor.getColumnIndex("create_time"));
            }
        } finally {
            cursor.close();
        }
        return groupMessage;
    }

    /**
     * 保存会话（有则更新，无则插入）
     */
    public void saveGroup(String uid, String message, String groupId, int unreadCount, boolean top, boolean mute, long createTime) {
        ContentValues cv = new ContentValues();
        cv.put("uid", uid);
        cv.put("group_id", groupId);
        cv.put("message", message);
        cv.put("unread_count", unreadCount);
        cv.put("is_top", top ? 1 : 0);
        cv.put("is_mute", mute ? 1 : 0);
        cv.put("create_time", createTime);
        // REPLACE deletes the old row and inserts this one, so every column is overwritten;
        // passing 0 for unreadCount resets the stored count.
        database.insertWithOnConflict("chat_group", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
        // 收到的消息改变了会话，通知会话列表
        if (null != dataChangeListener) {
            dataChangeListener.onDataChanged(1);
        }
    }

    /**
     * 保存服务端的会话列表；只在本地使用的 localContext、searchResult 不存
     */
    public void saveGroups(List<VPMsgHomeListModel> groups, String uid) {
        SimplePropertyPreFilter localFields = new SimplePropertyPreFilter();
        localFields.getExcludes().add("localContext");
        localFields.getExcludes().add("searchResult");
        // All rows commit together: if any row throws, setTransactionSuccessful is skipped and
        // endTransaction rolls back the whole batch.
        database.beginTransaction();
        try {
            for (VPMsgHomeListModel group : groups) {
                ContentValues cv = new ContentValues();
                cv.put("uid", uid);
                cv.put("group_id", group.groupId);
                cv.put("message", JSON.toJSONString(group, localFields));
                // msgNum is text: "3" stores 3 and null stores 0, while a non-numeric string
                // throws and aborts the batch.
                cv.put("unread_count", null != group.msgNum ? Integer.parseInt(group.msgNum) : 0);
                cv.put("is_top", group.top ? 1 : 0);
                cv.put("is_mute", group.mute ? 1 : 0);
                // lastMsgTime becomes create_time, which getGroupList sorts on.
                cv.put("create_time", group.lastMsgTime);
                database.insertWithOnConflict("chat_group", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * 本地会话列表，最近的在前；未读数、置顶、免打扰取自会话表
     */
    public List<VPMsgHomeListModel> getGroupList(String uid) {
        List<VPMsgHomeListModel> groups = new ArrayList<>();
        // Newest first by create_time; rows with equal times come back in no set order.
        Cursor cursor = database.query("chat_group", null, "uid=?", new String[]{uid}, null, null, "create_time DESC");
        try {
            while (cursor.moveToNext()) {
                groups.add(toHomeListModel(cursor));
            }
        } finally {
            cursor.close();
        }
        return groups;
    }

    /**
     * 一个会话的列表项；没有该会话时返回空对象（groupId 为 null）
     */
    public VPMsgHomeListModel getHomeListModel(String uid, String groupId) {
        // Stays an empty model with a null groupId when the conversation is missing.
        VPMsgHomeListModel model = new VPMsgHomeListModel();
        Cursor cursor = database.query("chat_group", null, "uid=? AND group_id=?", new String[]{uid, groupId}, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                model = toHomeListModel(cursor);
            }
        } finally {
            cursor.close();
        }
        return model;
    }

    public final VPMsgHomeListModel toHomeListModel(Cursor cursor) {
        // The message JSON supplies every field that the column values do not overwrite below.
        VPMsgHomeListModel model = JSON.parseObject(cursor.getString(cursor.getColumnIndex("message")), VPMsgHomeListModel.class);
        model.groupId = cursor.getString(cursor.getColumnIndex("group_id"));
        // The count is rebuilt as text, so a count of 0 gives "0" and never null.
        model.msgNum = String.valueOf(cursor.getInt(cursor.getColumnIndex("unread_count")));
        model.top = cursor.getInt(cursor.getColumnIndex("is_top")) == 1;
        model.mute = cursor.getInt(cursor.getColumnIndex("is_mute")) == 1;
        return model;
    }

    public void setOnChatDataChangeListener(ChatDataChangeListener listener) {
        // 只保留一个监听者，新的替换旧的
        dataChangeListener = listener;
    }

    /**
     * 清除会话的未读数
     */
    public void clearUnreadCount(String uid, String groupId) {
        ContentValues cv = new ContentValues();
        cv.put("unread_count", 0);
        // Only updates an existing row; when the conversation is missing nothing is created, and
        // the listener is not notified.
        database.update("chat_group", cv, "uid=? AND group_id=?", new String[]{uid, groupId});
    }
}
