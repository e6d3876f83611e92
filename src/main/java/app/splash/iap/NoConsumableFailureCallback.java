package app.splash.iap;

import android.util.Log;

import cn.calvitec.pro.huawei.splash.ScreenSplash;

import com.huawei.hms.iap.IapApiException;

import d.c.f.a.c_2;

/**
 * Logs why the owned-purchases query for one-time products failed; no feature flag on CalviTec is
 * changed here.
 */
public class NoConsumableFailureCallback implements c_2 {
	public NoConsumableFailureCallback(ScreenSplash screenSplash) {
	}

	@Override
	public void onFailure(Exception exception) {
		Log.v("ScreenSplash", "checkNoConsumableBuyStatus == onFailure.");
		if (!(exception instanceof IapApiException))
			Log.v("ScreenSplash", "checkNoConsumableBuyStatus : Other external errors.");
		else {
			IapApiException iapException = (IapApiException) exception;
			iapException.getStatus();
			iapException.getStatusCode();
			Log.v("ScreenSplash", "checkNoConsumableBuyStatus : IapApiException.");
		}
	}
}
