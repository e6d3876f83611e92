/*
 * Click handler for a menu choice: it dismisses the holder's popup window first, then calls
 * MainMenuPopup.launchActivity with the holder and 12.
 */
package app.ui.listener;

import android.view.View;

public class ChoiceListener12 implements View.OnClickListener {
    public final MainMenuPopup holder;

    public ChoiceListener12(MainMenuPopup holder) {
        this.holder = holder;
    }

    @Override
    public void onClick(View view) {
        holder.window.dismiss();
        MainMenuPopup.launchActivity(holder, 12);
    }
}
