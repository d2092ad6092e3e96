package app.sync;

import android.content.Context;

import b5.b_2;

import store.Handler;
import store.Router;

import scheduling.Scheduler;

import storage.Storage;

import java.util.concurrent.Executor;

import vd.a_2;

import settings.SyncConfig;

/**
 * Holds one provider per SyncManager dependency. Every get() call builds a new SyncManager,
 * reading each provider again.
 */
public final class SyncManagerFactory implements b_2<SyncManager> {
  public final a_2<Context> contextProvider;

  public final a_2<SyncConfig> configProvider;

  public final a_2<Router> repositoryProvider;

  public final a_2<ItemListener> listenerProvider;

  public final a_2<Executor> executorProvider;

  /**
   * Despite its name, storeProvider holds the Scheduler. It is passed as the store argument.
   */
  public final a_2<Scheduler> storeProvider;

  /**
   * cacheProvider and databaseProvider have the same Storage type. Only their position in the
   * argument lists tells them apart, so swapping them still compiles.
   */
  public final a_2<Storage> cacheProvider;

  public final a_2<Storage> databaseProvider;

  public final a_2<Handler> handlerProvider;

  public SyncManagerFactory(
      a_2<Context> contextProvider,
      a_2<SyncConfig> configProvider,
      a_2<Router> repositoryProvider,
      a_2<ItemListener> listenerProvider,
      a_2<Executor> executorProvider,
      a_2<Scheduler> storeProvider,
      a_2<Storage> cacheProvider,
      a_2<Storage> databaseProvider,
      a_2<Handler> handlerProvider) {
    this.contextProvider = contextProvider;
    this.configProvider = configProvider;
    this.repositoryProvider = repositoryProvider;
    this.listenerProvider = listenerProvider;
    this.executorProvider = executorProvider;
    this.storeProvider = storeProvider;
    this.cacheProvider = cacheProvider;
    this.databaseProvider = databaseProvider;
    this.handlerProvider = handlerProvider;
  }

  @Override
  public SyncManager get() {
    // Providers are read in constructor parameter order, so the argument order here must match
    // SyncManager's constructor.
    return newInstance(
        contextProvider.get(),
        configProvider.get(),
        repositoryProvider.get(),
        listenerProvider.get(),
        executorProvider.get(),
        storeProvider.get(),
        cacheProvider.get(),
        databaseProvider.get(),
        handlerProvider.get());
  }

  public static SyncManagerFactory create(
      a_2<Context> contextProvider,
      a_2<SyncConfig> configProvider,
      a_2<Router> repositoryProvider,
      a_2<ItemListener> listenerProvider,
      a_2<Executor> executorProvider,
      a_2<Scheduler> storeProvider,
      a_2<Storage> cacheProvider,
      a_2<Storage> databaseProvider,
      a_2<Handler> handlerProvider) {
    return new SyncManagerFactory(contextProvider, configProvider, repositoryProvider, listenerProvider, executorProvider, storeProvider, cacheProvider, databaseProvider, handlerProvider);
  }

  /**
   * Lets callers that already hold every dependency build a SyncManager without going through
   * providers.
   */
  public static SyncManager newInstance(Context context, SyncConfig config, Router repository,
      ItemListener listener, Executor executor, Scheduler store, Storage cache, Storage database,
      Handler handler) {
    return new SyncManager(context, config, repository, listener, executor, store, cache, database, handler);
  }
}
