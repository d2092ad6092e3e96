/*
 * start hands a job to the executor, and that job only schedules notifyListeners on the scheduler.
 * notifyListeners then reports every item in the repository to the listener with sync type 1. So
 * the listener is called in whatever context the scheduler runs work, not on the executor's
 * thread.
 */
package app.sync;

import store.Router;

import scheduling.Scheduler;

import model.Item;

import java.util.concurrent.Executor;

public class SyncTask {

    public final Executor executor;
    public final Router repository;
    public final ItemListener listener;
    public final Scheduler scheduler;

    public SyncTask(Executor executor, Router repository, ItemListener listener, Scheduler scheduler) {
        this.executor = executor;
        this.repository = repository;
        this.listener = listener;
        this.scheduler = scheduler;
    }

    private void postNotify() {
        scheduler.schedule(() -> notifyListeners());
    }

    private Object notifyListeners() {
        for (Item item : repository.getItems()) {
            listener.onItemUpdated(item, 1);
        }

        return null;
    }

    public void start() {
        executor.execute(() -> postNotify());
    }
}
