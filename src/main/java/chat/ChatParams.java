package chat;

import java.io.Serializable;

/**
 * 历史消息的 param 字段
 */
public class ChatParams implements Serializable {
}
