package cn.calvitec.pro.huawei.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Collections;

import app.dialogs.CustomDialog;
import app.ui.listener.AppUpdateListener;
import app.ui.listener.BuyStatusFailureListener;
import app.ui.listener.DenyDialogListener;
import app.ui.listener.EnvReadyListener;
import app.ui.listener.FirstGuideAcceptClick;
import app.ui.listener.IapFailureListener;
import app.ui.listener.IapPurchaseFailureListener;
import app.ui.listener.MainMenuPopup;
import app.ui.listener.PermissionLinkSpan;
import app.ui.listener.PrivacyLinkSpan;
import app.ui.listener.ProductListListener;
import app.ui.listener.PurchaseFailureListener;
import app.ui.listener.PurchaseIntentSuccessListener;
import app.ui.listener.PurchaseStatusCallback;
import app.ui.listener.RightPopupMenu;

import cn.calvitec.pro.huawei.R;

import com.huawei.hms.iap.Iap;
import com.huawei.hms.iap.IapClient;
import com.huawei.hms.iap.entity.IsEnvReadyResult;
import com.huawei.hms.iap.entity.OwnedPurchasesReq;
import com.huawei.hms.iap.entity.OwnedPurchasesResult;
import com.huawei.hms.iap.entity.ProductInfoReq;
import com.huawei.hms.iap.entity.ProductInfoResult;
import com.huawei.hms.iap.entity.PurchaseIntentReq;
import com.huawei.hms.iap.entity.PurchaseIntentResult;
import com.huawei.hms.jos.AppUpdateClient;
import com.huawei.hms.jos.JosApps;
import com.umeng.analytics.MobclickAgent;

import d.c.f.a.e_2;

/**
 * Main screen, opened by the splash. It shows the first-run guide once, asks for the storage
 * permissions, checks the subscription and offers the purchase.
 */
public class MainActivity extends Activity {
    public Button buyRenewButton;
    public SharedPreferences preferences;

    public static void openHelpPage(MainActivity activity, String url, String title) {
        Intent intent = new Intent(activity, WebViewActivity.class);
        intent.setAction("android.intent.action.MAIN");
        intent.putExtra("HELP_URI", url);
        intent.putExtra("HELP_TITLE", title);
        activity.startActivity(intent);
    }

    // No valid subscription: show the price of the one-time purchase on the buy button.
    public static void queryOwnedPurchases(MainActivity activity) {
        ProductInfoReq req = new ProductInfoReq();
        req.setPriceType(IapClient.PriceType.IN_APP_NONCONSUMABLE);
        req.setProductIds(Collections.singletonList("limit_size"));
        e_2<ProductInfoResult> task = Iap.getIapClient(activity).obtainProductInfo(req);
        task.a(new ProductListListener(activity));
        task.a(new IapPurchaseFailureListener(activity));
    }

    public static void startPurchase(MainActivity activity) {
        PurchaseIntentReq req = new PurchaseIntentReq();
        req.setProductId("limit_size");
        req.setPriceType(IapClient.PriceType.IN_APP_NONCONSUMABLE);
        e_2<PurchaseIntentResult> task = Iap.getIapClient(activity).createPurchaseIntent(req);
        task.a(new PurchaseIntentSuccessListener(activity));
        task.a(new PurchaseFailureListener(activity));
    }

    public void checkBuyStatus() {
        OwnedPurchasesReq req = new OwnedPurchasesReq();
        req.setPriceType(IapClient.PriceType.IN_APP_SUBSCRIPTION);
        e_2<OwnedPurchasesResult> task = Iap.getIapClient(this).obtainOwnedPurchases(req);
        task.a(new PurchaseStatusCallback(this));
        task.a(new BuyStatusFailureListener(this));
    }

    public void checkEnvAndBuy() {
        e_2<IsEnvReadyResult> task = Iap.getIapClient(this).isEnvReady();
        task.a(new EnvReadyListener(this));
        task.a(new IapFailureListener(this, this));
    }

    // A paid tool opens when its one-time purchase is owned (400) or a subscription is valid (100).
    public void openPaidTool(Class<?> cls, int productState) {
        if (CalviTec.sortOrder == 100 || CalviTec.pageIndex == 100 || CalviTec.selectedCount == 100 || productState == 400) {
            Intent intent = new Intent(this, cls);
            intent.setAction("android.intent.action.MAIN");
            startActivity(intent);
        } else {
            checkEnvAndBuy();
        }
    }

    public void requestPermissions() {
        requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, R.string.main_activity_permission_deny_toast, Toast.LENGTH_SHORT).show();
                return;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_main);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.main_activity_title_bar);

        preferences = getSharedPreferences("CalviTecPreference", 0);
        preferences.edit().putBoolean("isSupportAndroidR", Build.VERSION.SDK_INT > 29).apply();

        buyRenewButton = (Button) findViewById(R.id.main_activity_buy_btn_id);
        buyRenewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkEnvAndBuy();
            }
        });

        final View moreImageView = findViewById(R.id.main_activity_more_image_view);
        moreImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new RightPopupMenu(MainActivity.this, moreImageView).showPopup();
            }
        });

        findViewById(R.id.main_activity_batch_btn_id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPaidTool(BatchActivity.class, CalviTec.batchCompressState);
            }
        });

        final View menuButton = findViewById(R.id.main_activity_menu_btn_id);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new MainMenuPopup(MainActivity.this, menuButton).showPopup();
            }
        });
        findViewById(R.id.main_activity_limitsize_btn_id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPaidTool(LimitSizeActivity.class, CalviTec.limitSizeState);
            }
        });
        findViewById(R.id.main_activity_reduce_btn_id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPaidTool(ReduceDurationActivity.class, CalviTec.reduceDurationState);
            }
        });

        if (preferences.getBoolean("isAppFirstGuide", true)) {
            showFirstGuide();
        } else {
            requestPermissions();
        }

        checkBuyStatus();

        AppUpdateClient client = JosApps.getAppUpdateClient(this);
        client.checkAppUpdate(this, new AppUpdateListener(client, this));
    }

    private void showFirstGuide() {
        CustomDialog dialog = new CustomDialog(this);
        dialog.setCancelable(false);
        dialog.show();
        SpannableStringBuilder text = new SpannableStringBuilder(getText(R.string.about_activity_privacy_title));
        text.setSpan(new PrivacyLinkSpan(this), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.append("\n");
        int start = text.length();
        text.append(getText(R.string.about_activity_permission_title));
        text.setSpan(new PermissionLinkSpan(this), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ((TextView) dialog.findViewById(R.id.custom_dialog_title_text_view_id)).setText(R.string.activity_dialog_alert_title);
        TextView message = (TextView) dialog.findViewById(R.id.custom_dialog_message_text_view_id);
        message.setText(text);
        message.setMovementMethod(LinkMovementMethod.getInstance());
        Button deny = (Button) dialog.findViewById(R.id.custom_dialog_cancel_button_id);
        deny.setText(R.string.activity_dialog_cancel);
        deny.setOnClickListener(new DenyDialogListener(this, dialog));
        Button accept = (Button) dialog.findViewById(R.id.custom_dialog_confirm_button_id);
        accept.setText(R.string.activity_dialog_confirm);
        accept.setOnClickListener(new FirstGuideAcceptClick(this, preferences, dialog));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.v("MainActivity", "onActivityResult " + requestCode + " " + resultCode);
        if (requestCode == 6666) {
            checkEnvAndBuy();
        } else if (requestCode == 6667) {
            checkBuyStatus();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        CalviTec.checkBackgroundTimeout();
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
