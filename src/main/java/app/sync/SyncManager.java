/*
 * Groups nine collaborators for a sync run in public final fields. The constructor sets each field
 * once, and the class has no behaviour of its own, so code that runs a sync reads what it needs
 * from these fields.
 */
package app.sync;

import android.content.Context;

import java.util.concurrent.Executor;

import scheduling.Scheduler;
import settings.SyncConfig;
import storage.Storage;
import store.Handler;
import store.Router;

/**
 * Holds what a sync run needs; SyncManagerFactory builds it.
 */
public class SyncManager {

    public final Context context;
    public final SyncConfig config;
    public final Router repository;
    public final ItemListener listener;
    public final Executor executor;
    public final Scheduler scheduler;
    /**
     * cache and database share the type Storage and differ only by their place in the constructor.
     */
    public final Storage cache;
    public final Storage database;
    public final Handler handler;

    /**
     * Swapping the cache and database arguments would still compile, so argument order is the only
     * thing that tells them apart.
     */
    public SyncManager(Context context, SyncConfig config, Router repository, ItemListener listener,
            Executor executor, Scheduler scheduler, Storage cache, Storage database, Handler handler) {
        this.context = context;
        this.config = config;
        this.repository = repository;
        this.listener = listener;
        this.executor = executor;
        this.scheduler = scheduler;
        this.cache = cache;
        this.database = database;
        this.handler = handler;
    }
}
