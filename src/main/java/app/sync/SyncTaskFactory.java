/*
 * Dagger factory for SyncTask that keeps four providers. get reads each provider on every call and
 * passes the values in constructor order to newInstance, which creates a new SyncTask. create only
 * wraps the providers in a new factory.
 */
package app.sync;

import dagger.internal.Factory;

import store.Router;

import scheduling.Scheduler;

import java.util.concurrent.Executor;

import javax.inject.Provider;

public final class SyncTaskFactory implements Factory<SyncTask> {
  public final Provider<Executor> executorProvider;

  public final Provider<Router> repositoryProvider;

  public final Provider<ItemListener> listenerProvider;

  public final Provider<Scheduler> schedulerProvider;

  public SyncTaskFactory(Provider<Executor> executorProvider,
      Provider<Router> repositoryProvider, Provider<ItemListener> listenerProvider,
      Provider<Scheduler> schedulerProvider) {
    this.executorProvider = executorProvider;
    this.repositoryProvider = repositoryProvider;
    this.listenerProvider = listenerProvider;
    this.schedulerProvider = schedulerProvider;
  }

  @Override
  public SyncTask get() {
    // Each call gives a new SyncTask, and the task does nothing until its start method is called.
    return newInstance(executorProvider.get(), repositoryProvider.get(), listenerProvider.get(), schedulerProvider.get());
  }

  public static SyncTaskFactory create(Provider<Executor> executorProvider,
      Provider<Router> repositoryProvider, Provider<ItemListener> listenerProvider,
      Provider<Scheduler> schedulerProvider) {
    return new SyncTaskFactory(executorProvider, repositoryProvider, listenerProvider, schedulerProvider);
  }

  public static SyncTask newInstance(Executor executor, Router repository, ItemListener listener,
      Scheduler scheduler) {
    return new SyncTask(executor, repository, listener, scheduler);
  }
}
