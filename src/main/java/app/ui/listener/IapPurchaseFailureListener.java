/*
 * Failure callback for an HMS IAP purchase request. When the exception is an IapApiException it
 * reads the status and status code from it; other exceptions get no handling. The activity passed
 * to the constructor is not kept.
 */
package app.ui.listener;

import cn.calvitec.pro.huawei.activity.MainActivity;

import com.huawei.hms.iap.IapApiException;
import com.huawei.hms.support.api.client.Status;

/**
 *  Description: Failure listener of the purchase request.
 */
public class IapPurchaseFailureListener implements d.c.f.a.c_2 {

    public IapPurchaseFailureListener(MainActivity activity){}

    @Override
    public void onFailure(Exception e) {
        if (e instanceof IapApiException) {
            IapApiException apiException = (IapApiException) e;
            Status status = apiException.getStatus();
            int errorCode = apiException.getStatusCode();
        }
    }
}
