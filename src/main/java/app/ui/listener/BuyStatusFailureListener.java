/*
 * Receives the failure of MainActivity's buy-status check and logs whether it arrived as an
 * IapApiException or as some other exception. It may then fall back to querying owned purchases
 * through MainActivity.queryOwnedPurchases.
 */
package app.ui.listener;

import android.util.Log;

import cn.calvitec.pro.huawei.activity.MainActivity;
import cn.calvitec.pro.huawei.activity.CalviTec;

import com.huawei.hms.iap.IapApiException;

import d.c.f.a.c_2;

public class BuyStatusFailureListener implements c_2 {

    private final MainActivity activity;

    public BuyStatusFailureListener(MainActivity act) {
        activity = act;
    }

    @Override
    public void onFailure(Exception e) {
        Log.v("MainActivity", "checkBuyStatus == onFailure.");
        if (e instanceof IapApiException) {
            // Exception information returned when a request fails.
            IapApiException iapException = (IapApiException) e;
            iapException.getStatus();
            int returnCode = iapException.getStatusCode();
            Log.v("MainActivity", "IapApiException.");
        } else {
            // External errors.
            Log.v("MainActivity", "Other external errors.");
        }
        // Owned purchases are queried only when none of these three CalviTec values equals 100.
        if (CalviTec.sortOrder != 100 && CalviTec.pageIndex != 100 && CalviTec.selectedCount != 100) {
            // This query runs for either kind of exception; only the three CalviTec values decide
            // whether it happens.
            MainActivity.queryOwnedPurchases(activity);
        }
        return;
    }

}
