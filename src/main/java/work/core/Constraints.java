/*
 * Holds the conditions a background job needs before it runs, as plain mutable fields: network
 * type, device idle, battery, charging, storage, and content-URI triggers with their two delays.
 * build passes the Builder to the Builder constructor, which copies every field but applies the
 * triggers and both delays only on API 24 (N) and later. Below that level they keep their
 * defaults: an empty set and -1. Builder has one setter method, for the network type; its other
 * fields are public and set directly. equals and hashCode cover all eight fields, so delays that
 * differ make two otherwise equal instances unequal.
 */
package work.core;

import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.work.NetworkType;

/**
 * 作业约束。可以使用 Builder 指定需要的作业约束。
 */
public final class Constraints {
    /**
     * 提供默认约束的 Constraints 实例。所有 Constraint 都设置为默认值。
     */
    public static final Constraints DEFAULT_INSTANCE = new Builder().build();

    /**
     * 所需的网络类型。
     */
    public NetworkType requiredNetworkType = NetworkType.NOT_REQUIRED;
    /**
     * 指定设备是否必须处于空闲状态。
     */
    public boolean requiresDeviceIdle;
    /**
     * 指定设备的电池电量是否必须不低。
     */
    public boolean requiresBatteryNotLow;
    /**
     * 指定设备是否必须正在充电。
     */
    public boolean requiresCharging;
    /**
     * 指定设备的存储空间是否必须不低。
     */
    public boolean requiresStorageNotLow;
    /**
     * 检测到内容更新后的触发延迟，未指定时为 -1。
     */
    public long triggerContentUpdateDelay = -1;
    /**
     * 触发作业的内容变更的最长延迟，未指定时为 -1。
     */
    public long triggerMaxContentDelay = -1;
    /**
     * 与任何内容 URI 触发器有关的信息。
     */
    public ContentUriTriggers contentUriTriggers = new ContentUriTriggers();

    /**
     * Keeps the field initializers: no network requirement, no device conditions, both delays at
     * -1 and an empty trigger set.
     */
    public Constraints() {
    }

