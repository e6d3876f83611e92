/*
 * Success callback for an HMS IAP purchase intent request. It casts the result to
 * PurchaseIntentResult, and only when its status carries a resolution does it start that
 * resolution from the stored MainActivity. The activity then gets the outcome as an activity
 * result under request code 6667.
 */
package app.ui.listener;

import android.content.IntentSender;

import cn.calvitec.pro.huawei.activity.MainActivity;

import com.huawei.hms.iap.entity.PurchaseIntentResult;
import com.huawei.hms.support.api.client.Status;

/**
 *  Description: Success listener of the purchase request.
 */
public class PurchaseIntentSuccessListener implements d.c.f.a.d_2 {

    public final MainActivity activity;

    public PurchaseIntentSuccessListener(MainActivity activity){
        this.activity = activity;
    }

    @Override
    public void onSuccess(Object result) {
        PurchaseIntentResult purchaseIntentResult = (PurchaseIntentResult) result;
        Status status = purchaseIntentResult.getStatus();
        // Without a resolution nothing is launched and the callback returns quietly.
        if (status.hasResolution()) {
             /* 6667为自定义常量 */
            try {
                // 6667 is the request code under which the result comes back to the activity, so
                // it must match wherever that result is handled.
                status.startResolutionForResult(activity, 6667);
            } catch (IntentSender.SendIntentException exp) {
            }
        }
    }
}
