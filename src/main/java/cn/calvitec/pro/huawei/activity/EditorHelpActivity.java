/*
 * Shows a four-row help menu and opens a bundled HTML page for the tapped row in WebViewActivity.
 * onCreate builds the row maps, binds them to the list through a SimpleAdapter and sets a click
 * listener in which the row position picks the asset path. For the feedback row, isChineseLocale
 * picks between the Chinese and English page. openHelpPage then starts the web view with the path
 * in the HELP_URI extra. helpReceiver is registered in onCreate and removed in onDestroy, and it
 * closes the screen when the shared finish broadcast arrives.
 */
package cn.calvitec.pro.huawei.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import cn.calvitec.pro.huawei.R;

import com.umeng.analytics.MobclickAgent;

import common.util.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class EditorHelpActivity extends Activity {
    public ListView listView;
    public SimpleAdapter adapter;
    /**
     * Row data for the adapter. Each map holds a drawable id under help_list_icon and a title
     * under help_list_title, and a map's list position is the position the click listener
     * receives.
     */
    public List<Map<String, Object>> helpItems = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This is zeroed on every create. onResume then calls CalviTec.checkBackgroundTimeout.
        CalviTec.backgroundTimestamp = 0;

        // Any broadcast with this action finishes the screen through helpReceiver. This
        // registration must stay paired with unregisterReceiver in onDestroy, which throws
        // IllegalArgumentException for a receiver that is not registered.
        registerReceiver(helpReceiver, new IntentFilter("cn.calvitec.pro.huawei.finish.activity"));

        // requestWindowFeature must run before setContentView, or Android throws. The custom title
        // layout is installed by setFeatureInt only after the content view exists.
        this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_help);
        this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.help_activity_title_bar);

        ImageView backImageView = findViewById(R.id.help_activity_back_image_view);
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.v("HelpActivity", "mBackImageView onClick");
                EditorHelpActivity.this.finish();
            }
        });

        listView = findViewById(R.id.helpList);
        listView.setVerticalScrollBarEnabled(false);
        listView.setFastScrollEnabled(false);
        // Starts the row list empty, so positions 0 to 3 match the rows built below in order.
        helpItems.clear();

        Map<String, Object> item1 = new HashMap<>();
        item1.put("help_list_icon", R.drawable.forward);
        // getText returns a CharSequence. The String cast holds only while the resource is plain
        // text, because a styled resource comes back as a Spanned.
        item1.put("help_list_title", (String) getText(R.string.help_activity_quick_manual_title));

        // item1 to item3 are each passed to AppUtils.addAndCreateNext together with helpItems, and
        // the map each call returns is filled as the next row. item4 goes into the list with a
        // direct add.
        Map<String, Object> item2 = AppUtils.addAndCreateNext(helpItems, item1);
        item2.put("help_list_icon", R.drawable.forward);
        item2.put("help_list_title", (String) getText(R.string.help_activity_fragment_manual_title));

        Map<String, Object> item3 = AppUtils.addAndCreateNext(helpItems, item2);
        item3.put("help_list_icon", R.drawable.forward);
        item3.put("help_list_title", (String) getText(R.string.help_activity_fast_out_diff_title));

        Map<String, Object> item4 = AppUtils.addAndCreateNext(helpItems, item3);
        item4.put("help_list_icon", R.drawable.forward);
        item4.put("help_list_title", (String) getText(R.string.help_activity_feedback_name_title));
        helpItems.add(item4);

        // The from keys and to ids pair by index: help_list_icon fills helpListItemPic and
        // help_list_title fills helpListItemTitle. SimpleAdapter sets an Integer value on an
        // ImageView as an image resource.
        adapter = new SimpleAdapter(this, helpItems, R.layout.activity_help_list_item,
                new String[]{"help_list_icon","help_list_title"},
                new int[]{R.id.helpListItemPic,R.id.helpListItemTitle});
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position follows row order in helpItems, so reordering the rows above means
                // reordering these branches as well. Any position outside 0 to 3 does nothing.
                int index = position;
                if (0 == index) {
                    if (isChineseLocale(EditorHelpActivity.this)) {
                        openHelpPage(EditorHelpActivity.this, "file:///android_asset/quick_manual_cn.html");
                    } else {
                        openHelpPage(EditorHelpActivity.this, "file:///android_asset/quick_manual_cn.html");
                    }
                }
                else if (1 == index) {
                    if (isChineseLocale(EditorHelpActivity.this)) {
                        openHelpPage(EditorHelpActivity.this, "file:///android_asset/fragment_manual_cn.html");
                    } else {
                        openHelpPage(EditorHelpActivity.this, "file:///android_asset/fragment_manual_cn.html");
                    }
                }
                else if (2 == index) {
                    if (isChineseLocale(EditorHelpActivity.this)) {
                        openHelpPage(EditorHelpActivity.this, "file:///android_asset/fastout_diff_cn.html");
                    } else {
                        openHelpPage(EditorHelpActivity.this, "file:///android_asset/fastout_diff_cn.html");
                    }
                }
                else if (3 == index) {
                    // Under a zh-CN or zh-TW locale the feedback row opens feedback_cn.html, and
                    // under any other locale it opens feedback_en.html.
                    if (isChineseLocale(EditorHelpActivity.this)) {
                        openHelpPage(EditorHelpActivity.this, "file:///android_asset/feedback_cn.html");
                    } else {
                        openHelpPage(EditorHelpActivity.this, "file:///android_asset/feedback_en.html");
                    }
                }
            }
        });
    }

    public BroadcastReceiver helpReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AppUtils.logIntent(
                    "onReceive: ", intent, "HelpActivity");
            // FormatActivity and FrameRateActivity register for the same action, so one broadcast
            // closes every one of these screens that is still alive.
            EditorHelpActivity.this.finish();
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(helpReceiver);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with MobclickAgent.onResume in onResume, so each span in which the screen is
        // visible is reported to the analytics library.
        MobclickAgent.onPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        CalviTec.checkBackgroundTimeout();
        MobclickAgent.onResume(this);
    }

    /**
     * Reads only Locale.getDefault(). The country is lowercased first, so CN and cn match alike.
     * zh with CN or TW becomes zh-CN or zh-TW and gives true. zh with HK stays zh and gives false.
     * The pt-BR and pt-PT tags are built but compare false.
     */
    public static boolean isChineseLocale(EditorHelpActivity activity) {
        boolean is = false;
        String pref;
        Locale locale = Locale.getDefault();
        String language = locale.getLanguage();
        String country = locale.getCountry().toLowerCase();
        if ("zh".equals(language)) {
            if ("cn".equals(country)) {
                language = "zh-CN";
            } else if ("tw".equals(country)) {
                language = "zh-TW";
            }
        } else if ("pt".equals(language)) {
            if ("br".equals(country)) {
                language = "pt-BR";
            } else if ("pt".equals(country)) {
                language = "pt-PT";
            }
        }
        pref = language;
        if (pref != null) {
            if (pref.trim().equals("zh-CN") || pref.trim().equals("zh-TW")) {
                is = true;
            } else {
                is = false;
            }
        }
        return is;
    }

    /**
     * The intent names WebViewActivity explicitly, so the class alone picks the target and the
     * MAIN action is carried along with it. The receiving screen reads the asset path from the
     * HELP_URI extra.
     */
    public static void openHelpPage(EditorHelpActivity act, String uri) {
        Intent intent = new Intent(act, WebViewActivity.class);
        intent.setAction("android.intent.action.MAIN");
        intent.putExtra("HELP_URI" , uri);
        act.startActivity(intent);
    }
}
