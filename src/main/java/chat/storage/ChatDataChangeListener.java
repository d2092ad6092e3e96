/*
 * Listener that receives an int code describing a data change; ChatGroupDao.saveGroup passes 1.
 */
package chat.storage;

/**
 * 聊天数据变化监听
 */
public interface ChatDataChangeListener {
    void onDataChanged(int changeType);
}
