package store;

/**
 * The handler a SyncManager is built with.
 */
public interface Handler {
}
