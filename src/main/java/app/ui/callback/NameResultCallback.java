/*
 * A callback that receives an int result code together with a string value.
 */
package app.ui.callback;

public interface NameResultCallback {
    void onNameResult(int result, String value);
}
