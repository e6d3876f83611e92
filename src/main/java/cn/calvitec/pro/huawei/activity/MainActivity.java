/*
 * Runs the home screen: it binds the Transcode service, wires the tool buttons and menus, and
 * drives Huawei in-app purchases for a subscription and for one-time products. Picking a video
 * sends an ffprobe command to the bound service with this activity as the callback, and each
 * result comes back through onNameResult, is posted to probeHandler and is stored in static
 * CalviTec fields. A paid tool opens only when CalviTec shows an owned product or a valid
 * subscription; otherwise purchaseProductId is set and checkEnvAndBuy starts the purchase.
 * onActivityResult reruns the purchase or status queries for request codes 6666 and 6667, and the
 * service bound in onCreate is unbound in onDestroy.
 */
package cn.calvitec.pro.huawei.activity;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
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
import java.util.zip.CRC32;

import app.dialogs.CustomDialog;
import app.splash.iap.NoConsumableSuccessCallback;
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
import app.ui.callback.NameResultCallback;
import app.util.FileUtils;

import cn.calvitec.pro.huawei.R;
import cn.calvitec.pro.huawei.transcode.Transcode;
import cn.calvitec.pro.huawei.transcode.TranscodeBinderInterface;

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
public class MainActivity extends Activity implements NameResultCallback {
    public Button buyRenewButton;
    public SharedPreferences preferences;
    public TextView noteTextView;
    /**
     * Absolute path of the last picked video, set by probeVideo; cases 11 and 100 of probeHandler
     * read it again when their results arrive.
     */
    public String videoPath;
    // The one-time product that the purchase flow sells: the Buy button's, or the paid tool's last tapped.
    public String purchaseProductId = "limit_size";
    /**
     * Reused for every probe: only the first count entries are filled each time, and count is
     * passed along with the array.
     */
    public String[] commandArgs = new String[256];
    /**
     * Null until onServiceConnected runs, so probeVideo refuses to start while the service is
     * still binding.
     */
    public TranscodeBinderInterface transcodeBinder;

