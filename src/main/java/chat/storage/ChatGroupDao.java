package chat.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.valsavel.gjoamobile.functions.db.model.ChatGroupMessage;

/**
 * 会话列表数据访问对象（表 chat_group，按登录用户 uid 区分）
 */
public class ChatGroupDao {
    public SQLiteDatabase database;
    public static ChatGroupDao instance;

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
        ChatGroupMessage groupMessage = new ChatGroupMessage();
        Cursor cursor = database.query("chat_group", null, "uid=? AND group_id=?", new String[]{uid, groupId}, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                groupMessage.uid = cursor.getString(cursor.getColumnIndex("uid"));
                groupMessage.groupId = cursor.getString(cursor.getColumnIndex("group_id"));
                groupMessage.message = cursor.getString(cursor.getColumnIndex("message"));
                groupMessage.unreadCount = cursor.getInt(cursor.getColumnIndex("unread_count"));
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
        database.insertWithOnConflict("chat_group", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * 清除会话的未读数
     */
    public void clearUnreadCount(String uid, String groupId) {
        ContentValues cv = new ContentValues();
        cv.put("unread_count", 0);
        database.update("chat_group", cv, "uid=? AND group_id=?", new String[]{uid, groupId});
    }
}
