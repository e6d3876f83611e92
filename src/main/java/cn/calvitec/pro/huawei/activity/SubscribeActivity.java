package cn.calvitec.pro.huawei.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import cn.calvitec.pro.huawei.R;

import com.umeng.analytics.MobclickAgent;

import common.util.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SubscribeActivity extends Activity {
    /**
     * Row data for the adapter, one map per row, keyed by the three about_list_* names. The
     * adapter reads this same list, so the order of rows here is the position that onItemClick
     * receives.
     */
    public List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
    public SimpleAdapter adapter;
    public ListView listView;

    /**
     * A broadcast of cn.calvitec.pro.huawei.finish.activity closes this screen, so one send can
     * close every activity registered for that action.
     */
    public BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AppUtils.logIntent("onReceive: ", intent, "SubscribeActivity");
            finish();
        }
    };

    /**
     * 跳转到帮助页面
     */
    public static void openHelpPage(SubscribeActivity activity, String url) {
        Intent intent = new Intent(activity, WebViewActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.putExtra("HELP_URI", url);
        activity.startActivity(intent);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered before any layout work and paired with the unregisterReceiver call in
        // onDestroy.
        registerReceiver(finishReceiver, new IntentFilter("cn.calvitec.pro.huawei.finish.activity"));
        // The custom title has to be requested before setContentView, and its layout can only be
        // set after setContentView.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_about);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.about_activity_title_bar);

        TextView textView = (TextView) findViewById(R.id.about_activity_about_text_view);
        textView.setText(getString(R.string.popup_window_subscription_text));

        ImageView mBackImageView = (ImageView) findViewById(R.id.about_activity_back_image_view);
        mBackImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v("SubscribeActivity", "mBackImageView onClick");
                finish();
            }
        });

        listView = (ListView) findViewById(R.id.aboutList);
        // Starts from an empty list, so only the rows built below are shown.
        items.clear();

        HashMap<String, Object> item1 = new HashMap<String, Object>();
        item1.put("about_list_icon", R.drawable.buy);
        item1.put("about_list_title", (String) getText(R.string.about_activity_manage_subscript_title));
        item1.put("about_list_content", (String) getText(R.string.about_activity_manage_subscript));

        HashMap<String, Object> item2 = AppUtils.addListItem(items, item1);
        item2.put("about_list_icon", R.drawable.edit);
        item2.put("about_list_title", (String) getText(R.string.about_activity_edit_subscript_title));
        item2.put("about_list_content", (String) getText(R.string.about_activity_edit_subscript));

        Map<String, Object> item3 = AppUtils.addListItem(items, item2);
        item3.put("about_list_icon", R.drawable.help);
        item3.put("about_list_title", (String) getText(R.string.help_activity_cancel_auto_fee_name_title));
        item3.put("about_list_content", (String) getText(R.string.help_activity_cancel_auto_fee_name_title));
        items.add(item3);

        // Empty trailing row
        Map<String, Object> item4 = new HashMap<String, Object>();
        // This row sits at position 3, which matches no branch in onItemClick, so tapping it does
        // nothing.
        item4.put("about_list_icon", null);
        item4.put("about_list_title", null);
        item4.put("about_list_content", null);
        items.add(item4);

        // Each key in the from array feeds the view id at the same index: the icon goes to
        // aboutListItemPic, the title to aboutListItemTitle and the content to
        // aboutListItemContent.
        adapter = new SimpleAdapter(SubscribeActivity.this, items, R.layout.activity_about_list_item,
                new String[]{"about_list_icon", "about_list_title", "about_list_content"},
                new int[]{R.id.aboutListItemPic, R.id.aboutListItemTitle, R.id.aboutListItemContent});
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 opens the subscription management page without a sku.
                if (0 == position) {
                    Intent intent = new Intent("android.intent.action.VIEW");
                    Uri data = Uri.parse("pay://com.huawei.hwid.external/subscriptions?package=cn.calvitec.pro.huawei&appid=YOUR_APP_ID");
                    intent.setData(data);
                    startActivity(intent);
                } else if (1 == position) {
                    Intent intent = new Intent("android.intent.action.VIEW");
                    // The first of these static fields that equals 100 picks the sku, checked in
                    // this order: sortOrder gives one_month, pageIndex gives half_year,
                    // selectedCount gives one_year. If none is 100, the page opens without a sku.
                    // For example, sortOrder 5 with pageIndex 100 gives half_year_subscription.
                    if (CalviTec.sortOrder == 100) {
                        Uri data = Uri.parse("pay://com.huawei.hwid.external/subscriptions?package=cn.calvitec.pro.huawei&appid=YOUR_APP_ID&sku=one_month_subscription");
                        intent.setData(data);
                    } else if (CalviTec.pageIndex == 100) {
                        Uri data = Uri.parse("pay://com.huawei.hwid.external/subscriptions?package=cn.calvitec.pro.huawei&appid=YOUR_APP_ID&sku=half_year_subscription");
                        intent.setData(data);
                    } else if (CalviTec.selectedCount == 100) {
                        Uri data = Uri.parse("pay://com.huawei.hwid.external/subscriptions?package=cn.calvitec.pro.huawei&appid=YOUR_APP_ID&sku=one_year_subscription");
                        intent.setData(data);
                    } else {
                        Uri data = Uri.parse("pay://com.huawei.hwid.external/subscriptions?package=cn.calvitec.pro.huawei&appid=YOUR_APP_ID");
                        intent.setData(data);
                    }
                    startActivity(intent);
                } else if (2 == position) {
                    // Position 2 shows the bundled cancel-auto-fee page from the app's assets.
                    openHelpPage(SubscribeActivity.this, "file:///android_asset/cancel_auto_fee_cn.html");
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(finishReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // MobclickAgent.onResume here and MobclickAgent.onPause in onPause are called as a pair
        // from the matching lifecycle methods, so the Umeng analytics can time this screen.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
