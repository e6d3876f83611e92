/*
 * Shows a titled web page inside the app: onCreate reads an optional title and a URL from the
 * launching intent, fills a custom title bar and loads the URL into a WebView with JavaScript
 * enabled. The activity closes itself when its back image is tapped or when a broadcast with the
 * finish action arrives. The receiver registered in onCreate is unregistered in onDestroy, which
 * also releases the WebView. onResume and onPause pair the analytics calls, and onResume also runs
 * the shared background timeout check after onCreate has zeroed the shared timestamp.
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
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import cn.calvitec.pro.huawei.R;

import com.umeng.analytics.MobclickAgent;

import common.util.AppUtils;

public class WebViewActivity extends Activity {

    public WebView webView = null;

    public BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            AppUtils.log("onReceive: ", intent, "WebViewActivity");
            WebViewActivity.this.finish();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        CalviTec.backgroundTimestamp = 0L;

        // Registered here and unregistered in onDestroy, so each instance listens until it is
        // destroyed, and any broadcast of this action closes it.
        registerReceiver(finishReceiver, new IntentFilter("cn.calvitec.pro.huawei.finish.activity"));

        // The custom title feature must be requested before setContentView, and the title layout
        // can only be set after it.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_webview);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.help_activity_title_bar);

        String title = getIntent().getStringExtra("HELP_TITLE");

        if (title != null && title.length() > 0) {
            TextView titleTextView = (TextView) findViewById(R.id.help_activity_help_text_view);
            titleTextView.setText(title);
        }

        ImageView backButton = (ImageView) findViewById(R.id.help_activity_back_image_view);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v("WebViewActivity", "mBackImageView onClick");
                WebViewActivity.this.finish();
            }
        });

        webView = (WebView) findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView load each clicked link itself instead of
                // handing it to another app.
                return false;
            }
        });
        String uri = getIntent().getStringExtra("HELP_URI");
        webView.loadUrl(uri);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        unregisterReceiver(finishReceiver);

        webView.destroy();
        webView = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        CalviTec.checkBackgroundTimeout();
        MobclickAgent.onResume(this);
    }
}
