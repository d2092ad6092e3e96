package chat.storage;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.valsavel.gjoamobile.functions.db.model.ChatUserModel;

import com.google.gson.Gson;

/**
 * 群成员数据访问对象（表 chat_user，每行为一个成员的 JSON）
 */
public class ChatUserDao {
    public SQLiteDatabase database;
    public static ChatUserDao instance;

    public ChatUserDao(Context context) {
        database = ChatDatabaseHelper.getInstance(context).getWritableDatabase();
    }

    public synchronized static ChatUserDao getInstance(Context context) {
        if (null == instance) {
            instance = new ChatUserDao(context);
        }
        return instance;
    }

    /**
     * 读取群成员；没有时返回空对象
     */
    public ChatUserModel getUser(String groupId, String uid) {
        ChatUserModel user = null;
        Cursor cursor = database.query("chat_user", new String[]{"user"}, "group_id=? AND uid=?", new String[]{groupId, uid}, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                user = new Gson().fromJson(cursor.getString(0), ChatUserModel.class);
            }
        } finally {
            cursor.close();
        }
        return user != null ? user : new ChatUserModel();
    }

    /**
     * 成员显示名：依次取 createUserStr、userNick、fullName、username，都没有时为 ""
     */
    public String getUserName(ChatUserModel chatUser) {
        String userName = "";
        if (chatUser.translation != null && chatUser.translation.userIdStr != null && chatUser.translation.userIdStr.user != null) {
            if (chatUser.translation.userIdStr.user.translation != null && chatUser.translation.userIdStr.user.translation.createUserStr != null) {
                userName = chatUser.translation.userIdStr.user.translation.createUserStr;
            }
        }
        if (userName.length() == 0 && chatUser.userNick != null) {
            userName = chatUser.userNick;
        }
        if (chatUser.translation != null && chatUser.translation.userIdStr != null && chatUser.translation.userIdStr.user != null) {
            if (userName.length() == 0 && chatUser.translation.userIdStr.user.fullName != null) {
                userName = chatUser.translation.userIdStr.user.fullName;
            }
            if (userName.length() == 0 && chatUser.translation.userIdStr.user.username != null) {
                userName = chatUser.translation.userIdStr.user.username;
            }
        }
        return userName;
    }
}
