/*
 * Keeps one MQTT connection for the logged-in user, stores incoming chat messages locally, and
 * reports send results and connection status to the Flutter side. getInstance hands out a shared
 * object. startConnect runs createMQttClient on the thread pool, which builds the client, sets an
 * offline last-will payload, connects, loads stored message IDs, subscribes to the user's chat
 * topic and announces online. Arrivals pass through MessageCallback, which drops repeated IDs,
 * stores the message through insertMessage and acks it. Failed connects and lost connections go to
 * delayRetry, which calls reConnect after a pause.
 */
package app.message.popup;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import cn.valsavel.gjoamobile.application.MyApplication;
import cn.valsavel.gjoamobile.functions.db.model.ChatGroupMessage;
import cn.valsavel.gjoamobile.functions.db.model.ChatUserModel;
import cn.valsavel.gjoamobile.functions.db.model.GroupDetailTranslation;
import cn.valsavel.gjoamobile.functions.db.model.GroupDetailTranslationUserIdStr;
import cn.valsavel.gjoamobile.functions.db.model.GroupDetailTranslationUserIdStrExtend;
import cn.valsavel.gjoamobile.functions.db.model.MessageModel;
import cn.valsavel.gjoamobile.functions.message.model.VPMsgContent;
import cn.valsavel.gjoamobile.functions.message.model.VPMsgHomeListModel;
import cn.valsavel.gjoamobile.functions.message.model.VPTranslation;
import cn.valsavel.utils.util.model.UserBean;

import com.google.gson.Gson;

import app.config.ServerConfig;

import app.util.AppHelper;
import app.util.DeviceIdUtil;

import chat.storage.ChatGroupDao;
import chat.storage.ChatMessageDao;
import chat.storage.ChatUserDao;

import com.idlefish.flutterboost.FlutterBoost;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;

import org.eclipse.paho.client.mqttv3.MqttException;

/**
 * All state lives in public fields of this object. It is read and written from executor threads,
 * Timer threads and the MQTT callback thread. Only getInstance and the duplicate check in
 * messageArrived take a lock.
 */
public class MqttManager {
    /**
     * Set lazily by getInstance. The constructor is public, so other instances can be created
     * without it.
     */
    public static MqttManager instance;
    public Context context;
    public MqttClient mqttClient;
    public MqttConnectOptions connectOptions;
    /**
     * Holds IDs of messages already handled, used to drop repeats. Being a TreeSet, it is sorted
     * by string, so trimming in rememberMessageId drops the smallest ID rather than the earliest
     * one. loadSeenMessageIds may replace the whole set with the one the DAO returns.
     */
    public Set<String> seenMessageIds = new TreeSet<>();
    /**
     * Seconds since the epoch of the last online_ack or heartbeat_ack. While it is 0,
     * checkHeartbeat never treats the link as timed out.
     */
    public long lastHeartbeatAck = 0;
    /**
     * Seconds since the epoch when delayRetry last scheduled a retry.
     */
    public long lastRetryTime = 0;
    /**
     * Seconds since the epoch of the last event reportStatus actually posted, used for its
     * 5-second throttle.
     */
    public long lastStatusTime = 0;

    /**
     * The group the user is viewing. Acks for messages in this group carry status "1", and
     * insertMessage shows no popup for it.
     */
    public String currentGroupId;

    public void setCurrentGroupId(String currentGroupId) {
        this.currentGroupId = currentGroupId;
    }

    /**
     * Empty until getSessionId fills it with the device UUID. buildTopic uses it as the last
     * segment of every topic.
     */
    public String sessionId = "";
    /**
     * ID of the latest arrived message, sent as lastMsgId when announcing online. When it is null
     * or empty, the newest stored ID is used instead.
     */
    public String lastMessageId = "";

    /**
     * Set by startConnect and cleared in createMQttClient's finally block, so at most one connect
     * task waits in the pool.
     */
    public boolean connecting = false;

    /**
     * The status passed to the previous reportStatus call. A change from it lets the next event
     * bypass the throttle.
     */
    public boolean lastStatus = false;

    /**
     * Set to true by any successful system publish (online, offline or heartbeat) and to false at
     * the start of reConnect. While it is false, sendMessage does not publish chats and stores
     * them as failed.
     */
    public boolean online;

    // 用于执行连接、发送和入库任务的线程池
    public ExecutorService executor = Executors.newFixedThreadPool(10);

    /**
     * Installed on each new client in createMQttClient. Paho calls it on its own thread, so the
     * parsing and storage work is moved onto the executor.
     */
    public class MessageCallback implements MqttCallback {

        @Override
        public void connectionLost(Throwable cause) {
            System.out.println("MQ连接丢失:" + cause);
            //连接丢失，这里去重连
            delayRetry();
            reportStatus(false, "MQ连接丢失" + cause.getLocalizedMessage(), "", false);
        }

