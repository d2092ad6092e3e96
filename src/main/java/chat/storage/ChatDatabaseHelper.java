/*
 * Opens chat.db at schema version 1 and creates its three tables the first time the database is
 * created. getInstance keeps one helper per process, built on the application context, and the
 * DAOs take their shared writable database from it.
 */
package chat.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 聊天数据库：消息表 chat、会话表 chat_group、群成员表 chat_user，每行都属于插入它的登录用户
 */
public class ChatDatabaseHelper extends SQLiteOpenHelper {
    public static ChatDatabaseHelper instance;

    public ChatDatabaseHelper(Context context) {
        super(context, "chat.db", null, 1);
    }

    public synchronized static ChatDatabaseHelper getInstance(Context context) {
        if (null == instance) {
            instance = new ChatDatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The chat table has no primary key, so nothing stops the same message id from being
        // stored twice.
        db.execSQL("CREATE TABLE chat (id TEXT, uid TEXT, message TEXT, status INTEGER, type TEXT, read_status INTEGER,"
                + " group_id TEXT, is_delete INTEGER DEFAULT 0, create_time INTEGER, insert_user TEXT)");
        // The index columns follow the usual lookup order: the user, then one conversation, then
        // time.
        db.execSQL("CREATE INDEX chat_group_time ON chat (insert_user, group_id, create_time)");
        // message 为会话列表项（VPMsgHomeListModel）的 JSON
        db.execSQL("CREATE TABLE chat_group (uid TEXT, group_id TEXT, message TEXT, unread_count INTEGER DEFAULT 0,"
                + " is_top INTEGER DEFAULT 0, is_mute INTEGER DEFAULT 0, create_time INTEGER DEFAULT 0, PRIMARY KEY (uid, group_id))");
        // user 为群成员（ChatUserModel）的 JSON
        db.execSQL("CREATE TABLE chat_user (group_id TEXT, uid TEXT, user TEXT, PRIMARY KEY (group_id, uid))");
    }

    /**
     * Empty, so raising the version number would leave existing tables as they are.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
