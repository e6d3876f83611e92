/*
 * Closes the right popup menu, then opens HelpActivity from the menu's context.
 * FLAG_ACTIVITY_REORDER_TO_FRONT brings an instance already in the task to the front instead of
 * creating another.
 */
package app.ui.listener;

import android.content.Intent;
import android.view.View;

import cn.calvitec.pro.huawei.activity.HelpActivity;

public class OpenHelpClickListener implements View.OnClickListener {
    private final RightPopupMenu menu;

    public OpenHelpClickListener(RightPopupMenu m) {
        menu = m;
    }

    @Override
    public void onClick(View v) {
        menu.popupWindow.dismiss();
        Intent intent = new Intent(menu.context, HelpActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        menu.context.startActivity(intent);
    }

}