        @Override
        public void messageArrived(String topic, MqttMessage message) {
            // The payload is decoded with the platform default charset.
            String msg = new String(message.getPayload());
            System.out.println("消息到达,topic:" + topic + ",msg:" + msg);
            // This event is posted to Flutter only when the message passes the duplicate check.
            HashMap<String, String> event = new HashMap();
            event.put("action", "messageArrived");
            event.put("message", msg);

            executor.execute(() -> {
                logStep("messageArrived");
                UserBean currentUser = AppHelper.getCurrentUser();
                // The literal payload "close", or no logged-in user, skips parsing. The connected
                // status at the end is still reported.
                if (!"close".equals(msg) && null != currentUser && null != currentUser.userId && currentUser.userId.length() > 0) {
                    try {
                        Gson gson = new Gson();
                        //将消息转成实体
                        MessageModel chatMessage = gson.fromJson(msg, MessageModel.class);
                        // The last ID is updated before the type checks, so acks and duplicates
                        // move it too. A message without an id sets it to null, which
                        // sendOnlineStatus treats like empty.
                        MqttManager.getInstance(context).setLastMessageId(chatMessage.id);
                        if ("online_ack".equals(chatMessage.type)) {
                            // Both ack kinds refresh the timestamp checkHeartbeat measures
                            // against. offline_ack is parsed but changes nothing.
                            lastHeartbeatAck = System.currentTimeMillis() / 1000L;

                        } else if ("heartbeat_ack".equals(chatMessage.type)) {
                            lastHeartbeatAck = System.currentTimeMillis() / 1000L;
                        } else if ("offline_ack".equals(chatMessage.type)) {

                        } else synchronized (MqttManager.this) {
                            // Messages with a null ID, or an ID already in seenMessageIds, are
                            // neither stored nor acknowledged. The check and rememberMessageId run
                            // under one lock, so two threads with the same ID store and ack it once.
                            if (currentUser.userId.length() > 0 && null != chatMessage.id && null != seenMessageIds && !seenMessageIds.contains(chatMessage.id)) {

                                // Posted through the main-thread handler before the message is
                                // queued for storage. The message is then stored with status 0 and
                                // a source of 1 when createUser equals the current user, otherwise
                                // 2.
                                postStatusEvent(event);

                                //消息到达后入库：发送状态 0 成功，来源 1 自己、2 他人
                                saveMessageAsync(msg, 0, currentUser.userId.equals(chatMessage.createUser) ? 1 : 2, -1, true, false);

                                //反馈给服务端，收到消息，记录Id
                                if (!"ack".equals(chatMessage.type)) {
                                    // Only non-ack messages are remembered. A repeated ack ID
                                    // passes the check again, but insertMessage never stores acks
                                    // anyway.
                                    rememberMessageId(chatMessage.id);
                                    HashMap<String, String> ack = new HashMap();
                                    ack.put("type", "ack");
                                    ack.put("sourceUser", currentUser.userId);
                                    ack.put("context", chatMessage.id);
                                    ack.put("targetGroup", chatMessage.targetGroup);
                                    // For example, targetGroup "g1" with currentGroupId "g1" gives
                                    // "1". A null targetGroup or any other group gives an empty
                                    // string.
                                    ack.put("status", null != chatMessage.targetGroup && chatMessage.targetGroup.equals(currentGroupId) ? "1" : "");
                                    // The ack goes through sendMessageAsync, so it is also handed
                                    // to insertMessage, which skips type ack. It is published only
                                    // while online is true.
                                    sendMessageAsync("receive_chat_topic", gson.toJson(ack), context, 0, false, "");
                                }
                            } else {
                                // A message that reaches this branch because the set is null is
                                // dropped, not stored. The set is reloaded for the messages that
                                // follow.
                                if (null == seenMessageIds) {
                                    loadSeenMessageIds();
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Malformed JSON or any failure in this block is only logged. Status is
                        // still reported below.
                        System.out.println("messageArrived" + e.getLocalizedMessage());
                    }
                }

                // Runs for every arrival, including dropped ones. reportStatus throttles repeated
                // true values.
                reportStatus(true, "", "", false);
            });
        }

        @Override
        public void deliveryComplete(IMqttDeliveryToken token) {
            // Called when a publish completes, and treated as evidence that the connection is
            // alive.
            System.out.println("MQ连接成功:" + token);
            reportStatus(true, "", "", false);
        }
    }

    public MqttManager(Context context) {
        this.context = context;
    }

    /**
     * 获取单例实例
     */
    public synchronized static MqttManager getInstance(Context context) {
        // The stored Context is replaced on every call, so later DAO, broadcast and device-ID
        // calls use the most recent caller's Context.
        if (instance == null) {
            instance = new MqttManager(context);
        }
        instance.updateContext(context);
        return instance;
    }

    /**
     * Logs the method name with the current thread's name, to show which pool or timer thread ran
     * a step.
     */
    public final void logStep(String method) {
        Thread currentThread = Thread.currentThread();
        System.out.println("method=" + method + ",Current thread is " + currentThread.getName());
    }

    public final void updateContext(Context context) {
        this.context = context;
    }

    /**
     * Runs on the executor through startConnect. Any exception is logged. The finally block clears
     * connecting and calls delayRetry whenever no connected client exists, including when no user
     * is logged in, so retries keep being scheduled.
     */
    private void createMQttClient() {
        try {
            UserBean currentUser = AppHelper.getCurrentUser();
            // A new client is built only when there is none, or isConnected() returns false, and a user is
            // logged in.
            if ((null == mqttClient || !mqttClient.isConnected()) && null != currentUser && null != currentUser.userId) {
                logStep("createMQttClient");
                // The ID is a random int seeded with the current time, so each build uses a fresh
                // client ID.
                String clientId = "ClientId_" + new java.util.Random(System.currentTimeMillis()).nextInt();
                System.out.println("创建mqtt---CLIENT_ID_" + clientId);

                // 创建客户端和连接配置
                mqttClient = new MqttClient(ServerConfig.getInstance().tcpUrl, clientId, new org.eclipse.paho.client.mqttv3.persist.MemoryPersistence());
                // Options are rebuilt on every new client, so the will payload always carries the
                // current session and user.
                connectOptions = new MqttConnectOptions();

                // 配置连接参数
                connectOptions.setCleanSession(true);
                connectOptions.setUserName("admin");
                connectOptions.setPassword("YOUR_MQTT_PASSWORD".toCharArray());
                // Paho reads a timeout of 0 as no limit, so connect blocks this pool thread until
                // the attempt succeeds or fails.
                connectOptions.setConnectionTimeout(0);
                // Keep-alive of 30 seconds. checkHeartbeat separately uses a 40-second ack
                // timeout.
                connectOptions.setKeepAliveInterval(30);

                // 设置回调
                mqttClient.setCallback(new MessageCallback());
                //APP端异常断开连接时，服务器会发送一个消息给其他客户端，告知其他客户端这个用户异常下线；
                // 1. 设置遗嘱消息
                Map payload = buildOfflinePayload(currentUser);

                // 转换为 JSON 字符串
                String json = new Gson().toJson(payload);


                // The offline payload and its topic must be set on connectOptions before
                // connectOptions is passed to mqttClient.connect.
                connectOptions.setWill(buildTopic("receive_heartbeat_topic"), json.getBytes(), 2, true);


                // Blocking connect. A failure throws into the catch, and the finally block then
                // schedules a retry.
                mqttClient.connect(connectOptions);

                //订阅自己的聊天主题
                int[] qos = {1};
                // buildTopic returns an empty string while mqttClient is null, so the will topic
                // and this one must be built after the client exists. For user "u1" this gives
                // "my_chat_topic/u1/" followed by the session ID.
                String[] topics = {buildTopic("my_chat_topic")};
                // 已入库消息的 id 算作已收到，服务端重发时不再处理
                loadSeenMessageIds();
                // Subscribing after the IDs are loaded means redelivered messages meet an already
                // filled set.
                mqttClient.subscribe(topics, qos);

                // The announcement publishes asynchronously. online turns true only once that
                // publish succeeds.
                sendOnlineStatus();
            }
        } catch (Exception e) {
            System.out.println("createMQttClient" + e.getLocalizedMessage());
        } finally {
            // Logs the resulting client and whether it is connected, or that it is still null.
            System.out.println("连接结果是=" + mqttClient + ",是否连接呢=" + (null != mqttClient ? mqttClient.isConnected() : "mqtt为空"));
            connecting = false;
            if (null == mqttClient || !mqttClient.isConnected()) {
                delayRetry();
            }
        }
    }


    /**
     * Builds the body reused as the will message. context is a JSON string nested inside the outer
     * map, e.g. {"type":"offline","context":"{\"sessionId\":…,\"clientId\":…}"}, and clientId
     * carries the user ID.
     */
    public final Map buildOfflinePayload(UserBean currentUser) {
        HashMap<String, String> payload = new HashMap();
        payload.put("type", "offline");
        Map context = new HashMap<>();
        context.put("sessionId", getSessionId());
        context.put("clientId", currentUser.userId);

        // 转换为 JSON 字符串
        String json = new Gson().toJson(context);
        payload.put("context", json);
        return payload;
    }

    /**
     * The argument order differs from saveMessageAsync. A timestamp below 0 means the message's
     * own createTime is used. status 0 means sent and 1 means failed; currentUserIsSource 1 means
     * self and 2 means someone else.
     */
    private void insertMessage(boolean needUpdateGroup, String msg, boolean needReport, int status, long timestamp, int currentUserIsSource) {
        //发送的消息来了，就插入
        logStep("insertInfo");
        // Parses the raw JSON again and chooses one path by type: ack is skipped, refresh only
        // broadcasts, others update the group summary when asked, then delete marks a stored
        // message and every remaining type is saved. Any exception, such as a null type, is logged
        // and nothing is stored.
        UserBean currentUser = AppHelper.getCurrentUser();
        if (null != currentUser && null != currentUser.userId && currentUser.userId.length() > 0) {

            try {

                Gson g = new Gson();
                //将消息转成实体
                MessageModel chatMessage = g.fromJson(msg, MessageModel.class);

                if (chatMessage.type.equals("ack")) {
                    //反馈消息不要存库

                } else {
                    // refresh messages are never stored. A broadcast is sent only when their scope
                    // mentions groupList.
                    if (chatMessage.type.equals("refresh")) {
                        //更新消息
                        if (null != chatMessage.scope && chatMessage.scope.length() > 0 && chatMessage.scope.contains("groupList")) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("cn.valsavel.gjoamobile.chat.change");
                            context.sendBroadcast(broadcast);
                        }
                        return;

                    }

                    ChatMessageDao chatMessageDao = ChatMessageDao.getInstance(context);
                    if (needReport) {
                        // The send path passes needReport true. The arrival path passes false, so
                        // arrivals emit no chatResult event.
                        getInstance(context).reportChatResult(chatMessage.id, status);
                    }

                    if (needUpdateGroup) {
                        // The returned summary is dereferenced without a null check. A null result
                        // raises an exception and ends the whole call, so the message is not
                        // saved.
                        ChatGroupMessage chatGroupMessage = ChatGroupDao.getInstance(context).getGroupMessage(currentUser.userId, chatMessage.targetGroup);

                        // A message older than the group's last update leaves the summary
                        // untouched. saveMessage then also receives needUpdateGroup false.
                        if (chatGroupMessage.createTime > chatMessage.createTime) {
                            needUpdateGroup = false;
                        } else if (chatMessage.type.equals("top") || chatMessage.type.equals("cancelTop") || chatMessage.type.equals("mute") || chatMessage.type.equals("cancelMute")) {
                            //置顶，不打扰了

                            if (null != chatGroupMessage.groupId && chatGroupMessage.groupId.length() > 0) {
                                // Both flags start from the stored values and only the one the
                                // type names changes. For example, mute on a group with isTop true
                                // keeps top true and sets mute true.
                                boolean top = chatGroupMessage.isTop;
                                if (chatMessage.type.equals("top")) {
                                    top = true;
                                } else if (chatMessage.type.equals("cancelTop")) {
                                    top = false;
                                }

                                boolean mute = chatGroupMessage.isMute;
                                if (chatMessage.type.equals("mute")) {
                                    mute = true;
                                } else if (chatMessage.type.equals("cancelMute")) {
                                    mute = false;
                                }

                                //不更新未读数
                                ChatGroupDao.getInstance(context).saveGroup(chatGroupMessage.uid, chatGroupMessage.message, chatGroupMessage.groupId, chatGroupMessage.unreadCount, top, mute, timestamp >= 0 ? timestamp : chatMessage.createTime);
                            }


                        } else {
                            // A non-null groupId means the group is already stored locally.
                            // Otherwise the else branch broadcasts so the list reloads in full.
                            VPMsgHomeListModel vpMsgHomeListModel;

                            if (null != chatGroupMessage.groupId) {
                                // The stored summary is read with fastjson here and written back
                                // with Gson below.
                                vpMsgHomeListModel = com.alibaba.fastjson.JSON.parseObject(chatGroupMessage.message, VPMsgHomeListModel.class);
                                ChatUserModel userModel = ChatUserDao.getInstance(context).getUser(chatGroupMessage.groupId, chatMessage.sourceUser);

                                // The sender's head image is copied only when every link of the
                                // chain is non-null. Otherwise the previous image stays.
                                if (null != userModel.translation && null != userModel.translation.userIdStr && null != userModel.translation.userIdStr.extend && null != userModel.translation.userIdStr.extend.headImg) {
                                    vpMsgHomeListModel.localUserHeader = userModel.translation.userIdStr.extend.headImg;
                                }
                                vpMsgHomeListModel.lastMsgTime = chatMessage.createTime;

                                VPMsgContent vpMsgContent = vpMsgHomeListModel.lastMsg;
                                if (null == vpMsgContent) {
                                    vpMsgContent = new VPMsgContent();
                                    vpMsgHomeListModel.lastMsg = vpMsgContent;
                                }
                                vpMsgContent.context = chatMessage.context;
                                vpMsgContent.type = chatMessage.type;
                                vpMsgContent.title = chatMessage.title;
                                vpMsgContent.meSend = chatMessage.sourceUser.equals(currentUser.userId);
                                VPTranslation translation = vpMsgContent.translation;
                                if (null == translation) {
                                    translation = new VPTranslation();
                                    vpMsgContent.translation = translation;
                                }
                                String name = ChatUserDao.getInstance(context).getUserName(userModel);
                                if (null != name && name.length() > 0) {
                                    translation.sourceUserStr = name;
                                } else {
                                    translation.sourceUserStr = "";
                                }

                                //更新列表信息
                                String message = g.toJson(vpMsgHomeListModel);

                                // Only messages created by someone else raise the unread count,
                                // one per stored arrival.
                                if (!currentUser.userId.equals(chatMessage.createUser)) {
                                    chatGroupMessage.unreadCount += 1;
                                }
                                chatGroupMessage.uid = currentUser.userId;
                                chatGroupMessage.groupId = chatMessage.targetGroup;

                                //这里只是最后更新一下
                                ChatGroupDao.getInstance(context).saveGroup(chatGroupMessage.uid, message, chatGroupMessage.groupId, chatGroupMessage.unreadCount, chatGroupMessage.isTop, chatGroupMessage.isMute, timestamp >= 0 ? timestamp : chatMessage.createTime);


                                System.out.println("当前的groupId=" + currentGroupId);
                                // A popup appears only for someone else's message, outside the
                                // open group, in a group not muted.
                                if (!currentUser.userId.equals(chatMessage.createUser) && !Objects.equals(chatGroupMessage.groupId, currentGroupId) && !chatGroupMessage.isMute) {
                                    MessagePopup.getInstance().show(vpMsgHomeListModel, context);
                                }
                            } else {
                                //如果没有这个，全量更新，第一次加载到一个新的群组的情况
                                Intent broadcast = new Intent();
                                broadcast.setAction("cn.valsavel.gjoamobile.chat.change");
                                context.sendBroadcast(broadcast);
                            }


                        }
                    }

                    // For delete, context holds the ID of the stored message to mark as deleted.
                    if (chatMessage.type.equals("delete")) {
                        chatMessageDao.markMessageDeleted(context, currentUser.userId, chatMessage.context, chatMessage.targetGroup);
                    } else {

                        // A timestamp of 0 or more replaces createTime as the stored time.
                        if (timestamp >= 0) {
                            // Send paths pass the caller's timestamp, which is 0 for acks.
                            // Arrivals pass -1, so they are stored under createTime.
                            chatMessageDao.saveMessage(chatMessage.id, chatMessage.sourceUser, msg, status, chatMessage.type, currentUserIsSource, chatMessage.targetGroup, 0, timestamp, needUpdateGroup);
                        } else {
                            chatMessageDao.saveMessage(chatMessage.id, chatMessage.sourceUser, msg, status, chatMessage.type, currentUserIsSource, chatMessage.targetGroup, 0, chatMessage.createTime, needUpdateGroup);
                        }

                    }
                }
            } catch (Exception e) {
                System.out.println("insertInfo" + e.getLocalizedMessage());
            }
        }
    }

    /**
     * Announces online with the last seen message ID, which the server can use to resend what came
     * after it. It does nothing until mqttClient exists and a user is logged in.
     */
    public final void sendOnlineStatus() {
        UserBean currentUser = AppHelper.getCurrentUser();
        if (null != currentUser && null != currentUser.userId && null != mqttClient) {

            String lastMsgId = lastMessageId;

            // Falls back to the newest ID in the local message store when no message has arrived
            // in this process.
            if (null == lastMsgId || lastMsgId.length() <= 0) {
                lastMsgId = ChatMessageDao.getInstance(context).getLastMessageId();
            }

            Map map = new HashMap<>();
            map.put("type", "online");
            Gson g = new Gson();
            Map context = new HashMap<>();
            context.put("sessionId", getSessionId());
            context.put("lastMsgId", lastMsgId);
            String ctx = g.toJson(context);
            map.put("context", ctx);

            String strMsg = g.toJson(map);

            // Published on the executor. A successful publish sets online to true.
            publishAsync("receive_heartbeat_topic", strMsg);
        }
    }

    /**
     * Same shape as buildOfflinePayload without clientId, published on the heartbeat topic. A
     * successful publish also sets online to true.
     */
    public void sendOfflineStatus() {
        UserBean currentUser = AppHelper.getCurrentUser();
        if (null != currentUser && null != currentUser.userId && null != mqttClient) {
            Map map = new HashMap<>();
            map.put("type", "offline");
            Gson g = new Gson();
            Map context = new HashMap<>();
            context.put("sessionId", getSessionId());
            String ctx = g.toJson(context);
            map.put("context", ctx);
            String strMsg = g.toJson(map);

            publishAsync("receive_heartbeat_topic", strMsg);
        }
    }

    /**
     * Tells Flutter whether a sent chat succeeded: result is the stored status, 0 for sent and 1
     * for failed.
     */
    public void reportChatResult(String chatId, int status) {
        HashMap<String, Object> event = new HashMap<>();
        event.put("action", "chatResult");
        event.put("id", chatId);
        event.put("result", status);
        postStatusEvent(event);
    }

    /**
     * Posts to the main looper, so postFlutterEvent always runs on the main thread whatever thread
     * calls this.
     */
    public final void postStatusEvent(Map event) {
        new Handler(Looper.getMainLooper()).post(() -> {
            postFlutterEvent(event);
        });
    }

    /**
     * Posts a status event only when the status changed, more than 5 seconds have passed, or
     * forceReport is set. For example, true at 100 s posts, true at 103 s is dropped, false at 104
     * s posts. lastStatus is updated even when nothing is posted.
     */
    public final void reportStatus(boolean status, String error, String messageId, boolean forceReport) {

        HashMap<String, String> mapData = new HashMap<>();
        mapData.put("action", "mqttStatus");
        // "0" means connected and "1" means not connected.
        mapData.put("status", status ? "0" : "1");
        mapData.put("reason", error);
        mapData.put("messageId", messageId);

        if (ServerConfig.getInstance().isDebug()) {
            mapData.put("showError", "1");
        }

        if (status != lastStatus || ((System.currentTimeMillis() / 1000) - lastStatusTime) > 5 || forceReport) {
            lastStatusTime = System.currentTimeMillis() / 1000;
            postStatusEvent(mapData);
        }


        lastStatus = status;
    }

    /**
     * Runs sendSysMessage on the pool, so the caller never blocks on publishing.
     */
    public final void publishAsync(String topic, String topicRequest) {
        executor.execute(() -> {
            sendSysMessage(topic, topicRequest);
        });
    }

    public final void saveMessageAsync(String topicRequest, int status, int currentUserIsSource, long timestamp, boolean updateGroup, boolean needReport) {
        executor.execute(() -> {
            // insertMessage takes the same arguments in another order.
            insertMessage(updateGroup, topicRequest, needReport, status, timestamp, currentUserIsSource);
        });
    }

    /**
     * Entry point for chat sends. The publish, the storage and the Flutter report all happen on
     * the pool thread.
     */
    public void sendMessageAsync(String topic, String topicRequest, Context context, long timestamp, boolean needReport, String messageId) {
        executor.execute(() -> {
            sendMessage(topic, topicRequest, timestamp, needReport, messageId, context);
        });
    }

    /**
     * Called after a failed publish. It queues exactly one more attempt through tryErrorMessage.
     */
    public final void sendErrorMessageAsync(String topic, String topicRequest, Context context, long timestamp, boolean needReport, String messageId) {

        logStep("tryErrorMessage");
        executor.execute(() -> {
            tryErrorMessage(topic, topicRequest, timestamp, needReport, messageId);
        });
    }

    public void delayRetry() {

        // Allows one retry per window. After a retry at t=100 s, calls at 101–103 are ignored and
        // a call at 104 schedules another. Each retry runs 4 seconds later on a new Timer thread,
        // which ends once the retry has run.
        if ((System.currentTimeMillis() / 1000 - lastRetryTime) > 3) {
            // The time is set before scheduling, so a burst of losses within the window produces a
            // single reconnect.
            lastRetryTime = System.currentTimeMillis() / 1000;
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Cancelling first ends the Timer's thread after this single run.
                    timer.cancel();
                    try {
                        reConnect();
                    } catch (Exception e) {
                        reportStatus(false, "delayRetry failed" + e.getLocalizedMessage(), "", false);
                        System.out.println("reConnect post" + e.getLocalizedMessage());
                    }
                }
            }, 4 * 1000L);
        }
    }

    /**
     * Reports a failed status when no client exists yet. A client that exists but is disconnected
     * returns false without reporting.
     */
    public boolean isConnected() {

        boolean result = false;
        if (null != mqttClient) {
            result = mqttClient.isConnected();
        } else {
            reportStatus(false, "定时服务检测MQtt为空", "", false);
        }
        return result;
    }

    /**
     * Disconnects with no quiesce time but keeps the client object. isConnected then turns false,
     * so refresh or reConnect will build a new one.
     */
    public void stopMqtt() {
        if (null != mqttClient) {
            try {
                mqttClient.disconnect(0L);
            } catch (MqttException e) {
                System.out.println("stopMqtt" + e.getLocalizedMessage());
            }
        }
    }

    /**
     * For example, "receive_chat_topic" for user "u1" becomes "receive_chat_topic/u1/" followed by
     * the session ID. A name already containing "/", or a missing user or client, gives an empty
     * string.
     */
    public final String buildTopic(String topic) {
        UserBean currentUser = AppHelper.getCurrentUser();
        String topicStr = "";
        if (!topic.contains("/") && null != currentUser && null != currentUser.userId && null != mqttClient) {
            topicStr = topic + "/" + currentUser.userId + "/" + getSessionId();
        }
        System.out.println("使用的topic=" + topicStr);
        return topicStr;
    }

    private void sendMessage(String topic, String topicRequest, long timestamp, boolean needReport, String messageId, Context context) {
        logStep("sendMessage");
        // Chats publish only after an online, offline or heartbeat publish has succeeded since the
        // last reConnect.
        if (null != mqttClient && mqttClient.isConnected() && online) {
            try {
                // QoS 2 and not retained. The message is stored as sent with the current user as
                // source, and Flutter gets a forced success status.
                mqttClient.publish(buildTopic(topic), topicRequest.getBytes(), 2, false);
                saveMessageAsync(topicRequest, 0, 1, timestamp, false, needReport);
                reportStatus(true, "", messageId, true);
            } catch (MqttException e) {
                System.out.println("sendMessage error=" + e.getLocalizedMessage());
                // A publish error gets one more try on the pool instead of being stored as failed
                // right away.
                sendErrorMessageAsync(topic, topicRequest, context, timestamp, needReport, messageId);
            }
        } else {
            if (null != mqttClient && mqttClient.isConnected()) {
                reportStatus(false, "mqttClient 尚未发送online信息", messageId, true);
            } else if (null != mqttClient && !mqttClient.isConnected()) {
                reportStatus(false, "mqttClient 未连接", messageId, true);
            } else {
                reportStatus(false, "mqttClient 为空", messageId, true);
            }

            // An unsent chat is stored as failed (status 1). needReport is dropped, so no
            // chatResult event follows.
            saveMessageAsync(topicRequest, 1, 1, timestamp, false, false);
        }
    }

    /**
     * Used for online, offline and heartbeat messages. Success sets online, and failure is only
     * logged, leaving online as it was.
     */
    private void sendSysMessage(String topic, String topicRequest) {
        if (null != mqttClient && mqttClient.isConnected()) {
            try {
                mqttClient.publish(buildTopic(topic), topicRequest.getBytes(), 2, false);
                online = true;
            } catch (MqttException e) {
                System.out.println("sendSysMessage" + e.getLocalizedMessage());
            }
        }
    }

    /**
     * The single retry after a failed chat publish. It needs only a connected client, not online.
     * Either outcome is stored, and errors are not retried again.
     */
    private void tryErrorMessage(String topic, String topicRequest, long timestamp, boolean needReport, String messageId) {
        if (null != mqttClient && mqttClient.isConnected()) {
            try {
                mqttClient.publish(buildTopic(topic), topicRequest.getBytes(), 2, false);
                saveMessageAsync(topicRequest, 0, 1, timestamp, false, needReport);
                reportStatus(true, "", messageId, true);
            } catch (MqttException e) {
                System.out.println("tryErrorMessage error=" + e.getLocalizedMessage());
                saveMessageAsync(topicRequest, 1, 1, timestamp, false, needReport);
                reportStatus(false, "tryErrorMessage=" + e.getLocalizedMessage(), messageId, true);
            }
        } else {
            if (null != mqttClient && !mqttClient.isConnected()) {
                reportStatus(false, "mqttClient 未连接", messageId, true);
            } else {
                reportStatus(false, "mqttClient 为空", messageId, true);
            }

            saveMessageAsync(topicRequest, 1, 1, timestamp, false, false);
        }
    }


    /**
     * Reads the device UUID lazily and caches it, so the session ID stays the same for every later
     * topic and payload.
     */
    public final String getSessionId() {
        if (null == sessionId || sessionId.length() == 0) {
            sessionId = DeviceIdUtil.getDeviceUuid(context);
        }
        return sessionId;
    }

    public final boolean isNetworkAvailable() {
        // Without ACCESS_NETWORK_STATE the check is skipped and the network is assumed to be
        // available. With it, any error counts as unavailable.
        if (context.checkSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED) {


            try {
                // Only the presence of an active network is checked, not whether it actually
                // reaches the broker.
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = cm.getActiveNetworkInfo();
                return networkInfo != null;
            } catch (Throwable localThrowable) {
                return false;
            }

        } else {
            return true;
        }

    }

    /**
     * Loads from the store only when the set is empty, replacing it with the DAO's set of IDs for
     * the current user.
     */
    public void loadSeenMessageIds() {
        if (null == seenMessageIds) {
            seenMessageIds = new TreeSet<>();
        }

        if (seenMessageIds.isEmpty()) {
            UserBean currentUser = AppHelper.getCurrentUser();

            if (null != currentUser && null != currentUser.userId) {
                seenMessageIds = ChatMessageDao.getInstance(context).queryMessageIds(currentUser.userId);
            }
        }

    }

    /**
     * Keeps at most 500 IDs. Adding the 501st removes one entry, the smallest ID in string order.
     */
    public final void rememberMessageId(String messageId) {
        if (null == seenMessageIds) {
            seenMessageIds = new TreeSet<>();
        }

        seenMessageIds.add(messageId);
        if (seenMessageIds.size() > 500) {
            Iterator<String> it = seenMessageIds.iterator();
            if (it.hasNext()) {
                it.next();
                it.remove();
            }
        }
    }

    /**
     * For example, with the last ack at 1000 s and now 1041 s, it publishes offline and then
     * online one second later. lastHeartbeatAck is not reset here, so each later call repeats this
     * until a new ack arrives. Otherwise a heartbeat is sent only when status is true.
     */
    public void checkHeartbeat(boolean status) {
        if (lastHeartbeatAck > 0 && (System.currentTimeMillis() / 1000 - lastHeartbeatAck) > 40) {
            sendOfflineStatus();
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    timer.cancel();
                    sendOnlineStatus();
                }
            }, 1000L);
        } else if (status) {
            sendHeartbeat();
        }


    }

    /**
     * Heartbeat body with only the session ID. The server's heartbeat_ack refreshes
     * lastHeartbeatAck.
     */
    public void sendHeartbeat() {
        UserBean currentUser = AppHelper.getCurrentUser();
        if (null != currentUser && null != currentUser.userId && null != mqttClient) {
            Map map = new HashMap<>();
            map.put("type", "heartbeat");
            Gson g = new Gson();
            Map context = new HashMap<>();
            context.put("sessionId", getSessionId());
            String ctx = g.toJson(context);

            map.put("context", ctx);

            String strMsg = g.toJson(map);

            publishAsync("receive_heartbeat_topic", strMsg);
        }
    }

    /**
     * Does nothing without a logged-in user. A missing or disconnected client is rebuilt when a
     * network exists; otherwise a retry is scheduled. Exceptions are reported as a failed status.
     */
    public void reConnect() {
        try {
            logStep("reConnect");
            UserBean currentUser = AppHelper.getCurrentUser();
            if (null != currentUser && null != currentUser.userId) {
                online = false;
                // A client for which isConnected() is true is not rebuilt. It gets an offline/online cycle,
                // which sets online back to true once a publish succeeds.
                if (null != mqttClient && mqttClient.isConnected()) {
                    sendOfflineStatus();
                    Timer timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            timer.cancel();
                            sendOnlineStatus();
                        }
                    }, 1000L);
                } else {
                    // isNetworkAvailable returns true when the network-state permission is
                    // missing, so a connect is still attempted then.
                    if (isNetworkAvailable()) {
                        startConnect();
                    } else {
                        //没有网络提醒
                        reportStatus(false, "网络不可用","", false);
                        delayRetry();
                    }
                }
            }
        } catch (Exception e) {
            reportStatus(false, "reConnect failed","", false);
            System.out.println("reConnect" + e.getLocalizedMessage());
        }
    }


    /**
     * 页面启动时调用：已登录而客户端为空或已断开时重新连接
     */
    public void refresh(String from) {
        logStep("refresh" + from);
        // Depends on MyApplication's loggedIn flag, not only on AppHelper's current user.
        if (MyApplication.getApplicationInstance().loggedIn && (null == mqttClient || !mqttClient.isConnected())) {
            reConnect();
        }
    }

    /**
     * connecting blocks a second connect task from being queued until createMQttClient's finally
     * block clears it.
     */
    public void startConnect() {
        if (!connecting) {
            connecting = true;
            // 使用线程池执行连接任务
            executor.execute(this::createMQttClient);
        }
    }

    /**
     * Called from messageArrived for every parsed message, including acks.
     */
    public void setLastMessageId(String lastMessageId) {
        this.lastMessageId = lastMessageId;
    }

    /**
     * Every Flutter-bound map goes out under the event name "baseFlutterEvent". Its action key
     * tells the Flutter side which event it is.
     */
    public static void postFlutterEvent(Map map) {
        FlutterBoost.instance().sendEventToFlutter("baseFlutterEvent", map);
    }
}
