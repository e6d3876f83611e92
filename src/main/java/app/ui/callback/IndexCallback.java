/*
 * A callback that receives a single int index.
 */
package app.ui.callback;

public interface IndexCallback {
    void onIndex(int index);
}
