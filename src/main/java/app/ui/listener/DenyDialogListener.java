/*
 * Deny button of a MainActivity dialog: it logs the click, dismisses the dialog and finishes the
 * activity, so refusing closes that screen.
 */
package app.ui.listener;

import android.app.Dialog;
import android.util.Log;
import android.view.View;

import cn.calvitec.pro.huawei.activity.MainActivity;

public class DenyDialogListener implements View.OnClickListener {
    public final MainActivity activity;
    public final Dialog dialog;

    public DenyDialogListener(MainActivity activity, Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        Log.v("MainActivity", "denyBtn onClick");
        // The dialog is dismissed before finish so its window is not left attached to a finishing
        // activity.
        dialog.dismiss();
        activity.finish();
    }
}
