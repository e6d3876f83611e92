/*
 * Dismisses the holder's popup and opens ManageVoutActivity with ACTION_MAIN, putting
 * "RotateActivity" in the "from" extra to name the caller. Unlike the plain open listener, it adds
 * no reorder-to-front flag.
 */
package app.ui.listener;

import android.content.Intent;
import android.view.View;

import cn.calvitec.pro.huawei.activity.ManageVoutActivity;

public class OpenManageVoutFromRotateClickListener implements View.OnClickListener {

    // field
    public final PopupHolder holder;

    // construct method
    public OpenManageVoutFromRotateClickListener (PopupHolder holder) {
        this.holder = holder;
    }

    // override method
    @Override
    public void onClick (View v) {
        this.holder.popup.dismiss();
        Intent intent = new Intent(this.holder.context, ManageVoutActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.putExtra("from", "RotateActivity");
        this.holder.context.startActivity(intent);
    }
}
