/*
 * Immutable value that holds a notification, its id and a foreground service type. All three
 * fields are final and set once by the constructor, and the getters return them as stored. equals
 * and hashCode combine all three values, comparing the notification with its own equals, so two
 * instances match only when their notifications do.
 */
package work.core;

import android.app.Notification;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * 封装前台通知信息的 POJO。
 */
public final class ForegroundInfo {
    public final int foregroundServiceType;
    public final int notificationId;
    public final Notification notification;

    /**
     * 实例化指定前台服务类型的新 ForegroundInfo。
     *
     * @param notificationId        通知标识符。
     * @param notification          要显示的通知。
     * @param foregroundServiceType 前台服务类型。
     */
    public ForegroundInfo(int notificationId, @NonNull Notification notification, int foregroundServiceType) {
        this.notificationId = notificationId;
        this.notification = notification;
        this.foregroundServiceType = foregroundServiceType;
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ForegroundInfo that = (ForegroundInfo) o;

        if (notificationId != that.notificationId) return false;
        if (foregroundServiceType != that.foregroundServiceType) return false;
        return notification.equals(that.notification);
    }

    @Override
    public int hashCode() {
        // Starts from the id and mixes in the type and then the notification with the 31
        // multiplier, matching the fields that equals compares.
        int result = notificationId;
        result = 31 * result + foregroundServiceType;
        result = 31 * result + notification.hashCode();
        return result;
    }

    @Override
    public String toString() {
        // Labels the fields with m-prefixed names that differ from the Java field names, so
        // searches on this output need those labels.
        return "ForegroundInfo{" + "mNotificationId=" + notificationId +
                ", mForegroundServiceType=" + foregroundServiceType +
                ", mNotification=" + notification +
                '}';
    }

    /**
     * Getter 类型的前台服务。
     *
     * @return 前台服务类型。
     */
    public int getForegroundServiceType() {
        return foregroundServiceType;
    }

    /**
     * Getter 通知。
     *
     * @return 有效的通知。
     */
    @NonNull
    public Notification getNotification() {
        return notification;
    }

    /**
     * Getter 通知标识 id。
     *
     * @return 通知标识 id。
     */
    public int getNotificationId() {
        return notificationId;
    }
}
