package settings;

/**
 * The sync settings a SyncManager is built with.
 */
public interface SyncConfig {
}
