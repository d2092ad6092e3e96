/*
 * Callback that receives an int position picked by the caller.
 */
package callback;

public interface PositionCallback {
    void onPositionSelected(int position);
}
