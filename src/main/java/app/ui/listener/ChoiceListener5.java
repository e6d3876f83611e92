/*
 * Click handler for a menu choice: it closes the holder's popup window, then calls
 * MainMenuPopup.launchActivity with the holder and 5.
 */
package app.ui.listener;

import android.view.View;

public class ChoiceListener5 implements View.OnClickListener {
    public final MainMenuPopup holder;

    public ChoiceListener5(MainMenuPopup holder) {
        this.holder = holder;
    }

    @Override
    public void onClick(View view) {
        holder.window.dismiss();
        MainMenuPopup.launchActivity(holder, 5);
    }
}
