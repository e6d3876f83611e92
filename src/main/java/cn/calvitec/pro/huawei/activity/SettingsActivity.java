/*
 * Shows a list of on/off settings backed by booleans in the private "CalviTecPreference"
 * SharedPreferences file, and lets the user flip one by tapping its row. onCreate reads each key
 * into a row map holding an icon and a title, and gives the rows to a SimpleAdapter. It also
 * installs a click handler that maps a row position back to its key, stores the inverted value and
 * swaps that row's icon in place. Row order and the click branches must stay in step, because the
 * position is the only link between them.
 */
package cn.calvitec.pro.huawei.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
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

public class SettingsActivity extends Activity {
	
	/**
	 * Closes this screen when a broadcast with the action registered in onCreate arrives, after
	 * logging the intent; it stays registered from onCreate until onDestroy.
	 */
	public BroadcastReceiver finishReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			AppUtils.logIntent("onReceive: ", intent, "SettingsActivity");
			SettingsActivity.this.finish();
		}
	};
	
	public ListView listView;
	public SimpleAdapter adapter;
	/**
	 * Backing list for the adapter, where each entry holds a drawable id under
	 * "settings_list_icon" and a title under "settings_list_title"; the click handler edits these
	 * maps in place, so a row's list index is its ListView position.
	 */
	public List<Map<String,Object>> items = new ArrayList<Map<String, Object>>(); 

    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	// Cleared here, before onResume runs CalviTec.checkBackgroundTimeout().
    	CalviTec.backgroundTimestamp = 0L;
    	
    	// Paired with unregisterReceiver in onDestroy; dropping the registration makes that call
    	// throw IllegalArgumentException, and dropping the unregister leaks the receiver.
    	this.registerReceiver(finishReceiver, new IntentFilter("cn.calvitec.pro.huawei.finish.activity"));  
    	
        // Android throws if requestWindowFeature runs after content is set, and setFeatureInt
        // needs the content in place before it can install the title bar layout, so these three
        // calls must stay in this order.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_settings);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.settings_activity_title_bar);
        
        ImageView backImageView = (ImageView) findViewById(R.id.settings_activity_back_image_view);
        backImageView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.v("SettingsActivity", "mBackImageView onClick");
				finish();
			}
		});
        
        listView = (ListView) this.findViewById(R.id.settingsList);
        listView.setVerticalScrollBarEnabled(false);
        listView.setFastScrollEnabled(false);
        
        HashMap<String,Object> map;  
        SharedPreferences preference;
        
        // Starting from an empty list keeps row indexes equal to the positions the click handler
        // tests.
        items.clear();
        
        map = new HashMap<String, Object>();  
        // Mode 0 is Context.MODE_PRIVATE. Each getBoolean default here must equal the default for
        // the same key in the click handler, or an unset key would show one state and toggle as if
        // it were the other. For example, an unset isVibrator reads true, so the row shows
        // R.drawable.on and the first tap stores false.
        preference = getSharedPreferences("CalviTecPreference", 0);
        if(preference.getBoolean("isVibrator", true)) {
        	map.put("settings_list_icon", R.drawable.on);
        } else {
        	map.put("settings_list_icon", R.drawable.off);
        }
        map.put("settings_list_title", (String)getText(R.string.settings_activity_close_vibrator_title));  
        // The map returned by AppUtils.addItem is the one the next block fills, so each row below
        // writes into that returned map.
        map = AppUtils.addItem(items, map);
        
        if(preference.getBoolean("isKeepScreenOn", true)) {
        	map.put("settings_list_icon", R.drawable.on);
        } else {
        	map.put("settings_list_icon", R.drawable.off);
        }
        map.put("settings_list_title", (String)getText(R.string.settings_activity_keep_screen_on_title));  
        map = AppUtils.addItem(items, map);
        
        if(preference.getBoolean("isHighQualityForSmallFile", true)) {
        	map.put("settings_list_icon", R.drawable.on);
        } else {
        	map.put("settings_list_icon", R.drawable.off);
        }
        map.put("settings_list_title", (String)getText(R.string.settings_activity_high_quality_for_small_file_on_title));  
        map = AppUtils.addItem(items, map);
        
        // From this key on the defaults are false, so on a fresh install these rows start with the
        // off icon.
        if(preference.getBoolean("isHideVoutIcon", false)) {
        	map.put("settings_list_icon", R.drawable.on);
        } else {
        	map.put("settings_list_icon", R.drawable.off);
        }
        map.put("settings_list_title", (String)getText(R.string.settings_activity_hide_vout_icon_on_title));  
        map = AppUtils.addItem(items, map);
        
        if(preference.getBoolean("ishideAdvanceButton", false)) {
        	map.put("settings_list_icon", R.drawable.on);
        } else {
        	map.put("settings_list_icon", R.drawable.off);
        }
        map.put("settings_list_title", (String)getText(R.string.settings_activity_hide_advance_button_on_title));  
        map = AppUtils.addItem(items, map);
        
        if(preference.getBoolean("isBatchScan30Files", false)) {
        	map.put("settings_list_icon", R.drawable.on);
        } else {
        	map.put("settings_list_icon", R.drawable.off);
        }
        map.put("settings_list_title", (String)getText(R.string.settings_activity_batch_scan_30_files_on_title));  
        map = AppUtils.addItem(items, map);
        
		if (preference.getBoolean("isBatchVoutFiles", false)) {
			map.put("settings_list_icon", R.drawable.on);
		} else {
			map.put("settings_list_icon", R.drawable.off);
		}
		map.put("settings_list_title", (String) getText(R.string.settings_activity_batch_scan_vout_files_on_title));
		map = AppUtils.addItem(items, map);
		
        if(preference.getBoolean("isSaveBatchPara", false)) {
        	map.put("settings_list_icon", R.drawable.on);
        } else {
        	map.put("settings_list_icon", R.drawable.off);
        }
        map.put("settings_list_title", (String)getText(R.string.settings_activity_save_batch_para_on_title));  
        map = AppUtils.addItem(items, map);
        
        if(preference.getBoolean("isHideNoteInfo", false)) {
        	map.put("settings_list_icon", R.drawable.on);
        } else {
        	map.put("settings_list_icon", R.drawable.off);
        }
        map.put("settings_list_title", (String)getText(R.string.settings_activity_hide_note_info_on_title));  
        map = AppUtils.addItem(items, map);
        
        if(preference.getBoolean("isHideRmAdImage", false)) {
        	map.put("settings_list_icon", R.drawable.on);
        } else {
        	map.put("settings_list_icon", R.drawable.off);
        }
        map.put("settings_list_title", (String)getText(R.string.settings_activity_hide_rmad_img_on_title));  
        
        // SimpleAdapter binds each key in the from array to the view id at the same index,
        // applying the Integer icon to settingsListItemPic as an image resource and the title to
        // settingsListItemTitle.
        adapter = new SimpleAdapter(this, items, R.layout.activity_settings_list_item,
                new String[]{"settings_list_icon","settings_list_title"}, 
                new int[]{R.id.settingsListItemPic,R.id.settingsListItemTitle});  
        listView.setAdapter(adapter);
        
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Preferences are read again on every tap, so the stored value, not the icon,
				// decides which way the toggle goes.
				SharedPreferences preference = SettingsActivity.this.getSharedPreferences("CalviTecPreference", 0);
				SharedPreferences.Editor editor = preference.edit();
				
				// Each branch reads the current value with the same default as onCreate, stores
				// its inverse and sets the row icon to match; commit writes synchronously and its
				// boolean result is ignored. Positions 0 to 8 have branches, and a tap at any
				// other position only refreshes the list.
				if (position == 0) {
					if (preference.getBoolean("isVibrator", true)) {
						items.get(position).put("settings_list_icon", R.drawable.off);
						editor.putBoolean("isVibrator", false);
						editor.commit();
					} else {
						items.get(position).put("settings_list_icon", R.drawable.on);
						editor.putBoolean("isVibrator", true);
						editor.commit();
					}
				} else if (1 == position) {
					if (preference.getBoolean("isKeepScreenOn", true)) {
						items.get(position).put("settings_list_icon", R.drawable.off);
						editor.putBoolean("isKeepScreenOn", false);
						editor.commit();
					} else {
						items.get(position).put("settings_list_icon", R.drawable.on);
						editor.putBoolean("isKeepScreenOn", true);
						editor.commit();
					}
				} else if (2 == position) {
					if (preference.getBoolean("isHighQualityForSmallFile", true)) {
						items.get(position).put("settings_list_icon", R.drawable.off);
						editor.putBoolean("isHighQualityForSmallFile", false);
						editor.commit();
					} else {
						items.get(position).put("settings_list_icon", R.drawable.on);
						editor.putBoolean("isHighQualityForSmallFile", true);
						editor.commit();
					}
				} else if (3 == position) {
					// For keys that default to false, an unset key reads false, so the first tap
					// stores true and shows the on icon.
					if (preference.getBoolean("isHideVoutIcon", false)) {
						items.get(position).put("settings_list_icon", R.drawable.off);
						editor.putBoolean("isHideVoutIcon", false);
						editor.commit();
					} else {
						items.get(position).put("settings_list_icon", R.drawable.on);
						editor.putBoolean("isHideVoutIcon", true);
						editor.commit();
					}
				} else if (4 == position) {
					if (preference.getBoolean("ishideAdvanceButton", false)) {
						items.get(position).put("settings_list_icon", R.drawable.off);
						editor.putBoolean("ishideAdvanceButton", false);
						editor.commit();
					} else {
						items.get(position).put("settings_list_icon", R.drawable.on);
						editor.putBoolean("ishideAdvanceButton", true);
						editor.commit();
					}
				} else if (5 == position) {
					if (preference.getBoolean("isBatchScan30Files", false)) {
						items.get(position).put("settings_list_icon", R.drawable.off);
						editor.putBoolean("isBatchScan30Files", false);
						editor.commit();
					} else {
						items.get(position).put("settings_list_icon", R.drawable.on);
						editor.putBoolean("isBatchScan30Files", true);
						editor.commit();
					}
					
					// Runs after either branch, so CalviTec.recentItems is cleared on every toggle
					// of this row, whichever way it goes.
					CalviTec.recentItems = null;
				} else if (6 == position) {
					if (preference.getBoolean("isBatchVoutFiles", false)) {
						items.get(position).put("settings_list_icon", R.drawable.off);
						editor.putBoolean("isBatchVoutFiles", false);
						editor.commit();
					} else {
						items.get(position).put("settings_list_icon", R.drawable.on);
						editor.putBoolean("isBatchVoutFiles", true);
						editor.commit();
					}
				} else if (7 == position) {
					if (preference.getBoolean("isSaveBatchPara", false)) {
						items.get(position).put("settings_list_icon", R.drawable.off);
						editor.putBoolean("isSaveBatchPara", false);
						editor.commit();
					} else {
						items.get(position).put("settings_list_icon", R.drawable.on);
						editor.putBoolean("isSaveBatchPara", true);
						editor.commit();
					}
				}  else if (8 == position) {
					if (preference.getBoolean("isHideNoteInfo", false)) {
						items.get(position).put("settings_list_icon", R.drawable.off);
						editor.putBoolean("isHideNoteInfo", false);
						editor.commit();
					} else {
						items.get(position).put("settings_list_icon", R.drawable.on);
						editor.putBoolean("isHideNoteInfo", true);
						editor.commit();
					}
				}

				// The row maps were changed in place, so this call is what redraws the new icon;
				// without it the list keeps the old state until it rebinds.
				adapter.notifyDataSetChanged();
			}
		});
    }
    
    @Override
	public void onDestroy() {
    	
    	super.onDestroy();
    	this.unregisterReceiver(finishReceiver);
	}
    
    @Override
	public void onPause() {
		super.onPause();
		// Paired with MobclickAgent.onResume below so Umeng sees when this screen leaves and
		// returns to the front.
		MobclickAgent.onPause(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every return to the foreground; for the first showing, the timestamp was already
		// cleared in onCreate.
		CalviTec.checkBackgroundTimeout();
		MobclickAgent.onResume(this);
	}
	
}
