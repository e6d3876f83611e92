/*
 * Closes the WebsitePopup's window, then passes the same popup to the static
 * WebsitePopup.openWebsite.
 */
package app.ui.listener;

import android.view.View;

public class OpenWebsiteClickListener implements View.OnClickListener {

    // field
    public final WebsitePopup holder;

    // construct method
    public OpenWebsiteClickListener (WebsitePopup holder) {
        this.holder = holder;
    }

    // override method
    @Override
    public void onClick (View v) {
        this.holder.popupWindow.dismiss();
        WebsitePopup.openWebsite(holder);
    }
}
