/*
 * Closes the WebsitePopup and shares a plain-text invitation to the app through the system share
 * sheet.
 */
package app.ui.listener;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import cn.calvitec.pro.huawei.R;

public class ShareAppClickListener implements View.OnClickListener {

    // field
    public final WebsitePopup holder;

    // construct method
    public ShareAppClickListener (WebsitePopup holder) {
        this.holder = holder;
    }

    // override method
    @Override
    public void onClick (View v) {
        holder.popupWindow.dismiss();
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // The site address is appended directly to the share-app string, with no space, so any
        // separator has to be part of that string resource.
        intent.putExtra(Intent.EXTRA_TEXT,
                holder.context.getResources().getText(R.string.transcode_activity_share_app_text) + "http://www.video-tools.example/");
        Context context = holder.context;
        // createChooser always shows a picker titled with the share button text, instead of
        // sending the text straight to a default app.
        context.startActivity(Intent.createChooser(intent,
                context.getResources().getText(R.string.transcode_activity_share_app_btn_text)));
    }
}
