/*
 * Closes the main menu's popup window, then calls MainMenuPopup.launchActivity with code 10 to
 * open the screen mapped to that code.
 */
package app.ui.listener;

import android.view.View;

public class MenuCropClick implements View.OnClickListener {
    private final MainMenuPopup popup;

    public MenuCropClick(MainMenuPopup a) {
        this.popup = a;
    }

    @Override
    public void onClick(View view) {
        this.popup.window.dismiss();
        MainMenuPopup.launchActivity(this.popup, 10);
    }
}
