/*
 * Closes the owner's popup and opens ManageVoutActivity from the owner's context.
 */
package app.ui.listener;

import android.content.Intent;
import android.view.View;

import cn.calvitec.pro.huawei.activity.ManageVoutActivity;

public class OpenManageVoutListener implements View.OnClickListener {
    public final RightPopupMenu owner;

    public OpenManageVoutListener(RightPopupMenu owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        owner.popupWindow.dismiss();
        Intent intent = new Intent(owner.context, ManageVoutActivity.class);
        // REORDER_TO_FRONT brings an existing instance of that activity to the top of its task
        // instead of starting a second one.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.setAction(Intent.ACTION_MAIN);
        owner.context.startActivity(intent);
    }
}
