/*
 * Adapter that forwards work to the androidx.work WorkManager and wraps each result in this
 * package's Operation type. getInstance lazily wraps the library's default instance. initialize
 * first configures the library and then replaces the wrapper. The library allows only one
 * initialize, and only before its default instance has been created. lastOperation is shared state
 * that each enqueueAll overwrites.
 */
package work.impl;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Configuration;
import androidx.work.WorkRequest;

import java.util.List;

import work.core.Operation;
import work.core.WorkManager;

/**
 * {@link WorkManager} 的实现：把任务交给 androidx.work 的 WorkManager 调度。
 */
public class WorkManagerImpl extends WorkManager {

    public static WorkManagerImpl instance;

    public final androidx.work.WorkManager workManager;

    /**
     * 最近一次排队产生的操作，尚未排队时为 null。
     */
    public Operation lastOperation;

    public WorkManagerImpl(androidx.work.WorkManager workManager) {
        this.workManager = workManager;
    }

    @NonNull
    public static synchronized WorkManagerImpl getInstance(@NonNull Context context) {
        if (instance == null) {
            // The library's getInstance sets up its default instance on first use if initialize
            // was never called.
            instance = new WorkManagerImpl(androidx.work.WorkManager.getInstance(context));
        }
        return instance;
    }

    public static synchronized void initialize(@NonNull Context context, @NonNull Configuration configuration) {
        androidx.work.WorkManager.initialize(context, configuration);
        // Replaces any wrapper created earlier, so later getInstance calls use the newly
        // configured manager.
        instance = new WorkManagerImpl(androidx.work.WorkManager.getInstance(context));
    }

    @NonNull
    @Override
    public Operation enqueueAll(@NonNull List<? extends WorkRequest> requests) {
        // All requests go in one enqueue call, and only the latest call's operation is remembered.
        lastOperation = new Operation(workManager.enqueue(requests));
        return lastOperation;
    }

    @NonNull
    @Override
    public Operation getLastOperation() {
        return lastOperation;
    }
}
