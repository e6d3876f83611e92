/*
 * Builds a fixed about screen as a list of icon, title and content rows and reacts to taps on
 * them. onCreate fills the items list through AppUtils.addItem, binds it with a SimpleAdapter, and
 * routes taps by row position. Some rows open bundled HTML pages in WebViewActivity through
 * openHelpPage, the website row sends an ACTION_VIEW intent, and repeated taps on the first row
 * reset a stored counter. A broadcast of the shared finish action closes the screen, and
 * MobclickAgent is told of each resume and pause.
 */
package cn.calvitec.pro.huawei.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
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
import java.util.Map;

public class AboutActivity extends Activity {

	public List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
	
	public ListView listView;
	
	public SimpleAdapter adapter;

	
	/**
	 * Closes this screen when the finish action registered in onCreate is broadcast;
	 * AcodecActivity listens for the same action, so one broadcast can close both.
	 */
	public BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AppUtils.logIntent("onReceive: ", intent, "AboutActivity");
            AboutActivity.this.finish();
        }
    };
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		registerReceiver(finishReceiver, new IntentFilter("cn.calvitec.pro.huawei.finish.activity"));
		// The custom title must be requested before setContentView and its layout set with
		// setFeatureInt after it; Android rejects requestWindowFeature once content has been set.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_about);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.about_activity_title_bar);
        ImageView mBackImageView = (ImageView)findViewById(R.id.about_activity_back_image_view);
        mBackImageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.v("AboutActivity", "mBackImageView onClick");
                finish();
            }      
        });
        listView = (ListView) findViewById(R.id.aboutList);
        items.clear();
        HashMap<String, Object> item = new HashMap<String, Object>();
        item.put("about_list_icon", R.drawable.app_name);
        item.put("about_list_title", (String)getText(R.string.about_activity_app_name_title));
        item.put("about_list_content", (String)getText(R.string.about_activity_app_name));
        // Each addItem call takes the filled map and returns the map that the next row's puts go
        // into; the last real row is added with items.add instead, then a row holding only null
        // values ends the list.
        item = AppUtils.addItem(items, item);
        item.put("about_list_icon", R.drawable.version);
        item.put("about_list_title", (String)getText(R.string.about_activity_app_version_title));
        String versionName = null;
		try {
		    // Both lookups ask for this app's own package by its literal name; a
		    // NameNotFoundException is rethrown unchecked, so onCreate fails rather than showing a
		    // partial list, and renaming the package without changing this string crashes the
		    // screen.
		    versionName = this.getPackageManager().getPackageInfo(
		        "cn.calvitec.pro.huawei", PackageManager.GET_CONFIGURATIONS).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		    Log.d("AboutActivity", "Could not retrieve package info", e);
		    throw new RuntimeException(e);
		}
        // String.valueOf turns a null versionName into the text "null" instead of failing.
        item.put("about_list_content", String.valueOf(versionName));
        item = AppUtils.addItem(items, item);
        item.put("about_list_icon", R.drawable.date);
        item.put("about_list_title", (String)getText(R.string.about_activity_app_date_title));
        int versionCode = 0;
        try {
	        versionCode = this.getPackageManager().getPackageInfo("cn.calvitec.pro.huawei", PackageManager.GET_CONFIGURATIONS).versionCode;
	    } catch (PackageManager.NameNotFoundException e) {
	        Log.d("AboutActivity", "Could not retrieve package info", e);
	        throw new RuntimeException(e);
	    }
        item.put("about_list_content", String.valueOf(versionCode));
        item = AppUtils.addItem(items, item);
        item.put("about_list_icon", R.drawable.design);
        item.put("about_list_title", (String)getText(R.string.about_activity_copyright_title));
        item.put("about_list_content", (String)getText(R.string.about_activity_copyright));
        item = AppUtils.addItem(items, item);
        item.put("about_list_icon", R.drawable.privacy);
        item.put("about_list_title", (String)getText(R.string.about_activity_privacy_title));
        item.put("about_list_content", (String)getText(R.string.about_activity_privacy_title));
        item = AppUtils.addItem(items, item);
        item.put("about_list_icon", R.drawable.permission);
        item.put("about_list_title", (String)getText(R.string.about_activity_permission_title));
        item.put("about_list_content", (String)getText(R.string.about_activity_permission));
        item = AppUtils.addItem(items, item);
        item.put("about_list_icon", R.drawable.vip_service);
        item.put("about_list_title", (String)getText(R.string.about_activity_vip_service_title));
        item.put("about_list_content", (String)getText(R.string.about_activity_vip_service_title));
        item = AppUtils.addItem(items, item);
        item.put("about_list_icon", R.drawable.ie);
        item.put("about_list_title", (String)getText(R.string.about_activity_website_title));
        item.put("about_list_content", "http://www.videotool.example");
        items.add(item);
        Map<String, Object> blank_item = new HashMap<String, Object>();
        blank_item.put("about_list_icon", null);
        blank_item.put("about_list_title", null);
        blank_item.put("about_list_content", null);
        items.add(blank_item);
        // from and to are paired by index: the value under each key is bound to the view whose id
        // sits at the same position in the row layout.
        String[] from = new String[]{"about_list_icon", "about_list_title", "about_list_content"};
        int[] to = new int[]{R.id.aboutListItemPic, R.id.aboutListItemTitle, R.id.aboutListItemContent};
		this.adapter = new SimpleAdapter(this, items, R.layout.activity_about_list_item, from, to);
		listView.setAdapter(this.adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Taps on the first row add to the static tapCount; taps one to ten only count,
				// and the eleventh makes it 11, which is over 10, so it drops back to 0 and
				// tryTimes in the private preferences is set to 0 with a synchronous commit.
				if (0 == position) {
		            tapCount++;
		            if (tapCount > 10) {
		                tapCount = 0;
		                SharedPreferences sharedPreferences = getSharedPreferences("CalviTecPreference", Activity.MODE_PRIVATE);
		                SharedPreferences.Editor ed = sharedPreferences.edit();
		                ed.putInt("tryTimes", 0);
		                ed.commit();
		            }
		        } else if (4 == position) {
	                openHelpPage(AboutActivity.this, "file:///android_asset/privacy_cn.html", (String)getText(R.string.about_activity_privacy_title));
	            } else if (5 == position) {
	                openHelpPage(AboutActivity.this, "file:///android_asset/permission_cn.html", (String)getText(R.string.about_activity_permission_title));
	            } else if (6 == position) {
	                openHelpPage(AboutActivity.this, "file:///android_asset/vip_service.html", (String)getText(R.string.about_activity_vip_service_title));
                } else if (7 == position) {
	                Intent intent = AppUtils.createIntent(Intent.ACTION_VIEW);
	                intent.setData(Uri.parse("http://www.videotool.example"));
	                startActivity(intent);
                }
		    }
		});
	}
	
	/**
	 * Starts WebViewActivity with the page to load under the HELP_URI extra and its title under
	 * HELP_TITLE; the receiving screen has to read those same keys.
	 */
	public static void openHelpPage(AboutActivity activity, String url, String title) {
        Intent intent = new Intent(activity, WebViewActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.putExtra("HELP_URI", url);
        intent.putExtra("HELP_TITLE", title);
        activity.startActivity(intent);
    }
	
	/**
	 * Static, so the count is shared by every instance of this screen and survives for as long as
	 * the process lives.
	 */
	public static int tapCount = 0;

	
	/**
	 * Undoes the registration made in onCreate; the two calls must stay paired, since
	 * unregistering a receiver that was never registered throws IllegalArgumentException.
	 */
	public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(finishReceiver);
    }
	
	public void onResume() {
        super.onResume();
        // MobclickAgent gets a matching onResume and onPause call for each period this screen
        // spends in the foreground.
        MobclickAgent.onResume(this);
    }
    
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
	
}
