package store;

import model.Item;

/**
 * Holds the items to be synced.
 */
public interface Router {

    Iterable<Item> getItems();
}
