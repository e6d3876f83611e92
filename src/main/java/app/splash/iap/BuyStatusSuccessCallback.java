/*
 * Handles a successful owned-subscription query by walking the returned purchase records. Each
 * record is checked against a fixed public key, and a numeric status is stored in the static field
 * on CalviTec that belongs to its product id. Each product id has its own field, so when the same
 * product appears more than once, the last record in the list wins. Records with an unknown
 * product id, or whose JSON fails to parse, leave every field untouched.
 */
package app.splash.iap;

import android.util.Log;

import cn.calvitec.pro.huawei.activity.CalviTec;
import cn.calvitec.pro.huawei.splash.ScreenSplash;

import com.huawei.hms.iap.entity.InAppPurchaseData;
import com.huawei.hms.iap.entity.OwnedPurchasesResult;

import d.c.f.a.d_2;

import org.json.JSONException;

import app.util.FileUtils;

/**
 * Maps each owned subscription record to a flag on CalviTec: 100 when valid and signature-checked,
 * 300 when purchaseState is 0 but either check fails, 200 otherwise.
 */
public class BuyStatusSuccessCallback implements d_2 {

	public BuyStatusSuccessCallback(ScreenSplash screenSplash) {
	}

	@Override
	public void onSuccess(Object ownedPurchasesResult) {
		OwnedPurchasesResult result = (OwnedPurchasesResult) ownedPurchasesResult;
		Log.v("ScreenSplash", "checkBuyStatus == onSuccess, now to getPurchaseDataList.");
		// A null result or a null data list skips the loop, and the else-if chain below only logs
		// which of the two it was; an empty list runs the loop zero times.
		if(result != null && result.getInAppPurchaseDataList() != null ) {
			for (int index = 0; index < result.getInAppPurchaseDataList().size(); index++) {
				String inAppPurchaseData = result.getInAppPurchaseDataList().get(index);
				// The signature is read at the same index as the data record, so the two lists
				// must stay aligned one signature to one record.
				String inAppSignature = result.getInAppSignature().get(index);
				
				// Only a JSONException from parsing is caught; it drops this record and the loop
				// goes on to the next index.
				try {
						// parse inAppPurchaseData
						InAppPurchaseData inAppPurchaseDataBean = new InAppPurchaseData(inAppPurchaseData);

						int purchaseState = inAppPurchaseDataBean.getPurchaseState();
						boolean isSubValid = inAppPurchaseDataBean.isSubValid();
						String productId = inAppPurchaseDataBean.getProductId();
						long expirationDate = inAppPurchaseDataBean.getExpirationDate();
						//verify signature with public key
						boolean credible = FileUtils.verifySignature(inAppPurchaseData, inAppSignature, "MIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEA06dNDbbbnjGY8LQ3+1xLCGGob/yMTVEVJJMInqm509a4GCPu/Ebt8bGccVRPYm06a5VGOqmCOHXGIqVstxHrMYfSvoGcbrEG8leE1IR63FQHpqumgSryDc69jzuFt916cyQfM6a9m8vQABrZv/C0qzk1wpvELAOMS7iOqnxykIAiMHLcdlXc1/WwcuzudszlcqMUskjhha4EynhRMMvarfzkagPnaA9eAEE3g49KdJk6tmCKSnOjuCj03SHgl3uLqiby97Hwx6PN8x8KWvxddubz8QsxdESWgIkIKZ7xLScY3yw+7ch+wZWCe+ZeDfr4a6s6iieZH6Prv3ZJijbJuqeaj8NMTDr7c8XdVmWuJt7KxrHFh9vOApRkeuoluiXeAvqcQK4Ho0Vz1+Cujogj64fCEV1LX3ot9zl45UMM/1jLOVFavT6e5JlQCWTRFzEQkN1GIIk1md8z9TCafu6hagDe1yd9V2Y10AZzzF+75gpwDEjJC2O8dzJAajl7uOsdAgMBAAE=");
						if ("one_month_subscription".equals(productId)) {
							Log.v("ScreenSplash", "one month : purchaseState "+purchaseState+" isSubValid "+isSubValid+" productId "+productId+",credible "+credible+",ExpirationDate "+ FileUtils.formatDate("yyyy-MM-dd HH:mm:ss", expirationDate));
							// Example: isSubValid true with credible false and purchaseState 0
							// misses this branch and gets 300; the same record with purchaseState
							// 1 gets 200.
							if(isSubValid && credible) {
								Log.v("ScreenSplash", "one month : buy already, isSubValid is true");
								CalviTec.sortOrder = 100;
							} else if (purchaseState == 0) {
								Log.v("ScreenSplash", "one month : buy already, isSubValid or credible is false, maybe expired");
								CalviTec.sortOrder = 300;
							} else {
								Log.v("ScreenSplash", "one month : purchaseState "+purchaseState+" not buy.");
								CalviTec.sortOrder = 200;
							}
						} else if ("half_year_subscription".equals(productId)) {
							Log.v("ScreenSplash", "half year : purchaseState "+purchaseState+" isSubValid "+isSubValid+" productId "+productId+",credible "+credible+",ExpirationDate "+ FileUtils.formatDate("yyyy-MM-dd HH:mm:ss", expirationDate));
							if(isSubValid && credible) {
								Log.v("ScreenSplash", "half year : buy already, isSubValid is true");
								CalviTec.pageIndex = 100;
							} else if (purchaseState == 0) {
								Log.v("ScreenSplash", "half year : buy already, isSubValid or credible is false, maybe expired");
								CalviTec.pageIndex = 300;
							} else {
								Log.v("ScreenSplash", "half year : purchaseState "+purchaseState+" not buy.");
								CalviTec.pageIndex = 200;
							}
						} else if ("one_year_subscription".equals(productId)) {
							Log.v("ScreenSplash", "one year : purchaseState "+purchaseState+" isSubValid "+isSubValid+" productId "+productId+",credible "+credible+",ExpirationDate "+ FileUtils.formatDate("yyyy-MM-dd HH:mm:ss", expirationDate));
							if(isSubValid && credible) {
								Log.v("ScreenSplash", "one year : buy already, isSubValid is true");
								CalviTec.selectedCount = 100;
							} else if (purchaseState == 0) {
								Log.v("ScreenSplash", "one year : buy already, isSubValid or credible is false, maybe expired");
								CalviTec.selectedCount = 300;
							} else {
								Log.v("ScreenSplash", "one year : purchaseState "+purchaseState+" not buy.");
								CalviTec.selectedCount = 200;
							}
						}
					} catch (JSONException e) {
						// fail to parse the inAppPurchaseData
					}
			}
		} else if(result == null) {
			// Reached only when result itself is null, so its list is never touched.
			Log.v("ScreenSplash", "result == null.");
		} else if(result.getInAppPurchaseDataList() == null) {
			Log.v("ScreenSplash", "result.getInAppPurchaseDataList() == null.");
		}
	}

}
