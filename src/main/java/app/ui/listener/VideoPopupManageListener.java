/*
 * Manage row of a batch row's popup: it closes the popup, then opens ManageVoutActivity with
 * ACTION_MAIN from the popup's context.
 */
package app.ui.listener;

import android.content.Intent;
import android.view.View;

import cn.calvitec.pro.huawei.activity.ManageVoutActivity;

public class VideoPopupManageListener implements View.OnClickListener {
    public final VideoPopupWindow holder;

    public VideoPopupManageListener(VideoPopupWindow videoPopupWindow) {
        holder = videoPopupWindow;
    }

    @Override
    public void onClick(View view) {
        holder.mPopupWindow.dismiss();
        // The intent is explicit, so the class alone picks the screen.
        Intent intent = new Intent(holder.mContext, ManageVoutActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        holder.mContext.startActivity(intent);
    }
}
