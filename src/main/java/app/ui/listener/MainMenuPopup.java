package app.ui.listener;

import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.Toast;

import cn.calvitec.pro.huawei.R;
import cn.calvitec.pro.huawei.activity.CoverActivity;
import cn.calvitec.pro.huawei.activity.CropActivity;
import cn.calvitec.pro.huawei.activity.CalviTec;
import cn.calvitec.pro.huawei.activity.EditorActivity;
import cn.calvitec.pro.huawei.activity.FunctionActivity;
import cn.calvitec.pro.huawei.activity.GifActivity;
import cn.calvitec.pro.huawei.activity.HardwareActivity;
import cn.calvitec.pro.huawei.activity.MainActivity;
import cn.calvitec.pro.huawei.activity.ManageAoutActivity;
import cn.calvitec.pro.huawei.activity.RotateActivity;
import cn.calvitec.pro.huawei.activity.ShortcutActivity;
import cn.calvitec.pro.huawei.activity.SubscribeActivity;
import cn.calvitec.pro.huawei.activity.TranscodeActivity;

/**
 * The main screen's tools menu. Each item's listener closes the window and launches the item's
 * screen by its code.
 */
public class MainMenuPopup {

    public MainActivity activity;
    public PopupWindow window;
    public View anchorView;

    public MainMenuPopup(MainActivity activity, View anchorView) {
        this.activity = activity;
        this.anchorView = anchorView;
    }

    public void showPopup() {
        View popupView = LayoutInflater.from(activity).inflate(R.layout.popup_window_layout_main, null);
        window = new PopupWindow(popupView, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, true);
        window.setTouchable(true);
        window.setOutsideTouchable(true);

        popupView.findViewById(R.id.main_popup_hardware_text_view_id).setOnClickListener(new ChoiceListener1(this));
        popupView.findViewById(R.id.main_popup_auto_text_view_id).setOnClickListener(new ModeSelectClickListener(this));
        popupView.findViewById(R.id.main_popup_shortcut_text_view_id).setOnClickListener(new ModeSelectAltClickListener(this));
        popupView.findViewById(R.id.main_popup_rotate_text_view_id).setOnClickListener(new ChoiceListener4(this));
        popupView.findViewById(R.id.main_popup_editor_text_view_id).setOnClickListener(new ChoiceListener5(this));
        popupView.findViewById(R.id.main_popup_cover_text_view_id).setOnClickListener(new ChoiceListener6(this));
        popupView.findViewById(R.id.main_popup_pro_text_view_id).setOnClickListener(new ModeSelectOtherClickListener(this));
        popupView.findViewById(R.id.main_popup_aout_text_view_id).setOnClickListener(new MenuDismissListener(this));
        popupView.findViewById(R.id.main_popup_crop_text_view_id).setOnClickListener(new MenuCropClick(this));
        popupView.findViewById(R.id.main_popup_gif_text_view_id).setOnClickListener(new MenuGifClick(this));
        popupView.findViewById(R.id.main_popup_subscription_text_view_id).setOnClickListener(new ChoiceListener12(this));
        // Settings can hide the pro mode item.
        if (activity.preferences.getBoolean("ishideAdvanceButton", false)) {
            popupView.findViewById(R.id.main_popup_pro_text_view_id).setVisibility(View.GONE);
        }

        window.showAsDropDown(anchorView, 0, 30);
    }

    /**
     * Codes: 1 hardware, 2 auto mode, 3 shortcut mode, 4 rotate, 5 cut editor, 6 cover, 7 pro
     * mode, 8 audio outputs, 10 crop, 11 GIF, 12 subscription. The three modes (work mode 0, 1,
     * 2 in CalviTec.batchSize) open only once a picked video is probed.
     */
    public static void launchActivity(MainMenuPopup popup, int code) {
        Class<?> cls;
        if ((code == 2 || code == 3 || code == 7) && CalviTec.deviceModel == null) {
            Toast.makeText(popup.activity, R.string.transcode_activity_infile_null_toast_text, Toast.LENGTH_SHORT).show();
            return;
        }
        switch (code) {
            case 1:
                cls = HardwareActivity.class;
                break;
            case 2:
                CalviTec.batchSize = 0;
                cls = TranscodeActivity.class;
                break;
            case 3:
                CalviTec.batchSize = 1;
                cls = ShortcutActivity.class;
                break;
            case 4:
                cls = RotateActivity.class;
                break;
            case 5:
                cls = EditorActivity.class;
                break;
            case 6:
                cls = CoverActivity.class;
                break;
            case 7:
                CalviTec.batchSize = 2;
                cls = FunctionActivity.class;
                break;
            case 8:
                cls = ManageAoutActivity.class;
                break;
            case 10:
                cls = CropActivity.class;
                break;
            case 11:
                cls = GifActivity.class;
                break;
            case 12:
                cls = SubscribeActivity.class;
                break;
            default:
                Log.v("MainActivity", "launchActivity: no screen for " + code);
                return;
        }
        Intent intent = new Intent(popup.activity, cls);
        intent.setAction("android.intent.action.MAIN");
        popup.activity.startActivity(intent);
    }
}
