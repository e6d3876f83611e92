/*
 * Click handler for a PopupHolder's popup: it dismisses the popup and starts ManageVoutActivity
 * from holder.context with ACTION_MAIN and the extra "from" set to "GifActivity".
 */
package app.ui.listener;

import android.content.Intent;
import android.view.View;

import cn.calvitec.pro.huawei.activity.ManageVoutActivity;

public class OpenVoutFromGifListener implements View.OnClickListener {
    public final PopupHolder holder;

    public OpenVoutFromGifListener(PopupHolder popupHolder) {
        holder = popupHolder;
    }

    public void onClick(View view) {
        // The PopupHolder constructor does not set popup, so it must be assigned before this
        // handler can be clicked.
        holder.popup.dismiss();
        Intent intent = new Intent(holder.context, ManageVoutActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.putExtra("from", "GifActivity");
        holder.context.startActivity(intent);
    }

}
