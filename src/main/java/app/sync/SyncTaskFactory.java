package app.sync;

import b5.b_2;

import store.Router;

import scheduling.Scheduler;

import java.util.concurrent.Executor;

import vd.a_2;

/**
 * Each get() builds a new SyncTask, reading all four providers in constructor parameter order.
 */
public final class SyncTaskFactory implements b_2<SyncTask> {
  public final a_2<Executor> executorProvider;

  public final a_2<Router> repositoryProvider;

  public final a_2<ItemListener> listenerProvider;

  public final a_2<Scheduler> schedulerProvider;

  public SyncTaskFactory(a_2<Executor> executorProvider,
      a_2<Router> repositoryProvider, a_2<ItemListener> listenerProvider,
      a_2<Scheduler> schedulerProvider) {
    this.executorProvider = executorProvider;
    this.repositoryProvider = repositoryProvider;
    this.listenerProvider = listenerProvider;
    this.schedulerProvider = schedulerProvider;
  }

  @Override
  public SyncTask get() {
    return newInstance(executorProvider.get(), repositoryProvider.get(), listenerProvider.get(), schedulerProvider.get());
  }

  public static SyncTaskFactory create(a_2<Executor> executorProvider,
      a_2<Router> repositoryProvider, a_2<ItemListener> listenerProvider,
      a_2<Scheduler> schedulerProvider) {
    return new SyncTaskFactory(executorProvider, repositoryProvider, listenerProvider, schedulerProvider);
  }

  /**
   * Static, so a caller holding the four dependencies can build a task without providers.
   */
  public static SyncTask newInstance(Executor executor, Router repository, ItemListener listener,
      Scheduler scheduler) {
    return new SyncTask(executor, repository, listener, scheduler);
  }
}
