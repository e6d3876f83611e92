/*
 * Runs when the in-app purchase environment check succeeds. It logs the success and hands the
 * MainActivity to MainActivity.startPurchase, ignoring the details in IsEnvReadyResult.
 */
package app.ui.listener;

import android.util.Log;

import cn.calvitec.pro.huawei.activity.MainActivity;

import com.huawei.hms.iap.entity.IsEnvReadyResult;

import d.c.f.a.d_2;

public class EnvReadyListener implements d_2<IsEnvReadyResult> {
    private final MainActivity activity;

    public EnvReadyListener(MainActivity act) {
        activity = act;
    }

    @Override
    public void onSuccess(IsEnvReadyResult result) {
        // Obtain the execution result.
        Log.v("MainActivity", "checkEnv : success");
        MainActivity.startPurchase(activity);
    }
}
