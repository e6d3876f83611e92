/*
 * Closes the right popup menu, then opens SettingsActivity from the menu's context.
 * FLAG_ACTIVITY_REORDER_TO_FRONT brings an instance already in the task to the front rather than
 * creating another.
 */
package app.ui.listener;

import android.content.Intent;
import android.view.View;

import cn.calvitec.pro.huawei.activity.SettingsActivity;

public class OpenSettingsClickListener implements View.OnClickListener {
    private final RightPopupMenu menu;

    public OpenSettingsClickListener(RightPopupMenu m) {
        menu = m;
    }

    @Override
    public void onClick(View v) {
        menu.popupWindow.dismiss();
        Intent intent = new Intent(menu.context, SettingsActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        menu.context.startActivity(intent);
    }

}
