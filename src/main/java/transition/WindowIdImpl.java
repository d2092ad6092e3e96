package transition;

/**
 * Identifies the window a view is attached to: two ids are equal for views of the same window.
 */
public interface WindowIdImpl {
}
