/*
 * Stores chat messages in the SQLite table chat, scoped to the signed-in user through the
 * insert_user column, and reads them back as ChatMessage lists. saveMessage, saveMessages and
 * saveFileMessage all upsert. Each first updates the row matching (id, insert_user) and inserts
 * only when no row changed, so saving one message id again keeps a single row per user. Most
 * methods take the current user from AppHelper and either do nothing or return an empty result
 * when that user has no id. loadMessagesBefore pages backwards from an anchor message and keeps
 * the rows from that anchor onward in messageCache, which holds at most one group at a time.
 * saveMessage is the only method that notifies the listener, and only for new inserts.
 */
package chat.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.util.AppHelper;
import app.util.DateUtils;

import cn.valsavel.gjoamobile.functions.db.model.ChatHistory;
import cn.valsavel.gjoamobile.functions.db.model.ChatMessage;
import cn.valsavel.utils.util.model.UserBean;

import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * 聊天记录数据访问对象
 */

public class ChatMessageDao {
    /**
     * Writable handle taken once from ChatDatabaseHelper in the constructor and shared by every
     * query, update and delete in this class.
     */
    public SQLiteDatabase database;
    /**
     * Single listener slot: setOnChatDataChangeListener replaces any earlier listener, and
     * saveMessage is the only code here that calls it.
     */
    public ChatDataChangeListener dataChangeListener;

    /**
     * Keyed by group id; each value holds that group's rows from the last anchor onward, newest
     * first. loadMessagesBefore creates it lazily, and every put there follows either a clear or a
     * hit on the same key, so it never holds more than one group.
     */
    public HashMap<String, List<ChatMessage>> messageCache;
    public static ChatMessageDao instance;

    public ChatMessageDao(Context context) {
        ChatDatabaseHelper databaseHelper = ChatDatabaseHelper.getInstance(context);
        database = databaseHelper.getWritableDatabase();
    }

    /**
     * Creates the shared instance lazily under the class lock. The Context is used only on the
     * first call; contexts passed on later calls are ignored.
     */
    public synchronized static ChatMessageDao getInstance(Context context) {
        if (null == instance) {
            instance = new ChatMessageDao(context);
        }
        return instance;
    }

    /**
     * 将消息标记为已删除
     *
     * @param uid:       插入该消息的用户
     * @param messageid: 消息id
     * @param groupId:   组名称
     */
    public void markMessageDeleted(Context context, String uid, String messageid, String groupId) {
        // The row is matched on insert_user and id and only flagged, not removed. searchMessages
        // then leaves it out, while queryMessagesByGroup and loadMessagesBefore still return it
        // with isDelete set to 1.
        ContentValues cv = new ContentValues();
        cv.put("is_delete", 1);
        String[] args = {
                uid,
                messageid
        };
        database.update("chat", cv, "insert_user=? AND id=?", args);
    }

    /**
     * 保存消息
     *
     * @param id         消息ID
     * @param uid        发送人
     * @param message    消息内容
     * @param status     消息状态
     * @param type       消息类型
     * @param readStatus 消息读取状态
     * @param groupId    组名称
     * @param isDelete   是否删除
     * @param createTime 时间戳
     * @param notifyChange 新插入后是否通知数据变化监听器
     */
    public void saveMessage(String id, String uid, String message, int status, String type,
                            int readStatus, String groupId, int isDelete, long createTime, boolean notifyChange) {
        // Without a signed-in user id nothing is written, so no row is ever stored without an
        // insert_user.
        UserBean user = AppHelper.getCurrentUser();
        if (!isUserValid(user)) {
            return;
        }
        ContentValues cv = new ContentValues();
        cv.put("id", id);
        cv.put("uid", uid);
        cv.put("message", message);
        cv.put("status", status);
        cv.put("type", type);
        cv.put("read_status", readStatus);
        cv.put("group_id", groupId);
        cv.put("is_delete", isDelete);
        cv.put("create_time", createTime);

        String[] args = {id, user.userId};
        // Update first: a matching (id, insert_user) row is overwritten in place with all nine
        // columns, including is_delete, so saving again can set or clear the deleted flag.
        int r = database.update("chat", cv, "id=?  AND insert_user=?", args);
        if (r == 0) {
            // insert_user is added only for the insert; on update the where clause already fixes
            // it.
            cv.put("insert_user", user.userId);
            long rowId = database.insert("chat", null, cv);
            // Notifies only on a successful new insert with notifyChange set. Updates never notify.
            if (null != dataChangeListener && notifyChange && rowId != -1) {
                dataChangeListener.onDataChanged(1);
            }
        }
    }

