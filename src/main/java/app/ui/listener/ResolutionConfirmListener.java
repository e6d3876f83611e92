/*
 * Confirm button of a ShortcutActivity dialog: it closes the dialog, then starts that activity's
 * transcode through ShortcutActivity.startTranscode.
 */
package app.ui.listener;

import android.util.Log;
import android.view.View;

import cn.calvitec.pro.huawei.activity.ShortcutActivity;

import app.dialogs.CustomDialog;

/**
 * Holds the activity and its dialog; onClick uses both without null checks, so both must be set.
 */
public class ResolutionConfirmListener implements View.OnClickListener {
    public final ShortcutActivity activity;
    public final CustomDialog dialog;

    public ResolutionConfirmListener(ShortcutActivity activity, CustomDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        Log.v("ShortcutActivity", "mDialogButtonConfirm onClick");
        dialog.dismiss();
        ShortcutActivity.startTranscode(activity);
    }
}
