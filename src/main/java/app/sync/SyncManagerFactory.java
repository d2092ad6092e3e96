/*
 * Dagger factory that builds a SyncManager from nine providers. get asks every provider for a
 * value on each call and passes the values, in constructor order, to newInstance, which calls the
 * SyncManager constructor. create only wraps the providers in a new factory. Because get reads the
 * providers again each time, whether two SyncManagers share dependencies depends on the bindings
 * behind the providers, not on this class.
 */
package app.sync;

import android.content.Context;

import dagger.internal.Factory;

import store.Handler;
import store.Router;

import scheduling.Scheduler;

import storage.Storage;

import java.util.concurrent.Executor;

import javax.inject.Provider;

import settings.SyncConfig;

public final class SyncManagerFactory implements Factory<SyncManager> {
  public final Provider<Context> contextProvider;

  public final Provider<SyncConfig> configProvider;

  public final Provider<Router> repositoryProvider;

  public final Provider<ItemListener> listenerProvider;

  public final Provider<Executor> executorProvider;

  public final Provider<Scheduler> schedulerProvider;

  public final Provider<Storage> cacheProvider;

  /**
   * The cache and the database are both Storage, so only argument position tells them apart. In
   * get, newInstance and the constructor, cache comes before database, and a swap would still
   * compile.
   */
  public final Provider<Storage> databaseProvider;

  public final Provider<Handler> handlerProvider;

  public SyncManagerFactory(
      Provider<Context> contextProvider,
      Provider<SyncConfig> configProvider,
      Provider<Router> repositoryProvider,
      Provider<ItemListener> listenerProvider,
      Provider<Executor> executorProvider,
      Provider<Scheduler> schedulerProvider,
      Provider<Storage> cacheProvider,
      Provider<Storage> databaseProvider,
      Provider<Handler> handlerProvider) {
    this.contextProvider = contextProvider;
    this.configProvider = configProvider;
    this.repositoryProvider = repositoryProvider;
    this.listenerProvider = listenerProvider;
    this.executorProvider = executorProvider;
    this.schedulerProvider = schedulerProvider;
    this.cacheProvider = cacheProvider;
    this.databaseProvider = databaseProvider;
    this.handlerProvider = handlerProvider;
  }

  @Override
  public SyncManager get() {
    // The argument order here must match newInstance's parameters. Each value is fetched at this
    // moment, not when the factory was created.
    return newInstance(
        contextProvider.get(),
        configProvider.get(),
        repositoryProvider.get(),
        listenerProvider.get(),
        executorProvider.get(),
        schedulerProvider.get(),
        cacheProvider.get(),
        databaseProvider.get(),
        handlerProvider.get());
  }

  /**
   * Static entry point that keeps the same parameter order as the constructor.
   */
  public static SyncManagerFactory create(
      Provider<Context> contextProvider,
      Provider<SyncConfig> configProvider,
      Provider<Router> repositoryProvider,
      Provider<ItemListener> listenerProvider,
      Provider<Executor> executorProvider,
      Provider<Scheduler> schedulerProvider,
      Provider<Storage> cacheProvider,
      Provider<Storage> databaseProvider,
      Provider<Handler> handlerProvider) {
    return new SyncManagerFactory(contextProvider, configProvider, repositoryProvider, listenerProvider, executorProvider, schedulerProvider, cacheProvider, databaseProvider, handlerProvider);
  }

  /**
   * Builds a SyncManager directly from ready values, without any providers.
   */
  public static SyncManager newInstance(Context context, SyncConfig config, Router repository,
      ItemListener listener, Executor executor, Scheduler scheduler, Storage cache, Storage database,
      Handler handler) {
    return new SyncManager(context, config, repository, listener, executor, scheduler, cache, database, handler);
  }
}