    public ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service's binder is cast straight to the interface, so this relies on Transcode
            // returning a TranscodeBinderInterface from its onBind.
            transcodeBinder = (TranscodeBinderInterface) service;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    // Probe results of the picked video, kept in CalviTec for the mode screens. The modes open
    // once code 100 has set the input path.
    public Handler probeHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Every case that reads value expects a string; cases 14, 21, 22 and 31 also need
            // decimal digits, or the parse throws.
            String value = (String) msg.obj;
            switch (msg.what) {
                case 11:
                    // The format comes from the picked path itself, not from the message value.
                    CalviTec.appChannel = FileUtils.getFormat(videoPath);
                    break;
                case 14:
                    CalviTec.lastCheckTime = Long.parseLong(value);
                    CRC32 crc32 = new CRC32();
                    // appLabel is the CRC32 of the localized file-size label followed by the
                    // formatted size, stored as a decimal string.
                    crc32.update((getString(R.string.main_activity_filesize_text) + FileUtils.formatSize(CalviTec.lastCheckTime)).getBytes());
                    CalviTec.appLabel = String.valueOf(crc32.getValue());
                    break;
                case 20:
                    CalviTec.outputDirectory = value;
                    break;
                case 21:
                    CalviTec.width = Integer.parseInt(value);
                    break;
                case 22:
                    CalviTec.height = Integer.parseInt(value);
                    // Builds the resolution from the width stored earlier, so code 21 must arrive
                    // before code 22: width 1920 and value "1080" give "1920x1080".
                    CalviTec.sourcePath = CalviTec.width + "x" + value;
                    break;
                case 24:
                    CalviTec.targetPath = value;
                    break;
                case 30:
                    CalviTec.cachePath = value;
                    break;
                case 31:
                    CalviTec.audioChannel = Integer.parseInt(value);
                    break;
                case 33:
                    CalviTec.locale = value;
                    break;
                case 100:
                    CalviTec.deviceModel = videoPath;
                    noteTextView.setText(R.string.main_activity_parsed_video_text);
                    break;
                // Probe failure: the note goes back to its idle text and a toast reports it.
                case -200:
                    noteTextView.setText(R.string.main_activity_transcode_note_text);
                    Toast.makeText(MainActivity.this, R.string.main_activity_parse_failure_toast, Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
            // Returning false lets the Handler's own handleMessage run after this callback.
            return false;
        }
    });

    /**
     * Opens WebViewActivity with the page address and title under the extras HELP_URI and
     * HELP_TITLE.
     */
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
        // Always asks for the "limit_size" product alone, whatever purchaseProductId currently
        // holds; the success and failure listeners are both attached to the returned task.
        req.setProductIds(Collections.singletonList("limit_size"));
        e_2<ProductInfoResult> task = Iap.getIapClient(activity).obtainProductInfo(req);
        task.a(new ProductListListener(activity));
        task.a(new IapPurchaseFailureListener(activity));
    }

    public static void startPurchase(MainActivity activity) {
        PurchaseIntentReq req = new PurchaseIntentReq();
        // The caller must set purchaseProductId first: the Buy button sets "limit_size" and
        // openPaidTool sets the tapped tool's product.
        req.setProductId(activity.purchaseProductId);
        req.setPriceType(IapClient.PriceType.IN_APP_NONCONSUMABLE);
        e_2<PurchaseIntentResult> task = Iap.getIapClient(activity).createPurchaseIntent(req);
        task.a(new PurchaseIntentSuccessListener(activity));
        task.a(new PurchaseFailureListener(activity));
    }

    public void checkBuyStatus() {
        OwnedPurchasesReq req = new OwnedPurchasesReq();
        // Queries subscriptions only; one-time products are checked separately by
        // checkOwnedProducts.
        req.setPriceType(IapClient.PriceType.IN_APP_SUBSCRIPTION);
        e_2<OwnedPurchasesResult> task = Iap.getIapClient(this).obtainOwnedPurchases(req);
        task.a(new PurchaseStatusCallback(this));
        task.a(new BuyStatusFailureListener(this));
    }

    // Owned one-time purchases, mapped as the splash maps them, so that a bought tool opens at once.
    public void checkOwnedProducts() {
        OwnedPurchasesReq req = new OwnedPurchasesReq();
        req.setPriceType(IapClient.PriceType.IN_APP_NONCONSUMABLE);
        // Only a success callback is attached, and it receives null instead of this activity.
        Iap.getIapClient(this).obtainOwnedPurchases(req).a(new NoConsumableSuccessCallback(null));
    }

    public void checkEnvAndBuy() {
        e_2<IsEnvReadyResult> task = Iap.getIapClient(this).isEnvReady();
        task.a(new EnvReadyListener(this));
        task.a(new IapFailureListener(this, this));
    }

    // The button opens its paid tool; the purchase state is read when it is tapped.
    private void joinPaidTool(int buttonId, final Class<?> cls, final String productId) {
        // The listener captures cls and productId, so each of the six buttons keeps its own target
        // activity and product.
        findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPaidTool(cls, productId);
            }
        });
    }

    // The one-time purchase state that the splash's mapping (NoConsumableSuccessCallback) sets for a product.
    private static int productState(String productId) {
        switch (productId) {
            case "batch_compress":
                return CalviTec.batchCompressState;
            case "limit_size":
                return CalviTec.limitSizeState;
            case "any_rate":
                return CalviTec.anyRateState;
            case "reduce_duration":
                return CalviTec.reduceDurationState;
            case "extract_audio":
                return CalviTec.extractAudioState;
            // Any other id, "file_transfer" included, falls through to the file-transfer state.
            default:
                return CalviTec.fileTransferState;
        }
    }

    // A paid tool opens when its one-time purchase is owned (400) or a subscription is valid (100);
    // otherwise the purchase flow sells its product.
    public void openPaidTool(Class<?> cls, String productId) {
        // Example: tapping the any-rate button while anyRateState is 400 opens
        // AnySizeRateActivity; with none of the four values matching, purchaseProductId becomes
        // "any_rate" and the purchase flow starts.
        if (CalviTec.sortOrder == 100 || CalviTec.pageIndex == 100 || CalviTec.selectedCount == 100 || productState(productId) == 400) {
            Intent intent = new Intent(this, cls);
            intent.setAction("android.intent.action.MAIN");
            startActivity(intent);
        } else {
            purchaseProductId = productId;
            checkEnvAndBuy();
        }
    }

    // Probes the picked video through the service; the results arrive in onNameResult.
    public void probeVideo(Uri uri) {
        videoPath = FileUtils.getPathFromUri(this, uri);
        // Both a path that can't be resolved and a service that isn't bound yet stop here with a
        // toast, leaving the previous probe results untouched.
        if (videoPath == null || transcodeBinder == null) {
            Toast.makeText(this, R.string.main_activity_open_video_failure_toast_text, Toast.LENGTH_SHORT).show();
            return;
        }
        // Clears every field that probeHandler fills, so values from the previous video can't
        // survive a probe that reports only some of them.
        CalviTec.deviceModel = null;
        CalviTec.shareUri = uri;
        CalviTec.appChannel = null;
        CalviTec.lastCheckTime = 0;
        CalviTec.appLabel = null;
        CalviTec.outputDirectory = null;
        CalviTec.width = 0;
        CalviTec.height = 0;
        CalviTec.sourcePath = null;
        CalviTec.targetPath = null;
        CalviTec.cachePath = null;
        CalviTec.audioChannel = 0;
        CalviTec.locale = "";
        noteTextView.setText(R.string.main_activity_parsing_video_text);

        // With 8 cores the command reads ffprobe -threads 8 -show_format -show_streams -i <path>,
        // and count ends at 7.
        int count = 0;
        commandArgs[count++] = "ffprobe";
        commandArgs[count++] = "-threads";
        commandArgs[count++] = String.valueOf(Runtime.getRuntime().availableProcessors());
        commandArgs[count++] = "-show_format";
        commandArgs[count++] = "-show_streams";
        commandArgs[count++] = "-i";
        commandArgs[count++] = videoPath;
        // The callback is set before the probe starts, so the results reach onNameResult.
        transcodeBinder.setMediaInfoCallback(this);
        transcodeBinder.doFFmpegProbe(commandArgs, count);
    }

    @Override
    public void onNameResult(int code, String value) {
        // Posts the result to probeHandler, which was created on the main thread with the
        // activity, so the CalviTec fields and the note text are updated there in the order the
        // codes arrive.
        probeHandler.obtainMessage(code, value).sendToTarget();
    }

    public void requestPermissions() {
        // Both storage permissions share request code 1; onRequestPermissionsResult doesn't check
        // the code.
        requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // At most one toast: the loop returns at the first denied result, and an empty result
        // array (an interrupted request) shows nothing.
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
        // A window feature has to be requested before setContentView; the title layout can be set
        // only after the content is in place.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_main);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.main_activity_title_bar);

        // BIND_AUTO_CREATE starts the service if needed; the matching unbindService is in
        // onDestroy.
        bindService(new Intent(this, Transcode.class), connection, Context.BIND_AUTO_CREATE);

        // Mode 0 is MODE_PRIVATE. The flag written next is true only on API 30 and above without
        // legacy storage: on API 29 it is false whatever the storage mode.
        preferences = getSharedPreferences("CalviTecPreference", 0);
        // Android 11 storage (the app's own Movies folder, inputs through descriptors) where the
        // shared storage of older systems is not granted.
        preferences.edit().putBoolean("isSupportAndroidR", Build.VERSION.SDK_INT > 29 && !Environment.isExternalStorageLegacy()).apply();

        buyRenewButton = (Button) findViewById(R.id.main_activity_buy_btn_id);
        buyRenewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resets the product because an earlier tap on a paid tool may have left another
                // id in purchaseProductId.
                purchaseProductId = "limit_size";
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
        findViewById(R.id.main_activity_vout_image_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, ManageVoutActivity.class);
                // REORDER_TO_FRONT brings a running ManageVoutActivity forward instead of stacking
                // another instance.
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.setAction(Intent.ACTION_MAIN);
                startActivity(intent);
            }
        });

        joinPaidTool(R.id.main_activity_batch_btn_id, BatchActivity.class, "batch_compress");
        joinPaidTool(R.id.main_activity_anysizerate_btn_id, AnySizeRateActivity.class, "any_rate");
        joinPaidTool(R.id.main_activity_pcaccl_btn_id, PcAcclActivity.class, "file_transfer");
        joinPaidTool(R.id.main_activity_limitsize_btn_id, LimitSizeActivity.class, "limit_size");
        joinPaidTool(R.id.main_activity_reduce_btn_id, ReduceDurationActivity.class, "reduce_duration");
        joinPaidTool(R.id.main_activity_extract_audio_btn_id, ExtractAudioActivity.class, "extract_audio");

        noteTextView = (TextView) findViewById(R.id.main_activity_note_text_view_id);
        findViewById(R.id.main_activity_choose_vid_btn_id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The pick returns under request code 31415, which onActivityResult sends to
                // probeVideo.
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("video/*");
                startActivityForResult(intent, 31415);
            }
        });

        final View menuButton = findViewById(R.id.main_activity_menu_btn_id);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new MainMenuPopup(MainActivity.this, menuButton).showPopup();
            }
        });

        // The flag defaults to true, so a fresh install shows the guide; later launches go
        // straight to the permission request.
        if (preferences.getBoolean("isAppFirstGuide", true)) {
            showFirstGuide();
        } else {
            requestPermissions();
        }

        // Runs on every create, whether or not the guide is shown, so the purchase state loads
        // while the user reads it.
        checkBuyStatus();

        AppUpdateClient client = JosApps.getAppUpdateClient(this);
        client.checkAppUpdate(this, new AppUpdateListener(client, this));
    }

    private void showFirstGuide() {
        CustomDialog dialog = new CustomDialog(this);
        // Not cancelable, so the dialog closes only through its deny or accept button.
        dialog.setCancelable(false);
        dialog.show();
        SpannableStringBuilder text = new SpannableStringBuilder(getText(R.string.about_activity_privacy_title));
        text.setSpan(new PrivacyLinkSpan(this), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // With SPAN_EXCLUSIVE_EXCLUSIVE the appended newline stays outside the privacy link.
        text.append("\n");
        // Example: a 10-character privacy title takes 0 to 10, the newline sits at 10, and the
        // permission link starts at 11.
        int start = text.length();
        text.append(getText(R.string.about_activity_permission_title));
        text.setSpan(new PermissionLinkSpan(this), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ((TextView) dialog.findViewById(R.id.custom_dialog_title_text_view_id)).setText(R.string.activity_dialog_alert_title);
        TextView message = (TextView) dialog.findViewById(R.id.custom_dialog_message_text_view_id);
        message.setText(text);
        // LinkMovementMethod makes the two clickable spans respond to taps inside the message.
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
        // Request code 6666 restarts the environment check, and with it the purchase; 6667
        // refreshes both the subscription and the one-time purchase states.
        if (requestCode == 6666) {
            checkEnvAndBuy();
        } else if (requestCode == 6667) {
            checkBuyStatus();
            checkOwnedProducts();
        } else if (requestCode == 31415 && data != null) {
            probeVideo(data.getData());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the bindService call in onCreate.
        unbindService(connection);
    }

    @Override
    public void onResume() {
        super.onResume();
        CalviTec.checkBackgroundTimeout();
        // Settings may have hidden the output-videos icon.
        findViewById(R.id.main_activity_vout_image_view).setVisibility(preferences.getBoolean("isHideVoutIcon", false) ? View.GONE : View.VISIBLE);
        // Paired with MobclickAgent.onPause below so the analytics session follows the activity's
        // visible time.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
