/*
 * Opens ManageVoutActivity from the crop screen's popup. It dismisses the holder's popup, then
 * uses the holder's context to start the activity with the MAIN action and a "from" extra set to
 * "CropActivity".
 */
package app.ui.listener;

import android.content.Intent;
import android.view.View;

import cn.calvitec.pro.huawei.activity.ManageVoutActivity;

public class OpenVoutFromCropListener implements View.OnClickListener {
    public final PopupHolder holder;

    public OpenVoutFromCropListener(PopupHolder holder) {
        this.holder = holder;
    }

    @Override
    public void onClick(View view) {
        holder.popup.dismiss();
        Intent intent = new Intent(holder.context, ManageVoutActivity.class);
        intent.setAction("android.intent.action.MAIN");
        intent.putExtra("from", "CropActivity");
        holder.context.startActivity(intent);
    }
}
