package app.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import cn.calvitec.pro.huawei.R;

/**
 * Two-button dialog of the screens: the callers show it, then fill its title, message and
 * button texts and set the button listeners. The cancel button closes the dialog unless the
 * caller sets its own listener.
 */
public class CustomDialog extends Dialog {

    public CustomDialog(Context context) {
        super(context, R.style.MyAlertDialog);
        setContentView(R.layout.custom_dialog);
        findViewById(R.id.custom_dialog_cancel_button_id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
