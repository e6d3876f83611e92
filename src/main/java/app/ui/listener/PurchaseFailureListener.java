/*
 * Failure callback for the purchase flow; it checks whether the exception is an IapApiException
 * and, if so, casts it and reads its status code.
 */
package app.ui.listener;

import cn.calvitec.pro.huawei.activity.MainActivity;

import com.huawei.hms.iap.IapApiException;

public class PurchaseFailureListener implements d.c.f.a.c_2 {
    public PurchaseFailureListener(MainActivity activity) {
    }

    @Override
    public void onFailure(Exception e) {
        // instanceof is false for null, so a null exception skips the cast.
        if (e instanceof IapApiException) {
            IapApiException exception = (IapApiException) e;
            exception.getStatusCode();
        }
    }
}
