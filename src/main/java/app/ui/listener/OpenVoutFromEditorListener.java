/*
 * Opens ManageVoutActivity from the editor screen's popup. It dismisses the holder's popup, then
 * uses the holder's context to start the activity with the MAIN action and a "from" extra set to
 * "EditorActivity".
 */
package app.ui.listener;

import android.content.Intent;
import android.view.View;

import cn.calvitec.pro.huawei.activity.ManageVoutActivity;

public class OpenVoutFromEditorListener implements View.OnClickListener {
    public final PopupHolder holder;

    public OpenVoutFromEditorListener(PopupHolder container) {
        holder = container;
    }

    @Override
    public void onClick(View view) {
        holder.popup.dismiss();
        Intent intent = new Intent(holder.context, ManageVoutActivity.class);
        intent.setAction("android.intent.action.MAIN");
        intent.putExtra("from", "EditorActivity");
        holder.context.startActivity(intent);
    }
}
