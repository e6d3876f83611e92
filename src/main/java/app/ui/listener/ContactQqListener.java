/*
 * Closes the owner's popup, then asks the system to view a custom-scheme chat link; if starting
 * the activity throws, a short toast is shown instead.
 */
package app.ui.listener;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import cn.calvitec.pro.huawei.R;

public class ContactQqListener implements View.OnClickListener {
    public final RightPopupMenu owner;

    public ContactQqListener(RightPopupMenu owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        owner.popupWindow.dismiss();
        try {
            // startActivity throws ActivityNotFoundException when no installed app handles the
            // scheme, and the catch turns that into the toast.
            owner.context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("mqqwpa://im/chat?chat_type=wpa&uin=123456789")));
        } catch (Exception e) {
            Toast.makeText(owner.context, R.string.popup_window_noqq_toast_text, Toast.LENGTH_SHORT).show();
        }
    }
}
