package storage;

/**
 * A storage a SyncManager is built with (it takes two).
 */
public interface Storage {
}
