/*
 * Dismisses the holder's popup and opens ManageVoutActivity from the holder's context with
 * ACTION_MAIN. FLAG_ACTIVITY_REORDER_TO_FRONT brings an instance already in the task to the front
 * instead of stacking a new one.
 */
package app.ui.listener;

import android.content.Intent;
import android.view.View;

import cn.calvitec.pro.huawei.activity.ManageVoutActivity;

public class OpenManageVoutClickListener implements View.OnClickListener {

    // field
    public final PopupHolder holder;

    // construct method
    public OpenManageVoutClickListener (PopupHolder holder) {
        this.holder = holder;
    }

    @Override
    public void onClick (View v) {
        this.holder.popup.dismiss();
        Intent intent = new Intent(this.holder.context, ManageVoutActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.setAction(Intent.ACTION_MAIN);
        this.holder.context.startActivity(intent);
    }
}
