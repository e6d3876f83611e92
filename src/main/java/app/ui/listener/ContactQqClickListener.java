/*
 * Closes the WebsitePopup and tries to open a chat through a custom URI scheme with ACTION_VIEW,
 * showing a long toast if that fails.
 */
package app.ui.listener;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

public class ContactQqClickListener implements View.OnClickListener {

    // field
    public final WebsitePopup holder;

    // construct method
    public ContactQqClickListener (WebsitePopup holder) {
        this.holder = holder;
    }

    // override method
    @Override
    public void onClick (View v) {
        this.holder.popupWindow.dismiss();
        // startActivity throws when no installed activity handles the scheme, and the catch turns
        // that into the toast instead of a crash.
        try {
            this.holder.context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("mqqwpa://im/chat?chat_type=wpa&uin=123456789")));
        } catch (Exception e) {
            Toast.makeText(this.holder.context, "\u60a8\u8fd8\u6ca1\u6709\u5b89\u88c5QQ\uff0c\u8bf7\u5148\u5b89\u88c5\u8f6f\u4ef6", Toast.LENGTH_LONG)
                    .show();
        }
    }
}
