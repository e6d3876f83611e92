/*
 * A no-argument callback that signals an action should be performed.
 */
package app.ui.callback;

public interface ActionCallback {
    void onAction();
}
