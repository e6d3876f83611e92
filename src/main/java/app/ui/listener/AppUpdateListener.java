/*
 * Receives the result of an app update check and, when that result carries upgrade details, asks
 * the stored update client to show its update dialog in the stored context. Only onUpdateInfo acts
 * on its input. The market install, market store error and update store error callbacks are empty,
 * so those events are dropped.
 */
package app.ui.listener;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.huawei.hms.jos.AppUpdateClient;
import com.huawei.updatesdk.service.appmgr.bean.ApkUpgradeInfo;
import com.huawei.updatesdk.service.otaupdate.CheckUpdateCallBack;

import java.io.Serializable;

public class AppUpdateListener implements CheckUpdateCallBack {
    private Context context;
    private AppUpdateClient client;

    public AppUpdateListener(AppUpdateClient client, Context a) {
        this.client = client;
        this.context = a;
    }

    @Override
    public void onUpdateInfo(Intent intent) {
        // A null intent is ignored, so nothing is logged and no dialog is shown.
        if (intent != null) {
            // status code
            int status = intent.getIntExtra("status", -1);
            Log.d("UpdateCallBack", "status is " + status);
            // fail code
            int rtnCode = intent.getIntExtra("failcause", -1);
            Log.d("UpdateCallBack", "rtnCode is " + rtnCode);
            // fail reason
            String rtnMessage = intent.getStringExtra("failreason");
            Log.d("UpdateCallBack", "rtnMessage is " + rtnMessage);
            Serializable info = intent.getSerializableExtra("updatesdk_update_info");
            // instanceof is false for a null or differently typed extra, so the dialog opens only
            // when upgrade info was actually sent.
            if (info instanceof ApkUpgradeInfo) {
                Log.d("UpdateCallBack", "There is a new update");
                this.client.showUpdateDialog(this.context, (ApkUpgradeInfo) info, false);
            }
            Log.d("UpdateCallBack", "onUpdateInfo status: " + status + ", rtnCode: " + rtnCode + ", rtnMessage: " + rtnMessage);
        }
    }

    @Override
    public void onMarketInstallInfo(Intent intent) {

    }

    @Override
    public void onMarketStoreError(int i) {

    }

    @Override
    public void onUpdateStoreError(int i) {

    }
}
