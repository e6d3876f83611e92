/*
 * Handles a failed in-app purchase environment check for MainActivity. Only IapApiException
 * failures get a response. For one status code the login resolution is launched from mActivity;
 * for another, a toast says the area is not supported. Any other failure ends silently.
 */
package app.ui.listener;

import android.app.Activity;
import android.content.IntentSender;
import android.util.Log;
import android.widget.Toast;

import cn.calvitec.pro.huawei.R;
import cn.calvitec.pro.huawei.activity.MainActivity;

import com.huawei.hms.iap.IapApiException;
import com.huawei.hms.support.api.client.Status;

import d.c.f.a.c_2;

public class IapFailureListener implements c_2 {

    private final MainActivity context;
    private final Activity mActivity;

    public IapFailureListener(MainActivity ctx, Activity act) {
        context = ctx;
        this.mActivity = act;
    }

    @Override
    public void onFailure(Exception e) {
        // env error.
        if(e instanceof IapApiException) {
            IapApiException iapApiException = (IapApiException) e;
            Status status = iapApiException.getStatus();
            // For 60050, which the log calls not logged in, the status's resolution is started
            // with request code 6666, so its outcome returns to mActivity's onActivityResult under
            // that code. A SendIntentException ends the method with no message.
            if(status.getStatusCode() == 60050) {
                Log.v("MainActivity", "checkEnv : not login");
                if(status.hasResolution()) {
                    try {
                        status.startResolutionForResult(mActivity, 6666);
                        Log.v("MainActivity", "checkEnv : not login, try to login ");
                        return;
                    } catch (IntentSender.SendIntentException exp) {
                        return;
                    }
                }
            } else if(status.getStatusCode() == 60054) {
                // For 60054, the toast is shown on the MainActivity context.
                Log.v("MainActivity", "checkEnv : area not supported ");
                Toast t = Toast.makeText(context,
                        R.string.main_activity_iap_area_not_support_toast_text,
                        Toast.LENGTH_SHORT);
                t.show();
            }
        }
        return;
    }

}
