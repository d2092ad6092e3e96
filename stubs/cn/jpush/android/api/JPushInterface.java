// Stand-in for the JPush push service (a host; the registry's jiguang-sdk is its server-side API,
// not this client). No service is reached: the alias and badge number the app sets are kept for
// reading, and clearing a notification cancels it in the NotificationManager.
package cn.jpush.android.api;

import android.app.NotificationManager;
import android.content.Context;

public class JPushInterface {
    private static String alias;
    private static int badgeNumber;

    public static void setDebugMode(boolean debugMode) {
    }

    public static void init(Context context) {
    }

    public static void setAlias(Context context, int sequence, String alias) {
        JPushInterface.alias = alias;
    }

    public static void setBadgeNumber(Context context, int number) {
        badgeNumber = number;
    }

    public static void clearNotificationById(Context context, int notificationId) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancel(notificationId);
        }
    }

    /** The alias last set. */
    public static String getAlias() {
        return alias;
    }

    /** The badge number last set. */
    public static int getBadgeNumber() {
        return badgeNumber;
    }
}
