/*
 * Closes the main menu popup's window before calling MainMenuPopup.launchActivity with that menu
 * and the value 2.
 */
package app.ui.listener;

import android.view.View;

public class ModeSelectClickListener implements View.OnClickListener {
    private final MainMenuPopup menu;

    public ModeSelectClickListener(MainMenuPopup m) {
        menu = m;
    }

    @Override
    public void onClick(View v) {
        menu.window.dismiss();
        MainMenuPopup.launchActivity(menu, 2);
    }

}
