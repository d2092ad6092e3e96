/*
 * Receives an updated item with its sync type, optionally with a flag.
 */
package app.sync;

import model.Item;

public interface ItemListener {
    void onItemUpdated(Item item, int synType);

    void onItemUpdatedWithFlag(Item item, int synType, boolean flag);
}
