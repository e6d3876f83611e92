/*
 * Closes the owner's popup window, then calls MainMenuPopup.launchActivity with the owner and 8.
 */
package app.ui.listener;

import android.view.View;

public class MenuDismissListener implements View.OnClickListener {

    public final MainMenuPopup owner;

    public MenuDismissListener(MainMenuPopup owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        owner.window.dismiss();
        MainMenuPopup.launchActivity(owner, 8);
    }
}
