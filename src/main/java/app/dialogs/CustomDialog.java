package app.dialogs;

import android.app.Dialog;
import android.content.Context;

import cn.calvitec.pro.huawei.R;

/**
 * Two-button dialog of the screens: the callers show it, then fill its title, message and
 * button texts and set the button listeners.
 */
public class CustomDialog extends Dialog {

    public CustomDialog(Context context) {
        super(context, R.style.MyAlertDialog);
        setContentView(R.layout.custom_dialog);
    }
}
