/*
 * Handles a successful owned-purchases query for one-time products. Each returned record is
 * parsed, its signature is checked against a fixed public key, and a status code is stored in the
 * CalviTec static field that matches its product id. Six product ids are recognised, each with its
 * own field, and other ids are ignored. When a product appears in more than one record, the later
 * record overwrites the earlier one, and a record that fails to parse is skipped silently.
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
 * Maps each owned one-time product record to a feature flag on CalviTec: 400 when the signature
 * checks and purchaseState is 0, 500 for any other parsed record of a known id.
 */
public class NoConsumableSuccessCallback implements d_2 {

	public NoConsumableSuccessCallback(ScreenSplash screenSplash) {
	}

	@Override
	public void onSuccess(Object ownedPurchasesResult) {
		OwnedPurchasesResult result = (OwnedPurchasesResult) ownedPurchasesResult;
		// The logged size falls back to 0 when the data list is null, so this log line itself does
		// not fail on a null list.
		Log.v("ScreenSplash", "checkNoConsumableBuyStatus == onSuccess, now to getPurchaseDataList, size is "+(result.getInAppPurchaseDataList() != null ? result.getInAppPurchaseDataList().size() : 0));
		// A null list goes to the else-if at the end. An empty list runs the loop zero times and
		// leaves all six fields as they were.
		if(result.getInAppPurchaseDataList() != null ) {
			for (int index = 0; index < result.getInAppPurchaseDataList().size(); index++) {
				String inAppPurchaseData = result.getInAppPurchaseDataList().get(index);
				// Signatures are taken at the same index, so the signature list must line up with
				// the data list one to one.
				String inAppSignature = result.getInAppSignature().get(index);
				
				// Only JSONException is caught; it drops this record and the loop continues with
				// the next index.
				try {
						// parse inAppPurchaseData
						InAppPurchaseData inAppPurchaseDataBean = new InAppPurchaseData(inAppPurchaseData);

						int purchaseState = inAppPurchaseDataBean.getPurchaseState();
						String productId = inAppPurchaseDataBean.getProductId();
						//verify signature with public key
						boolean credible = FileUtils.verifySignature(inAppPurchaseData, inAppSignature, "MIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEA06dNDbbbnjGY8LQ3+1xLCGGob/yMTVEVJJMInqm509a4GCPu/Ebt8bGccVRPYm06a5VGOqmCOHXGIqVstxHrMYfSvoGcbrEG8leE1IR63FQHpqumgSryDc69jzuFt916cyQfM6a9m8vQABrZv/C0qzk1wpvELAOMS7iOqnxykIAiMHLcdlXc1/WwcuzudszlcqMUskjhha4EynhRMMvarfzkagPnaA9eAEE3g49KdJk6tmCKSnOjuCj03SHgl3uLqiby97Hwx6PN8x8KWvxddubz8QsxdESWgIkIKZ7xLScY3yw+7ch+wZWCe+ZeDfr4a6s6iieZH6Prv3ZJijbJuqeaj8NMTDr7c8XdVmWuJt7KxrHFh9vOApRkeuoluiXeAvqcQK4Ho0Vz1+Cujogj64fCEV1LX3ot9zl45UMM/1jLOVFavT6e5JlQCWTRFzEQkN1GIIk1md8z9TCafu6hagDe1yd9V2Y10AZzzF+75gpwDEjJC2O8dzJAajl7uOsdAgMBAAE=");
						if ("batch_compress".equals(productId)) {
							Log.v("ScreenSplash", "batch_compress : purchaseState "+purchaseState+" productId "+productId+",credible "+credible);
							// Both conditions are needed for 400. For example, purchaseState 0
							// with credible false gives 500, and so does credible true with
							// purchaseState 1.
							if(credible && purchaseState == 0) {
								Log.v("ScreenSplash", "batch_compress : buy already");
								CalviTec.batchCompressState = 400;
							} else {
								Log.v("ScreenSplash", "batch_compress : not buy");
								CalviTec.batchCompressState = 500;
							}
						} else if ("limit_size".equals(productId)) {
							Log.v("ScreenSplash", "limit_size : purchaseState "+purchaseState+" productId "+productId+",credible "+credible);
							if(credible && purchaseState == 0) {
								Log.v("ScreenSplash", "limit_size : buy already");
								CalviTec.limitSizeState = 400;
							} else {
								Log.v("ScreenSplash", "limit_size : not buy");
								CalviTec.limitSizeState = 500;
							}
						} else if ("any_rate".equals(productId)) {
							Log.v("ScreenSplash", "any_rate : purchaseState "+purchaseState+" productId "+productId+",credible "+credible);
							if(credible && purchaseState == 0) {
								Log.v("ScreenSplash", "any_rate : buy already");
								CalviTec.anyRateState = 400;
							} else {
								Log.v("ScreenSplash", "any_rate : not buy");
								CalviTec.anyRateState = 500;
							}
						} else if ("reduce_duration".equals(productId)) {
							Log.v("ScreenSplash", "reduce_duration : purchaseState "+purchaseState+" productId "+productId+",credible "+credible);
							if(credible && purchaseState == 0) {
								Log.v("ScreenSplash", "reduce_duration : buy already");
								CalviTec.reduceDurationState = 400;
							} else {
								Log.v("ScreenSplash", "reduce_duration : not buy");
								CalviTec.reduceDurationState = 500;
							}
						} else if ("extract_audio".equals(productId)) {
							Log.v("ScreenSplash", "extract_audio : purchaseState "+purchaseState+" productId "+productId+",credible "+credible);
							if(credible && purchaseState == 0) {
								Log.v("ScreenSplash", "extract_audio : buy already");
								CalviTec.extractAudioState = 400;
							} else {
								Log.v("ScreenSplash", "extract_audio : not buy");
								CalviTec.extractAudioState = 500;
							}
						} else if ("file_transfer".equals(productId)) {
							Log.v("ScreenSplash", "file_transfer : purchaseState "+purchaseState+" productId "+productId+",credible "+credible);
							if(credible && purchaseState == 0) {
								Log.v("ScreenSplash", "file_transfer : buy already");
								CalviTec.fileTransferState = 400;
							} else {
								Log.v("ScreenSplash", "file_transfer : not buy");
								CalviTec.fileTransferState = 500;
							}
						}
					} catch (JSONException e) {
						// fail to parse the inAppPurchaseData
					}
			}
		} else if(result.getInAppPurchaseDataList() == null) {
			// Reached only when the list is null, since any non-null list takes the loop branch
			// above.
			Log.v("ScreenSplash", "checkNoConsumableBuyStatus result.getInAppPurchaseDataList() == null.");
		}
	}

}