    /**
     * 实例化一个 Constraints 实例，该实例与为此 Builder 指定的约束匹配。
     *
     * @param builder 所配置约束。
     */
    public Constraints(Builder builder) {
        requiresBatteryNotLow = builder.requiresBatteryNotLow;
        requiresCharging = builder.requiresCharging;
        requiredNetworkType = builder.requiredNetworkType;
        requiresDeviceIdle = builder.requiresDeviceIdle;
        requiresStorageNotLow = builder.requiresStorageNotLow;
        // Below API 24 the triggers and delays keep their initial values whatever the builder
        // holds; for example, a builder delay of 500 still yields -1 on API 23.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            contentUriTriggers = builder.contentUriTriggers;
            triggerContentUpdateDelay = builder.triggerContentUpdateDelay;
            triggerMaxContentDelay = builder.triggerMaxContentDelay;
        }
    }

    /**
     * 复制构造函数（不复制两个触发延迟）。
     *
     * @param other 要复制的其他 Constraints。
     */
    public Constraints(Constraints other) {
        requiresBatteryNotLow = other.requiresBatteryNotLow;
        requiresCharging = other.requiresCharging;
        requiredNetworkType = other.requiredNetworkType;
        requiresDeviceIdle = other.requiresDeviceIdle;
        requiresStorageNotLow = other.requiresStorageNotLow;
        // Shares the other instance's ContentUriTriggers object rather than a new one, so a
        // trigger added through either instance shows in both.
        contentUriTriggers = other.contentUriTriggers;
    }

    /**
     * 返回与需要此 Constraints 的作业关联的所有内容 URI 触发器。
     *
     * @return 内容 URI 触发器的集合。如果没有任何触发器，则为空集合。
     */
    @NonNull
    public ContentUriTriggers getContentUriTriggers() {
        return contentUriTriggers;
    }

    /**
     * 返回此 Constraints 所需的 {@link NetworkType}。
     *
     * @return 所需的 NetworkType。
     */
    @NonNull
    public NetworkType getRequiredNetworkType() {
        return requiredNetworkType;
    }

    /**
     * 返回对内容更新检测到的触发延迟。
     *
     * @return 以毫秒为单位的时间。
     */
    public long getTriggerContentUpdateDelay() {
        return triggerContentUpdateDelay;
    }

    /**
     * 返回触发作业的内容变更的最长延迟，如果未指定，则为-1。
     *
     * @return 以毫秒为单位的时间。
     */
    public long getTriggerMaxContentDelay() {
        return triggerMaxContentDelay;
    }

    /**
     * 返回是否设置了内容 URI 触发器。
     *
     * @return 如果有一个或多个与作业相关的内容URI触发器，则为 True。
     */
    public boolean hasContentUriTriggers() {
        // True once at least one distinct trigger is stored; adding the same URI with the same
        // flag twice counts once, because Trigger defines equality on both values.
        return contentUriTriggers.size() > 0;
    }

    /**
     * 设备是否必须处于空闲状态。
     *
     * @return {@code true} 如果设备必须处于空闲状态。
     */
    public boolean requiresDeviceIdle() {
        return requiresDeviceIdle;
    }

    /**
     * 设备的可用电量是否必须不能过低。
     *
     * @return {@code true} 如果设备的电池电量必须不能过低。
     */
    public boolean requiresBatteryNotLow() {
        return requiresBatteryNotLow;
    }

    /**
     * 设备是否必须处于充电状态。
     *
     * @return {@code true} 如果设备必须处于充电状态。
     */
    public boolean requiresCharging() {
        return requiresCharging;
    }

    /**
     * 设备的可用存储空间是否必须不能过低。
     *
     * @return {@code true} 如果设备的存储空间必须不能过低。
     */
    public boolean requiresStorageNotLow() {
        return requiresStorageNotLow;
    }

    /**
     * 设置与作业关联的内容 URI 触发器。
     *
     * @param contentUriTriggers 内容 URI 触发器。
     */
    public void setContentUriTriggers(@NonNull ContentUriTriggers contentUriTriggers) {
        this.contentUriTriggers = contentUriTriggers;
    }

    /**
     * 指定执行作业时实现所需的 {@link NetworkType}。
     *
     * @param requiredNetworkType 所需的 NetworkType。
     */
    public void setRequiredNetworkType(@NonNull NetworkType requiredNetworkType) {
        this.requiredNetworkType = requiredNetworkType;
    }

    public void setRequiresDeviceIdle(boolean requiresDeviceIdle) {
        this.requiresDeviceIdle = requiresDeviceIdle;
    }

    public void setRequiresBatteryNotLow(boolean requiresBatteryNotLow) {
        this.requiresBatteryNotLow = requiresBatteryNotLow;
    }

    public void setRequiresCharging(boolean requiresCharging) {
        this.requiresCharging = requiresCharging;
    }

    public void setRequiresStorageNotLow(boolean requiresStorageNotLow) {
        this.requiresStorageNotLow = requiresStorageNotLow;
    }

    /**
     * 指定检测到对触发器更新的延迟。
     *
     * @param triggerContentUpdateDelay 以毫秒为单位的时间。
     */
    public void setTriggerContentUpdateDelay(long triggerContentUpdateDelay) {
        this.triggerContentUpdateDelay = triggerContentUpdateDelay;
    }

    /**
     * 指定触发作业的内容变更的最长延迟。
     *
     * @param triggerMaxContentDelay 以毫秒为单位的时间。
     */
    public void setTriggerMaxContentDelay(long triggerMaxContentDelay) {
        this.triggerMaxContentDelay = triggerMaxContentDelay;
    }

    /**
     * Compares every field, including both delays, and leaves the trigger comparison to the set
     * equality of ContentUriTriggers.
     */
    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Constraints that = (Constraints) o;
        if (requiresBatteryNotLow != that.requiresBatteryNotLow) return false;
        if (requiresCharging != that.requiresCharging) return false;
        if (requiresDeviceIdle != that.requiresDeviceIdle) return false;
        if (requiresStorageNotLow != that.requiresStorageNotLow) return false;
        if (triggerContentUpdateDelay != that.triggerContentUpdateDelay) return false;
        if (triggerMaxContentDelay != that.triggerMaxContentDelay) return false;
        // NetworkType is an enum, so an identity comparison is enough.
        if (requiredNetworkType != that.requiredNetworkType) return false;
        return contentUriTriggers.equals(that.contentUriTriggers);
    }

    @Override
    public int hashCode() {
        // A 31-multiplier hash over the same fields that equals compares, so equal instances get
        // equal hashes; requiredNetworkType has to be non-null here.
        int result = requiredNetworkType.hashCode();
        result = 31 * result + (requiresBatteryNotLow ? 1 : 0);
        result = 31 * result + (requiresCharging ? 1 : 0);
        result = 31 * result + (requiresDeviceIdle ? 1 : 0);
        result = 31 * result + (requiresStorageNotLow ? 1 : 0);
        // Folds the 64-bit delay into 32 bits by XOR-ing its high and low halves. For -1 that
        // gives 0xFFFFFFFFFFFFFFFF ^ 0x00000000FFFFFFFF = 0xFFFFFFFF00000000, which casts to 0.
        result = 31 * result + (int) (triggerContentUpdateDelay ^ (triggerContentUpdateDelay >>> 32));
        result = 31 * result + (int) (triggerMaxContentDelay ^ (triggerMaxContentDelay >>> 32));
        result = 31 * result + contentUriTriggers.hashCode();
        return result;
    }

    /**
     * Constraints 的生成器。
     */
    public static final class Builder {
        /**
         * These defaults match the Constraints field defaults, so build() with nothing changed
         * equals new Constraints() on any API level.
         */
        public boolean requiresBatteryNotLow = false;
        public boolean requiresCharging = false;
        public NetworkType requiredNetworkType = NetworkType.NOT_REQUIRED;
        public boolean requiresDeviceIdle = false;
        public boolean requiresStorageNotLow = false;
        /**
         * -1 marks a delay that was not set; there are no setter methods for these fields, so
         * callers assign them directly.
         */
        public long triggerContentUpdateDelay = -1;
        public long triggerMaxContentDelay = -1;
        /**
         * Each builder owns a new empty trigger set, which build hands over by reference on API 24
         * and later.
         */
        public ContentUriTriggers contentUriTriggers = new ContentUriTriggers();

        /**
         * 创建约束。
         */
        @NonNull
        public Constraints build() {
            // Each call makes a new Constraints, but on API 24 and later every instance built from
            // this builder shares its one trigger set.
            return new Constraints(this);
        }

        /**
         * 指定执行作业时实现所需的 {@link NetworkType}。
         *
         * @param requiredNetworkType 所需的 NetworkType。
         */
        @NonNull
        public Builder setRequiredNetworkType(@NonNull NetworkType requiredNetworkType) {
            // Returns this, so calls can be chained before build.
            this.requiredNetworkType = requiredNetworkType;
            return this;
        }
    }
}
