package app.dialogs;

import android.app.Dialog;
import android.content.Context;

import cn.calvitec.pro.huawei.R;

/**
 * Rename prompt: the callers show it, then fill its title and file name field and set the
 * button listeners.
 */
public class RenameDialog extends Dialog {

    public RenameDialog(Context context) {
        super(context, R.style.MyAlertDialog);
        setContentView(R.layout.rename_dialog);
    }
}
