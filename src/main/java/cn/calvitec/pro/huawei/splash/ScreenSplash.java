/*
 * Runs the launch screen: one second after onCreate a posted Runnable opens MainActivity and
 * finishes this activity. Meanwhile onCreate clears the CalviTec purchase and feature statics and
 * asks the IAP client whether its environment is ready. On success it turns debug mode on, reloads
 * owned subscriptions through loadOwnedPurchases and then owned non-consumable purchases, passing
 * each result to callback classes given this activity. On failure it turns debug mode off and only
 * logs two known status codes. The delayed redirect does not wait for any IAP result.
 */
package cn.calvitec.pro.huawei.splash;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;

import app.splash.iap.BuyStatusFailureCallback;
import app.splash.iap.BuyStatusSuccessCallback;
import app.splash.iap.NoConsumableFailureCallback;
import app.splash.iap.NoConsumableSuccessCallback;
import app.splash.iap.SplashBackgroundView;

import cn.calvitec.pro.huawei.activity.MainActivity;
import cn.calvitec.pro.huawei.activity.CalviTec;

import com.huawei.hms.iap.Iap;
import com.huawei.hms.iap.IapApiException;
import com.huawei.hms.iap.IapClient;
import com.huawei.hms.iap.entity.IsEnvReadyResult;
import com.huawei.hms.iap.entity.OrderStatusCode;
import com.huawei.hms.iap.entity.OwnedPurchasesReq;
import com.huawei.hms.iap.entity.OwnedPurchasesResult;
import com.huawei.hms.support.api.client.Status;

import d.c.f.a.c_2;
import d.c.f.a.d_2;
import d.c.f.a.e_2;

/**
 * Splash screen shown at launch. It shows a background view for one second, then opens
 * MainActivity. Meanwhile it resets the purchase state held in CalviTec statics and reloads it
 * through the IAP client.
 */
public class ScreenSplash extends Activity {

    /**
     * Zeroes the sort, page and selection counters, then asks an IAP client built on the
     * application context for owned IN_APP_SUBSCRIPTION purchases. It hands the returned task a
     * BuyStatusSuccessCallback and a BuyStatusFailureCallback, both holding the given activity. It
     * is static and takes the activity as a parameter, so the anonymous success handler in
     * onCreate calls it with ScreenSplash.this.
     */
    public static void loadOwnedPurchases(ScreenSplash screenSplash) {
        CalviTec.sortOrder = 0;
        CalviTec.pageIndex = 0;
        CalviTec.selectedCount = 0;

        OwnedPurchasesReq ownedPurchasesReq = new OwnedPurchasesReq();
        ownedPurchasesReq.setPriceType(IapClient.PriceType.IN_APP_SUBSCRIPTION);

        e_2<OwnedPurchasesResult> ownedPurchaseTask = Iap.getIapClient(screenSplash.getApplicationContext()).obtainOwnedPurchases(ownedPurchasesReq);
        ownedPurchaseTask.a(new BuyStatusSuccessCallback(screenSplash));
        ownedPurchaseTask.a(new BuyStatusFailureCallback(screenSplash));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        SplashBackgroundView splashBgView = new SplashBackgroundView(this);

        // Android requires window features to be requested before content is added; calling this
        // after setContentView throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // No Titlebar
        setContentView(splashBgView);

        // A Handler created with no arguments in onCreate posts to the main thread, so this
        // Runnable runs on the UI thread after 1000 ms. Finishing after startActivity keeps the
        // splash off the back stack, so Back from MainActivity does not return here.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {

                Intent intent = new Intent(ScreenSplash.this, MainActivity.class);
                startActivity(intent);

                // Transfer to MainActivity
                ScreenSplash.this.finish();
            }

        }, 1000);

        // Statics outlive an activity within the same process, so each launch clears every flag
        // first. Values from an earlier launch are not read before the IAP results set them again.
        CalviTec.subscriptionActive = false;
        CalviTec.sortOrder = 0;
        CalviTec.pageIndex = 0;
        CalviTec.selectedCount = 0;
        CalviTec.batchCompressState = 0;
        CalviTec.limitSizeState = 0;
        CalviTec.anyRateState = 0;
        CalviTec.reduceDurationState = 0;
        CalviTec.extractAudioState = 0;
        CalviTec.fileTransferState = 0;

        e_2<IsEnvReadyResult> checkEnvTask = Iap.getIapClient(this.getApplicationContext()).isEnvReady();

        checkEnvTask.a(new d_2() {
            @Override
            public void onSuccess(Object object) {
                IsEnvReadyResult isEnvReadyResult = (IsEnvReadyResult)object;

                Log.v("ScreenSplash", "checkEnv : success");

                // Debug mode follows the environment check: true here when IAP is ready, false in
                // the failure handler below.
                CalviTec.setDebugMode(true);

                // Runs only after the environment check succeeds. If the check fails, the counters
                // and flags stay at the zeros set above.
                loadOwnedPurchases(ScreenSplash.this);

                // Defaults before the non-consumable purchases are loaded
                CalviTec.batchCompressState = 500;
                CalviTec.limitSizeState = 500;
                CalviTec.anyRateState = 500;
                CalviTec.reduceDurationState = 500;
                CalviTec.extractAudioState = 500;
                CalviTec.fileTransferState = 500;

                // A separate query from loadOwnedPurchases: it asks for non-consumable purchases,
                // with its own success and failure classes. The 500 defaults above are set before
                // this request is made.
                OwnedPurchasesReq ownedPurchasesReq = new OwnedPurchasesReq();
                ownedPurchasesReq.setPriceType(IapClient.PriceType.IN_APP_NONCONSUMABLE);

                e_2<OwnedPurchasesResult> ownedPurchaseNoConsumeTask = Iap.getIapClient(ScreenSplash.this.getApplicationContext()).obtainOwnedPurchases(ownedPurchasesReq);
                ownedPurchaseNoConsumeTask.a(new NoConsumableSuccessCallback(ScreenSplash.this));
                ownedPurchaseNoConsumeTask.a(new NoConsumableFailureCallback(ScreenSplash.this));
            }
        });

        checkEnvTask.a(new c_2() {
            @Override
            public void onFailure(Exception e) {
                // 设置调试模式
                CalviTec.setDebugMode(false);

                // Only IapApiException is inspected, and only the not-logged-in and
                // unsupported-area codes are logged. Any other exception or status code is dropped
                // after debug mode is switched off.
                if(e instanceof IapApiException) {
                    IapApiException apiException = (IapApiException)e;
                    Status status = apiException.getStatus();

                    if(status.getStatusCode() == OrderStatusCode.ORDER_HWID_NOT_LOGIN) {
                        Log.v("ScreenSplash", "checkEnv : not login");
                    } else if (status.getStatusCode() == OrderStatusCode.ORDER_ACCOUNT_AREA_NOT_SUPPORTED) {
                        Log.v("ScreenSplash", "checkEnv : area not supported ");
                    }
                }
            }
        });
    }

    /**
     * Returning true consumes every key, Back included, so the default handling never runs and the
     * user cannot leave during the one-second delay.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return true;
    }
}
