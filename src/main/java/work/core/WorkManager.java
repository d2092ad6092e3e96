package work.core;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Configuration;
import androidx.work.WorkRequest;

import java.util.Collections;
import java.util.List;

import work.impl.WorkManagerImpl;

/**
 * 在应用进程内调度后台任务的入口。
 */
public abstract class WorkManager {

    /**
     * 获取应用中的 WorkManager 实例。
     *
     * @param context {@link Context}
     * @return 应用程序的 {@link WorkManager}
     */
    @NonNull
    public static WorkManager getInstance(@NonNull Context context) {
        return WorkManagerImpl.getInstance(context);
    }

    /**
     * 使用指定的 {@link Configuration} 初始化 WorkManager。
     *
     * @param context       {@link Context}
     * @param configuration 应用程序的 {@link Configuration}
     */
    public static void initialize(@NonNull Context context, @NonNull Configuration configuration) {
        WorkManagerImpl.initialize(context, configuration);
    }

    /**
     * 将单个 {@link WorkRequest} 排入队列。
     *
     * @param request 要排队的 {@link WorkRequest}
     * @return 排队产生的 {@link Operation}
     */
    @NonNull
    public final Operation enqueue(@NonNull WorkRequest request) {
        return enqueueAll(Collections.singletonList(request));
    }

    /**
     * 将一个或多个 {@link WorkRequest} 排入队列。
     *
     * @param requests 要排队的 {@link WorkRequest}
     * @return 排队产生的 {@link Operation}
     */
    @NonNull
    public abstract Operation enqueueAll(@NonNull List<? extends WorkRequest> requests);

    @NonNull
    public abstract Operation getLastOperation();
}
