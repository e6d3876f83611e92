/*
 * Logs why the owned-subscription query failed, telling IapApiException apart from any other
 * exception; nothing else is changed.
 */
package app.splash.iap;

import android.util.Log;

import cn.calvitec.pro.huawei.splash.ScreenSplash;

import com.huawei.hms.iap.IapApiException;

import d.c.f.a.c_2;

public class BuyStatusFailureCallback implements c_2 {
	public BuyStatusFailureCallback(ScreenSplash screenSplash) {
	}

	@Override
	public void onFailure(Exception exception) {
		Log.v("ScreenSplash", "checkBuyStatus == onFailure.");
		// Any exception that is not an IapApiException takes this branch, and so does a null
		// argument, because instanceof is false for null.
		if (!(exception instanceof IapApiException))
			Log.v("ScreenSplash", "Other external errors.");
		else {
			IapApiException iapException = (IapApiException) exception;
			iapException.getStatus();
			iapException.getStatusCode();
			Log.v("ScreenSplash", "IapApiException.");
		}
	}
}
