/*
 * Handles acceptance of the first-run guide. It stores isAppFirstGuide as false in the given
 * preferences, closes the dialog, and then asks MainActivity to request permissions.
 */
package app.ui.listener;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;

import cn.calvitec.pro.huawei.activity.MainActivity;

public class FirstGuideAcceptClick implements View.OnClickListener {
    private final MainActivity activity;
    private final SharedPreferences preferences;
    private final Dialog dialog;
    private final String TAG="MainActivity";

    public FirstGuideAcceptClick(MainActivity a, SharedPreferences b, Dialog c) {
        this.activity = a;
        this.preferences = b;
        this.dialog = c;
    }

    @Override
    public void onClick(View view) {
        Log.v(TAG, "okBtn onClick");
        SharedPreferences.Editor editor = this.preferences.edit();
        editor.putBoolean("isAppFirstGuide", false);
        // commit writes synchronously, so the flag is saved before the dialog closes and the
        // permission request begins.
        editor.commit();
        this.dialog.dismiss();
        this.activity.requestPermissions();
    }
}
