/*
 * Success callback for an owned-purchases query. Each purchase data string is paired with the
 * signature at the same index, parsed, verified, and routed by product id to one of three static
 * CalviTec fields. A plan missing from the list keeps whatever value its field already held. After
 * the list is processed, the same query is started again through MainActivity whenever none of the
 * three fields is 100. Because the fields are static, any code reading them sees the latest
 * result.
 */
package app.ui.listener;

import android.util.Log;
import android.widget.Toast;

import cn.calvitec.pro.huawei.R;
import cn.calvitec.pro.huawei.activity.MainActivity;
import cn.calvitec.pro.huawei.activity.CalviTec;

import com.huawei.hms.iap.entity.InAppPurchaseData;
import com.huawei.hms.iap.entity.OwnedPurchasesResult;

import org.json.JSONException;

import app.util.FileUtils;
import d.c.f.a.d_2;

/**
 * Reads owned subscriptions and records one status per plan in static CalviTec fields: 100 when
 * valid and signature-checked, 300 when purchase state is 0 but not both valid and verified, and
 * 200 otherwise.
 */
public class PurchaseStatusCallback implements d_2 {

    /**
     * The activity serves as the Toast context and is passed back to queryOwnedPurchases.
     */
    public final MainActivity activity;

    public PurchaseStatusCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(Object result) {
        // The null checks below separate a null result from a null data list; each only logs.
        OwnedPurchasesResult ownedPurchasesResult = (OwnedPurchasesResult) result;
        Log.v("MainActivity", "checkBuyStatus == onSuccess.");
        if (ownedPurchasesResult != null && ownedPurchasesResult.getInAppPurchaseDataList() != null) {
            for (int i = 0; i < ownedPurchasesResult.getInAppPurchaseDataList().size(); i++) {
                String inAppPurchaseData = (String) ownedPurchasesResult.getInAppPurchaseDataList().get(i);
                // Signatures are matched to purchases by index, so the signature list must be at
                // least as long as the data list.
                String signature = (String) ownedPurchasesResult.getInAppSignature().get(i);
                // A JSONException from parsing skips only this entry, and the loop goes on with
                // the next purchase.
                try {
                    InAppPurchaseData purchaseData = new InAppPurchaseData(inAppPurchaseData);
                    int purchaseState = purchaseData.getPurchaseState();
                    boolean isSubValid = purchaseData.isSubValid();
                    // productId selects which field is updated. An id matching none of the three
                    // strings changes no field.
                    String productId = purchaseData.getProductId();
                    long expirationDate = purchaseData.getExpirationDate();

                    // The raw JSON string is verified, not the parsed object. The result joins
                    // isSubValid to decide whether a plan reaches 100.
                    boolean credible = FileUtils.verifySignature(inAppPurchaseData, signature, "IAP_PUBLIC_KEY_PLACEHOLDER");
                    // one month subscription.
                    if ("one_month_subscription".equals(productId)) {
                        Log.v("MainActivity", "one month : purchaseState " + purchaseState + " isSubValid " + isSubValid + " productId " + productId + ",credible " + credible + ",ExpirationDate " + FileUtils.formatDate("yyyy-MM-dd HH:mm:ss", expirationDate));
                        // check signature and sub date.
                        if (isSubValid && credible) {
                            Log.v("MainActivity", "one month : buy already, isSubValid and credible is true");
                            // sortOrder holds the one-month status. For example, isSubValid and
                            // credible both true give 100 and a toast. purchaseState 0 with
                            // credible false gives 300.
                            CalviTec.sortOrder = 100;
                            Toast.makeText(activity, R.string.main_activity_check_buy_status_success_toast_text, Toast.LENGTH_SHORT).show();
                        } else if (purchaseState == 0) {
                            Log.v("MainActivity", "one month : buy already, isSubValid or credible is false, maybe expired");
                            CalviTec.sortOrder = 300;
                        } else {
                            Log.v("MainActivity", "one month : purchaseState " + purchaseState + " not buy.");
                            CalviTec.sortOrder = 200;
                        }
                    } else if ("half_year_subscription".equals(productId)) {
                        Log.v("MainActivity", "half year : purchaseState " + purchaseState + " isSubValid " + isSubValid + " productId " + productId + ",credible " + credible + ",ExpirationDate " + FileUtils.formatDate("yyyy-MM-dd HH:mm:ss", expirationDate));
                        if (isSubValid && credible) {
                            Log.v("MainActivity", "half year : buy already, isSubValid and credible is true");
                            // pageIndex holds the half-year status, using the same 100, 300 and
                            // 200 rules as the one-month plan.
                            CalviTec.pageIndex = 100;
                            Toast.makeText(activity, R.string.main_activity_check_buy_status_success_toast_text, Toast.LENGTH_SHORT).show();
                        } else if (purchaseState == 0) {
                            Log.v("MainActivity", "half year : buy already, isSubValid or credible is false, maybe expired");
                            CalviTec.pageIndex = 300;
                        } else {
                            Log.v("MainActivity", "half year : purchaseState " + purchaseState + " not buy.");
                            CalviTec.pageIndex = 200;
                        }
                    } else if ("one_year_subscription".equals(productId)) {
                        Log.v("MainActivity", "one year : purchaseState " + purchaseState + " isSubValid " + isSubValid + " productId " + productId + ",credible " + credible + ",ExpirationDate " + FileUtils.formatDate("yyyy-MM-dd HH:mm:ss", expirationDate));
                        if (isSubValid && credible) {
                            Log.v("MainActivity", "one year : buy already, isSubValid and credible is true");
                            // selectedCount holds the one-year status under the same rules.
                            CalviTec.selectedCount = 100;
                            Toast.makeText(activity, R.string.main_activity_check_buy_status_success_toast_text, Toast.LENGTH_SHORT).show();
                        } else if (purchaseState == 0) {
                            Log.v("MainActivity", "one year : buy already, isSubValid or credible is false, maybe expired");
                            CalviTec.selectedCount = 300;
                        } else {
                            Log.v("MainActivity", "one year : purchaseState " + purchaseState + " not buy.");
                            CalviTec.selectedCount = 200;
                        }
                    }
                } catch (JSONException e) {
                }
            }
        } else if (ownedPurchasesResult == null) {
            // On a null result, no field changes, but the check below still runs.
            Log.v("MainActivity", "result == null.");
        } else if (ownedPurchasesResult.getInAppPurchaseDataList() == null) {
            Log.v("MainActivity", "result.getInAppPurchaseDataList() == null.");
        }
        // This check runs after every path, including a null result. A 100 left from an earlier
        // call therefore also stops the query from being started again.
        if (CalviTec.sortOrder!=100&&CalviTec.pageIndex!=100&&CalviTec.selectedCount!=100) { // no valid subscription found
            MainActivity.queryOwnedPurchases(activity);
        }
    }
}
