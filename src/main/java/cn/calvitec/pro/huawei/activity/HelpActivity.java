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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class HelpActivity extends Activity {

    public ListView listView;
    /**
     * Rows for the adapter. Each map holds a drawable id under help_list_icon and a title String
     * under help_list_title, and a row's index here is the position the click listener receives.
     */
    public List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
    public SimpleAdapter adapter;

    /**
     * Finishes this screen when a broadcast with the finish action registered in onCreate arrives.
     */
    public BroadcastReceiver finishReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.v("HelpActivity", "onReceive: " + intent.getAction());
            finish();
        }

    };

    /* Judge whether current language is Chinese. */
    public static boolean isChineseLocale(HelpActivity activity) {
        // Builds a language tag from the default Locale and returns true only for zh-CN or zh-TW.
        // The country is lowercased first, so zh_CN becomes "zh-CN" and returns true. zh with
        // another country, such as HK, leaves the tag null, falls back to the bare "zh" and
        // returns false. Portuguese locales yield pt-BR, pt-PT or "pt", none of which is accepted.
        String chineseLanguage = null;
        String language = Locale.getDefault().getLanguage();
        String country = Locale.getDefault().getCountry().toLowerCase();

        if ("zh".equals(language)) {
            if ("cn".equals(country)) {
                chineseLanguage = "zh-CN";
            } else if ("tw".equals(country)) {
                chineseLanguage = "zh-TW";
            }
        } else if ("pt".equals(language)) {
            if ("br".equals(country)) {
                chineseLanguage = "pt-BR";
            } else if ("pt".equals(country)) {
                chineseLanguage = "pt-PT";
            }
        }

        if (null == chineseLanguage) {
            chineseLanguage = language;
        }

        // Only the two zh tags count; a bare language code from the fallback above, including
        // "zh", gives false.
        if (chineseLanguage != null && (chineseLanguage.trim().equals("zh-CN")
                || chineseLanguage.trim().equals("zh-TW"))) {
            return true;
        }

        return false;
    }

    /**
     * Starts WebViewActivity with the page URI carried in the HELP_URI extra. The activity
     * argument supplies the context for both the explicit intent and startActivity.
     */
    public static void openHelpPage(HelpActivity activity, String helpUri) {
        Intent intent = new Intent(activity, WebViewActivity.class);
        intent.setAction("android.intent.action.MAIN");
        intent.putExtra("HELP_URI", helpUri);
        activity.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set to 0 every time this screen is created, before onResume calls
        // CalviTec.checkBackgroundTimeout.
        CalviTec.backgroundTimestamp = 0L;

        // Same finish action as FunctionActivity; the receiver is removed again in onDestroy.
        IntentFilter filter = new IntentFilter("cn.calvitec.pro.huawei.finish.activity");
        registerReceiver(finishReceiver, filter);

        // Must come before setContentView; setFeatureInt after it then installs the help title bar
        // layout.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

        setContentView(R.layout.activity_help);

        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
                R.layout.help_activity_title_bar);

        /* Initialize widgets. */
        ImageView backIV = (ImageView)findViewById(R.id.help_activity_back_image_view);
        // The back icon in the custom title bar only finishes this screen.
        backIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v("HelpActivity", "mBackImageView onClick");
                HelpActivity.this.finish();
            }
        });

        listView = (ListView)findViewById(R.id.helpList);
        listView.setVerticalScrollBarEnabled(false);
        listView.setFastScrollEnabled(false);

        /* Initialize data. */
        items.clear();
        // items.clear() above leaves the list empty, so it ends up holding exactly the eighteen
        // entries that positions 0 to 17 below expect. Each entry gets its own new HashMap.
        // Reusing one map would make every row show the last title, because the list stores
        // references.
        Map<String, Object> item = new HashMap<String, Object>();
        item.put("help_list_icon", R.drawable.forward);
        // getText returns a styled CharSequence when a resource contains markup, and the cast to
        // String would then throw. These title resources must therefore be plain text.
        item.put("help_list_title", (String)(getText(
                R.string.help_activity_basic_manual_title)));
        items.add(item);

        item = new HashMap<String, Object>();
        item.put("help_list_icon", R.drawable.forward);
        item.put("help_list_title", (String)(getText(
                R.string.help_activity_basic_acknolege_title)));
        items.add(item);

        item = new HashMap<String, Object>();
        item.put("help_list_icon", R.drawable.forward);
        item.put("help_list_title", (String)(getText(
                R.string.help_activity_quick_mode_title)));
        items.add(item);

        item = new HashMap<String, Object>();
        item.put("help_list_icon", R.drawable.forward);
        item.put("help_list_title", (String)(getText(
                R.string.help_activity_compress_video_title)));
        items.add(item);

        item = new HashMap<String, Object>();
        item.put("help_list_icon", R.drawable.forward);
        item.put("help_list_title", (String)(getText(
                R.string.help_activity_introduce_advance_title)));
        items.add(item);

        item = new HashMap<String, Object>();
        item.put("help_list_icon", R.drawable.forward);
        item.put("help_list_title", (String)(getText(
                R.string.help_activity_about_test_title)));
        items.add(item);

        item = new HashMap<String, Object>();
        item.put("help_list_icon", R.drawable.forward);
        item.put("help_list_title", (String)(getText(
                R.string.help_activity_damon_transcode_title)));
        items.add(item);

        item = new HashMap<String, Object>();
        item.put("help_list_icon", R.drawable.forward);
        item.put("help_list_title", (String)(getText(
                R.string.help_activity_resolution_title)));
        items.add(item);

        item = new HashMap<String, Object>();
        item.put("help_list_icon", R.drawable.forward);
        item.put("help_list_title", (String)(getText(
                R.string.help_activity_video_quality_title)));
        items.add(item);

        item = new HashMap<String, Object>();
        item.put("help_list_icon", R.drawable.forward);
        item.put("help_list_title", (String)(getText(
                R.string.help_activity_video_framerate_title)));
        items.add(item);

        item = new HashMap<String, Object>();
        item.put("help_list_icon", R.drawable.forward);
        item.put("help_list_title", (String)(getText(
                R.string.help_activity_video_format_title)));
        items.add(item);

        item = new HashMap<String, Object>();
        item.put("help_list_icon", R.drawable.forward);
        item.put("help_list_title", (String)(getText(
                R.string.help_activity_video_codec_title)));
        items.add(item);

        item = new HashMap<String, Object>();
        item.put("help_list_icon", R.drawable.forward);
        item.put("help_list_title", (String)(getText(
                R.string.help_activity_audio_codec_title)));
        items.add(item);

        item = new HashMap<String, Object>();
        item.put("help_list_icon", R.drawable.forward);
        item.put("help_list_title", (String)(getText(
                R.string.help_activity_bitrate_title)));
        items.add(item);

        item = new HashMap<String, Object>();
        item.put("help_list_icon", R.drawable.forward);
        item.put("help_list_title", (String)(getText(
                R.string.help_activity_share_to_title)));
        items.add(item);

        item = new HashMap<String, Object>();
        item.put("help_list_icon", R.drawable.forward);
        item.put("help_list_title", (String)(getText(
                R.string.help_activity_share_from_title)));
        items.add(item);

        /* The circle transcode entry is built but not added to the list. */
        item = new HashMap<String, Object>();
        item.put("help_list_icon", R.drawable.forward);
        item.put("help_list_title", (String)(getText(
                R.string.help_activity_circle_transcode_title)));

        // The circle transcode map is never added, so the output-file-name entry sits at position
        // 16 and feedback at 17. Adding that entry back would shift both and require renumbering
        // the click handler.
        item = new HashMap<String, Object>();
        item.put("help_list_icon", R.drawable.forward);
        item.put("help_list_title", (String)(getText(
                R.string.help_activity_out_file_name_title)));
        items.add(item);

        item = new HashMap<String, Object>();
        item.put("help_list_icon", R.drawable.forward);
        item.put("help_list_title", (String)(getText(
                R.string.help_activity_feedback_name_title)));
        items.add(item);

        // The from and to arrays pair by index: for each row of activity_help_list_item, the icon
        // key fills helpListItemPic and the title key fills helpListItemTitle.
        adapter = new SimpleAdapter(HelpActivity.this, items,
                R.layout.activity_help_list_item,
                new String[]{"help_list_icon","help_list_title"},
                new int[]{R.id.helpListItemPic, R.id.helpListItemTitle});
        // items is fully built before the adapter is attached and is not changed afterwards, so no
        // data-change notification is needed.
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            /* Open corresponding web view when the item is clicked. */
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Position equals the row's index in items; for example, tapping the eighth row,
                // the resolution topic, gives 7. Positions 0, 2, 4, 5, 6 and 9 always open their
                // _cn page, and the rest ask isChineseLocale.
                if (0 == position) {
                    String helpUri = "file:///android_asset/manual_cn.html";
                    openHelpPage(HelpActivity.this, helpUri);

                } else if (1 == position) {
                    // Under a zh_CN or zh_TW default locale the _cn page opens; under any other
                    // locale the _en page opens.
                    if (isChineseLocale(HelpActivity.this)) {
                        String helpUri = "file:///android_asset/media_basic_cn.html";
                        openHelpPage(HelpActivity.this, helpUri);

                    } else {
                        String helpUri = "file:///android_asset/media_basic_en.html";
                        openHelpPage(HelpActivity.this, helpUri);
                    }

                } else if (2 == position) {
                    String helpUri = "file:///android_asset/quick_mode_cn.html";
                    openHelpPage(HelpActivity.this, helpUri);

                } else if (3 == position) {
                    if (isChineseLocale(HelpActivity.this)) {
                        String helpUri = "file:///android_asset/transcode_cn.html";
                        openHelpPage(HelpActivity.this, helpUri);

                    } else {
                        String helpUri = "file:///android_asset/transcode_en.html";
                        openHelpPage(HelpActivity.this, helpUri);
                    }

                } else if (4 == position) {
                    String helpUri = "file:///android_asset/advance_cn.html";
                    openHelpPage(HelpActivity.this, helpUri);

                } else if (5 == position) {
                    String helpUri = "file:///android_asset/about_test_cn.html";
                    openHelpPage(HelpActivity.this, helpUri);

                } else if (6 == position) {
                    String helpUri = "file:///android_asset/damon_cn.html";
                    openHelpPage(HelpActivity.this, helpUri);

                } else if (7 == position) {
                    if (isChineseLocale(HelpActivity.this)) {
                        String helpUri = "file:///android_asset/resolution_cn.html";
                        openHelpPage(HelpActivity.this, helpUri);

                    } else {
                        String helpUri = "file:///android_asset/resolution_en.html";
                        openHelpPage(HelpActivity.this, helpUri);
                    }

                } else if (8 == position) {
                    if (isChineseLocale(HelpActivity.this)) {
                        String helpUri = "file:///android_asset/quality_cn.html";
                        openHelpPage(HelpActivity.this, helpUri);

                    } else {
                        String helpUri = "file:///android_asset/quality_en.html";
                        openHelpPage(HelpActivity.this, helpUri);
                    }

                } else if (9 == position) {
                    String helpUri = "file:///android_asset/framerate_cn.html";
                    openHelpPage(HelpActivity.this, helpUri);

                } else if (10 == position) {
                    if (isChineseLocale(HelpActivity.this)) {
                        String helpUri = "file:///android_asset/format_cn.html";
                        openHelpPage(HelpActivity.this, helpUri);

                    } else {
                        String helpUri = "file:///android_asset/format_en.html";
                        openHelpPage(HelpActivity.this, helpUri);
                    }

                } else if (11 == position) {
                    if (isChineseLocale(HelpActivity.this)) {
                        String helpUri = "file:///android_asset/vcodec_cn.html";
                        openHelpPage(HelpActivity.this, helpUri);

                    } else {
                        String helpUri = "file:///android_asset/vcodec_en.html";
                        openHelpPage(HelpActivity.this, helpUri);
                    }

                } else if (12 == position) {
                    if (isChineseLocale(HelpActivity.this)) {
                        String helpUri = "file:///android_asset/acodec_cn.html";
                        openHelpPage(HelpActivity.this, helpUri);

                    } else {
                        String helpUri = "file:///android_asset/acodec_en.html";
                        openHelpPage(HelpActivity.this, helpUri);
                    }

                } else if (13 == position) {
                    if (isChineseLocale(HelpActivity.this)) {
                        String helpUri = "file:///android_asset/bitrate_cn.html";
                        openHelpPage(HelpActivity.this, helpUri);

                    } else {
                        String helpUri = "file:///android_asset/bitrate_en.html";
                        openHelpPage(HelpActivity.this, helpUri);
                    }

                } else if (14 == position) {
                    if (isChineseLocale(HelpActivity.this)) {
                        String helpUri = "file:///android_asset/share_to_cn.html";
                        openHelpPage(HelpActivity.this, helpUri);

                    } else {
                        String helpUri = "file:///android_asset/share_to_en.html";
                        openHelpPage(HelpActivity.this, helpUri);
                    }

                } else if (15 == position) {
                    if (isChineseLocale(HelpActivity.this)) {
                        String helpUri = "file:///android_asset/share_from_cn.html";
                        openHelpPage(HelpActivity.this, helpUri);

                    } else {
                        String helpUri = "file:///android_asset/share_from_en.html";
                        openHelpPage(HelpActivity.this, helpUri);
                    }

                } else if (16 == position) {
                    if (isChineseLocale(HelpActivity.this)) {
                        String helpUri = "file:///android_asset/out_name_cn.html";
                        openHelpPage(HelpActivity.this, helpUri);

                    } else {
                        String helpUri = "file:///android_asset/out_name_en.html";
                        openHelpPage(HelpActivity.this, helpUri);
                    }

                } else if (17 == position) {
                    // Any position outside 0 to 17 matches no branch and the tap does nothing; the
                    // eighteen rows built above produce only positions 0 to 17.
                    if (isChineseLocale(HelpActivity.this)) {
                        String helpUri = "file:///android_asset/feedback_cn.html";
                        openHelpPage(HelpActivity.this, helpUri);

                    } else {
                        String helpUri = "file:///android_asset/feedback_en.html";
                        openHelpPage(HelpActivity.this, helpUri);
                    }
                }
            }

        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with registerReceiver in onCreate, so each instance unregisters the receiver it
        // registered.
        unregisterReceiver(finishReceiver);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Umeng's onPause here and onResume below are called as a pair for each visit to this
        // screen.
        MobclickAgent.onPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every return to the foreground, before the analytics resume call; on the first
        // resume it follows onCreate's reset of backgroundTimestamp.
        CalviTec.checkBackgroundTimeout();
        MobclickAgent.onResume(this);
    }
}
