/*
 * Closes the owning WebsitePopup's window when the link item is clicked, then opens the site
 * through WebsitePopup.openWebsite.
 */
package app.ui.listener;

import android.view.View;

/**
 * Open in browser
 */
public class WebsiteClickListener implements View.OnClickListener {
    public final WebsitePopup owner;

    public WebsiteClickListener(WebsitePopup owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        owner.popupWindow.dismiss();
        WebsitePopup.openWebsite(owner);
    }

}
