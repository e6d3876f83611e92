/*
 * Click handler for a menu choice: it closes the holder's popup window, then calls
 * MainMenuPopup.launchActivity with the holder and 4.
 */
package app.ui.listener;

import android.view.View;

public class ChoiceListener4 implements View.OnClickListener {
    public final MainMenuPopup holder;

    public ChoiceListener4(MainMenuPopup holder) {
        this.holder = holder;
    }

    @Override
    public void onClick(View view) {
        holder.window.dismiss();
        MainMenuPopup.launchActivity(holder, 4);
    }
}