    /**
     * 保存加载的消息历史记录
     *
     * @param messageList
     * @param groupId
     */
    public void saveMessages(List<String> messageList, String groupId) {
        UserBean user = AppHelper.getCurrentUser();
        if (!isUserValid(user)) {
            return;
        }
        //开启事务
        database.beginTransaction();
        // All items are written in one transaction. setTransactionSuccessful is reached only if
        // every item parses and saves; otherwise endTransaction in the finally block rolls back
        // the whole batch. For example, one malformed JSON string among 50 leaves the table
        // unchanged and the exception propagates.
        try {
            for (int i = 0; i < messageList.size(); i++) {
                String messageItem = messageList.get(i);
                ChatHistory item = new Gson().fromJson(messageItem, ChatHistory.class);
                ContentValues cv = new ContentValues();
                cv.put("id", item.id);
                cv.put("uid", item.sourceUser);
                // The raw JSON string is stored as the message, not a re-serialised ChatHistory.
                cv.put("message", messageItem);
                // History rows are stored with status 0 and read_status 1 whatever the parsed item
                // says.
                cv.put("status", 0);
                cv.put("type", item.type);
                cv.put("read_status", 1);
                cv.put("group_id", groupId);
                cv.put("create_time", DateUtils.parseIsoTime(item.createTime));
                String[] args = {item.id, user.userId};
                int r = database.update("chat", cv, "id=?  AND insert_user=?", args);
                if (r == 0) {
                    // is_delete is set only on insert, so updating an existing row keeps a deleted
                    // flag set earlier by markMessageDeleted.
                    cv.put("is_delete", 0);
                    cv.put("insert_user", user.userId);
                    database.insert("chat", null, cv);
                }
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * 保存文件类型的消息
     *
     * @param messageItem
     */
    public void saveFileMessage(Map<String, Object> messageItem) {
        // filePath, id, sourceUser and targetGroup must be present, because toString on the null
        // returned for a missing key throws. createTime must be a boxed Long, since the cast to
        // long unboxes it and any other Number type throws ClassCastException.
        String filePath = messageItem.get("filePath").toString();
        String id = messageItem.get("id").toString();
        String sourceUser = messageItem.get("sourceUser").toString();
        String targetGroup = messageItem.get("targetGroup").toString();
        String fileType = "file";
        if (messageItem.containsKey("fileType")) {
            fileType = messageItem.get("fileType").toString();
        }
        String duration = "";
        if (messageItem.containsKey("duration")) {
            duration = messageItem.get("duration").toString();
        }
        long createTime = (long) messageItem.get("createTime");
        UserBean user = AppHelper.getCurrentUser();
        if (!isUserValid(user)) {
            return;
        }
        // When the file no longer exists the method returns without writing anything.
        File fileMessage = new File(filePath);
        if (fileMessage.exists()) {
            String filename = fileMessage.getName();
            // Takes the text after the last dot: "voice.amr" gives "amr". A name with no dot gives
            // lastIndexOf -1, so the result is the whole name.
            String extension = filename.substring(filename.lastIndexOf(".") + 1);
            Map<String, Object> newMessageItem = new HashMap<>();
            newMessageItem.put("id", id);
            newMessageItem.put("type", fileType);
            newMessageItem.put("sourceUser", sourceUser);
            newMessageItem.put("createUser", sourceUser);
            newMessageItem.put("createTime", createTime);
            newMessageItem.put("targetGroup", targetGroup);
            Map<String, Object> context = new HashMap<>();
            context.put("name", filename);
            context.put("type", extension);
            context.put("tempLocalPath", filePath);
            context.put("size", String.valueOf(fileMessage.length()));
            context.put("duration", duration);
            Gson gson = new Gson();
            // context is serialised to a JSON string first and then embedded as a string value, so
            // the stored message holds JSON nested inside a string field.
            newMessageItem.put("context", gson.toJson(context));

            ContentValues cv = new ContentValues();
            cv.put("id", id);
            cv.put("uid", sourceUser);
            cv.put("message", gson.toJson(newMessageItem));
            // The row's type column is always "file" and its status is 3; the specific fileType
            // lives only inside the message JSON.
            cv.put("status", 3);
            cv.put("type", "file");
            cv.put("read_status", 1);
            cv.put("group_id", targetGroup);
            cv.put("is_delete", 0);
            cv.put("create_time", createTime);

            String[] args = {id, user.userId};
            int r = database.update("chat", cv, "id=?  AND insert_user=?", args);
            if (r == 0) {
                cv.put("insert_user", user.userId);
                database.insert("chat", null, cv);
            }
        }
    }

    /**
     * 按照时间降序查询指定组的最近 20 条数据
     *
     * @param ignored 未使用
     * @param groupId 组名称
     * @return
     */
    public List<ChatMessage> queryMessagesByGroup(String ignored, String groupId) {
        // Returns at most 20 of the current user's rows in the group, newest first. Rows flagged
        // is_delete are included.
        UserBean user = AppHelper.getCurrentUser();
        List<ChatMessage> messageList = new ArrayList<>();
        if (!isUserValid(user)) {
            return messageList;
        }
        String[] args = {groupId, user.userId};
        Cursor cursor = database.query("chat", null, "group_id=?  AND insert_user=?", args, null, null, "create_time DESC", String.valueOf(20));
        // getColumnIndex returns -1 for a missing column, so each field is set only when its
        // column exists and otherwise keeps ChatMessage's default.
        while (cursor.moveToNext()) {
            ChatMessage item = new ChatMessage();
            // 消息的id
            int idIndex = cursor.getColumnIndex("id");
            if (idIndex >= 0) {
                item.id = cursor.getString(idIndex);
            }
            // 消息发送者
            int uidIndex = cursor.getColumnIndex("uid");
            if (uidIndex >= 0) {
                item.uid = cursor.getString(uidIndex);
            }
            // 消息内容
            int messageIndex = cursor.getColumnIndex("message");
            if (messageIndex >= 0) {
                item.message = cursor.getString(messageIndex);
            }
            // 消息状态
            int statusIndex = cursor.getColumnIndex("status");
            if (statusIndex >= 0) {
                item.status = cursor.getInt(statusIndex);
            }
            // 消息类型
            int typeIndex = cursor.getColumnIndex("type");
            if (typeIndex >= 0) {
                item.type = cursor.getString(typeIndex);
            }
            // 读取状态
            int readStatusIndex = cursor.getColumnIndex("read_status");
            if (readStatusIndex >= 0) {
                item.readStatus = cursor.getInt(readStatusIndex);
            }
            // 群名称
            int groupIdIndex = cursor.getColumnIndex("group_id");
            if (groupIdIndex >= 0) {
                item.groupId = cursor.getString(groupIdIndex);
            }
            // 是否删除
            int isDeleteIndex = cursor.getColumnIndex("is_delete");
            if (isDeleteIndex >= 0) {
                item.isDelete = cursor.getInt(isDeleteIndex);
            }
            int createTimeIndex = cursor.getColumnIndex("create_time");
            if (createTimeIndex >= 0) {
                item.createTime = cursor.getLong(createTimeIndex);
            }
            messageList.add(item);
        }
        cursor.close();
        return messageList;
    }

    /**
     * 按照时间降序查询指定用户最近 200 条消息的id
     *
     * @param userId
     * @return
     */
    public TreeSet<String> queryMessageIds(String userId) {
        // Takes the user id from the caller rather than from AppHelper and does no validity check.
        // The 200 newest ids are read, but the TreeSet re-sorts them as strings and collapses
        // duplicates, so the result no longer follows create_time.
        TreeSet<String> set = new TreeSet<>();
        String[] columns = {"id"};
        String[] args = {userId};
        Cursor cursor = database.query("chat", columns, "insert_user = ?", args, null, null, "create_time DESC", String.valueOf(200));
        // When moveToFirst returns false there are no rows, and the set stays empty.
        if (null != cursor && cursor.moveToFirst()) {
            do {
                int idIndex = cursor.getColumnIndex("id");
                if (idIndex >= 0) {
                    String id = cursor.getString(idIndex);
                    set.add(id);
                }
            } while (cursor.moveToNext());
        }
        if (null != cursor) {
            cursor.close();
        }
        return set;
    }

    /**
     * 查询加载数据的方法，首先使用缓存获取历史记录，接着当缓存数据不足时继续从数据库中读取
     *
     * @param groupId
     * @param id
     * @return
     */
    public List<ChatMessage> loadMessagesBefore(String groupId, String id) {
        UserBean user = AppHelper.getCurrentUser();
        List<ChatMessage> messageList = new ArrayList<>();
        if (!isUserValid(user)) {
            return messageList;
        }
        if (null == messageCache) {
            messageCache = new HashMap<>();
        }
        boolean anchorFound = false;
        // Cache hit: walk the cached list, skip entries until the one whose id equals the anchor,
        // then take it and the entries after it, stopping at 20. With 40 cached rows and the
        // anchor at index 20, this yields exactly 20 and the database is not touched.
        if (messageCache.containsKey(groupId)) {
            List<ChatMessage> list = messageCache.get(groupId);
            Iterator<ChatMessage> it = list.iterator();
            while (it.hasNext()) {
                ChatMessage item = it.next();
                if (anchorFound) {
                    messageList.add(item);
                } else if (item.id.equals(id)) {
                    messageList.add(item);
                    anchorFound = true;
                }
                if (messageList.size() >= 20) {
                    break;
                }
            }
        } else {
            // A different group is requested, so the previously cached group is dropped.
            messageCache.clear();
        }

        // Runs when the cache yields too few items, for example when the anchor is 10 entries from
        // the end. All of the group's rows are then reread and scanned for the anchor, and the
        // page is built again from the rows read.
        if (messageList.size() < 20) {
            // Any partial page from the cache is discarded and rebuilt from the database, so the
            // result never mixes the two sources.
            messageList.clear();
            anchorFound = false;
            String[] args = {groupId, user.userId};
            List<ChatMessage> list = new ArrayList<>();
            // No limit: every row of the group is read, so that the whole tail behind the anchor
            // can be cached.
            Cursor cursor = database.query("chat", null,
                    "group_id=?  AND insert_user=?",
                    args, null, null, "create_time DESC", null);
            while (cursor.moveToNext()) {
                ChatMessage item = new ChatMessage();
                int idIndex = cursor.getColumnIndex("id");
                if (idIndex >= 0) {
                    item.id = cursor.getString(idIndex);
                }
                // Rows newer than the anchor get only their id read and are skipped; from the
                // anchor on, every row is filled in. is_delete is not filtered on this path.
                if (!anchorFound) {
                    if (!id.equals(item.id)) {
                        continue;
                    }
                    anchorFound = true;
                }
                int uidIndex = cursor.getColumnIndex("uid");
                if (uidIndex >= 0) {
                    item.uid = cursor.getString(uidIndex);
                }
                int messageIndex = cursor.getColumnIndex("message");
                if (messageIndex >= 0) {
                    item.message = cursor.getString(messageIndex);
                }

                int statusIndex = cursor.getColumnIndex("status");
                if (statusIndex >= 0) {
                    item.status = cursor.getInt(statusIndex);
                }
                int typeIndex = cursor.getColumnIndex("type");
                if (typeIndex >= 0) {
                    item.type = cursor.getString(typeIndex);
                }
                int readStatusIndex = cursor.getColumnIndex("read_status");
                if (readStatusIndex >= 0) {
                    item.readStatus = cursor.getInt(readStatusIndex);
                }
                int groupIdIndex = cursor.getColumnIndex("group_id");
                if (groupIdIndex >= 0) {
                    item.groupId = cursor.getString(groupIdIndex);
                }
                int isDeleteIndex = cursor.getColumnIndex("is_delete");
                if (isDeleteIndex >= 0) {
                    item.isDelete = cursor.getInt(isDeleteIndex);
                }
                int createTimeIndex = cursor.getColumnIndex("create_time");
                if (createTimeIndex >= 0) {
                    item.createTime = cursor.getLong(createTimeIndex);
                }
                // list receives the anchor and every older row for the cache, while the returned
                // page stops at 20. For 50 rows with the anchor at index 10, list gets 40 rows and
                // the page gets the first 20 of them.
                list.add(item);
                if (messageList.size() < 20) {
                    messageList.add(item);
                }
            }
            cursor.close();
            // If the anchor id never appears, the cache is cleared and all of this user's rows in
            // the group are deleted from the table. The returned list is then empty, since rows
            // are added only after the anchor is found.
            if (anchorFound) {
                messageCache.put(groupId, list);
            } else {
                messageCache.clear();
                deleteGroupMessages(user.userId, groupId);
            }
        }
        return messageList;
    }

    /**
     * 获取最近一条消息的id
     *
     * @return
     */
    public String getLastMessageId() {
        // Returns "" both for an invalid user and for a user with no rows; otherwise it returns
        // the id of the row with the largest create_time.
        UserBean user = AppHelper.getCurrentUser();
        String id = "";
        if (!isUserValid(user)) {
            return id;
        }
        String[] args = {user.userId};
        Cursor cursor = database.query("chat", null, "insert_user=?",
                args, null, null, "create_time DESC", String.valueOf(1));
        // The query limit is 1 and the loop breaks after the first row, so at most one row is
        // read.
        while (cursor.moveToNext()) {
            int idIndex = cursor.getColumnIndex("id");
            if (idIndex >= 0) {
                id = cursor.getString(idIndex);
            }
            break;
        }
        cursor.close();
        return id;
    }

    /**
     * 聊天记录搜索
     *
     * @param searchTxt 搜索内容
     * @return 搜索出的聊天消息
     */
    public List<ChatMessage> searchMessages(String searchTxt) {
        UserBean user = AppHelper.getCurrentUser();
        List<ChatMessage> messageList = new ArrayList<>();
        if (!isUserValid(user)) {
            return messageList;
        }
        // searchTxt is wrapped in % on both sides and bound as a parameter, but % or _ inside it
        // still act as LIKE wildcards. SQLite's LIKE ignores ASCII case by default, and the match
        // runs over the whole stored message text, which for history and file rows is JSON.
        String[] args = {
                user.userId,
                "%" + searchTxt + "%"};
        Cursor cursor = database.query("chat", null, "insert_user"
                        + " =? AND " + "message" + " like ?", args, null,
                null, "create_time DESC", String.valueOf(1000));
        while (cursor.moveToNext()) {
            ChatMessage item = new ChatMessage();
            int idIndex = cursor.getColumnIndex("id");
            if (idIndex >= 0) {
                item.id = cursor.getString(idIndex);
            }
            int uidIndex = cursor.getColumnIndex("uid");
            if (uidIndex >= 0) {
                item.uid = cursor.getString(uidIndex);
            }
            int messageIndex = cursor.getColumnIndex("message");
            if (messageIndex >= 0) {
                item.message = cursor.getString(messageIndex);
            }
            int statusIndex = cursor.getColumnIndex("status");
            if (statusIndex >= 0) {
                item.status = cursor.getInt(statusIndex);
            }
            int typeIndex = cursor.getColumnIndex("type");
            if (typeIndex >= 0) {
                item.type = cursor.getString(typeIndex);
            }
            int readStatusIndex = cursor.getColumnIndex("read_status");
            if (readStatusIndex >= 0) {
                item.readStatus = cursor.getInt(readStatusIndex);
            }
            int groupIdIndex = cursor.getColumnIndex("group_id");
            if (groupIdIndex >= 0) {
                item.groupId = cursor.getString(groupIdIndex);
            }
            int isDeleteIndex = cursor.getColumnIndex("is_delete");
            if (isDeleteIndex >= 0) {
                item.isDelete = cursor.getInt(isDeleteIndex);
            }
            int createTimeIndex = cursor.getColumnIndex("create_time");
            if (createTimeIndex >= 0) {
                item.createTime = cursor.getLong(createTimeIndex);
            }
            // The 1000-row limit is applied in SQL before deleted rows are dropped here. So fewer
            // than 1000 live matches can come back even when more exist.
            if (item.isDelete == 0) {
                messageList.add(item);
            }
        }
        cursor.close();
        return messageList;
    }

    /**
     * 删除指定用户在指定组中的聊天记录
     */
    public void deleteGroupMessages(String userId, String groupId) {
        String[] args = {userId, groupId};
        // Removes rows outright, unlike the is_delete flag set by markMessageDeleted;
        // loadMessagesBefore calls this when its anchor is missing.
        database.delete("chat", "insert_user=? AND group_id=?", args);
    }

    public final boolean isUserValid(UserBean user) {
        // A null user, a null id and an empty id all count as no user.
        return null != user && null != user.userId && user.userId.length() > 0;
    }

    public void setOnChatDataChangeListener(ChatDataChangeListener listener) {
        // Replaces any earlier listener. Passing null turns notifications off, since saveMessage
        // checks for null before calling it.
        dataChangeListener = listener;
    }
}
