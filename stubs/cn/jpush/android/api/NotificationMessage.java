// Stand-in for the JPush push service's notification (a host, not served by any registry): the
// notification's id and its extras as a JSON string.
package cn.jpush.android.api;

public class NotificationMessage {
    public int notificationId;
    public String notificationExtras;
}
