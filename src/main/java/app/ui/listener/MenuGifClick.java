/*
 * Closes the main menu's popup window, then calls MainMenuPopup.launchActivity with code 11 to
 * open the screen mapped to that code.
 */
package app.ui.listener;

import android.view.View;

public class MenuGifClick implements View.OnClickListener {
    private final MainMenuPopup popup;

    public MenuGifClick(MainMenuPopup a) {
        this.popup = a;
    }

    @Override
    public void onClick(View view) {
        this.popup.window.dismiss();
        MainMenuPopup.launchActivity(this.popup, 11);
    }
}
