/*
 * Shares a text message about the app through the system chooser: it closes the popup, builds a
 * plain-text SEND intent from the share string followed by a site link, and starts a chooser
 * titled with the share button text.
 */
package app.ui.listener;

import android.content.Intent;
import android.view.View;

import cn.calvitec.pro.huawei.R;

public class ShareAppListener implements View.OnClickListener {
    public final RightPopupMenu owner;

    public ShareAppListener(RightPopupMenu owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        owner.popupWindow.dismiss();
        // Intent 类型设为 SEND
        Intent it = new Intent(Intent.ACTION_SEND);
        it.setType("text/plain");
        // 添加分享内容
        it.putExtra(Intent.EXTRA_TEXT, owner.context.getResources().getText(R.string.transcode_activity_share_app_text) + "http://www.appsite.example/");
        // createChooser shows the app picker each time instead of using a remembered default.
        owner.context.startActivity(Intent.createChooser(it, owner.context.getResources().getText(R.string.transcode_activity_share_app_btn_text)));
    }
}
