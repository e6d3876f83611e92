/*
 * Holds app-wide state as static fields on the Application subclass and runs process start-up.
 * onCreate stores the instance, logs the version tag from getVersionTag, installs a VM StrictMode
 * policy and, on API 28 and later, gives WebView a data directory suffix in any process other than
 * the main one. onTrimMemory and checkBackgroundTimeout share backgroundTimestamp. The first
 * records when the UI is hidden. The second runs when a screen resumes: it clears
 * subscriptionActive if that moment lies more than an hour back, then zeroes the stamp.
 */
package cn.calvitec.pro.huawei.activity;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.StrictMode;
import android.util.Log;
import android.webkit.WebView;

import java.util.List;
import java.util.Map;

public class CalviTec extends Application
{
    /**
     * Set to the running Application in onCreate and null before that, so static readers must run
     * after process start-up.
     */
    public static CalviTec instance;

    /**
     * Returns the package name joined with the App's versionCode.
     *
     * @param context the App context
     * @return "package:versionCode"
     */
    public static String getVersionTag(Context context) {
        // For versionCode 42 this returns "cn.calvitec.pro.huawei:42". It throws RuntimeException
        // if no package with this exact name is installed.
        try {
            return "cn.calvitec.pro.huawei:" + String.valueOf(context.getPackageManager().getPackageInfo("cn.calvitec.pro.huawei", 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            // The lookup failure is logged and then wrapped with the original kept as its cause;
            // since onCreate calls this method, the exception would end process start-up.
            Log.d("CalviTec", "Could not retrieve package info", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * onCreate is called when the CalviTec process started
     */
    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        Log.i("CalviTec", "Using Debug Log:\ttrue");
        Log.i("CalviTec", "App Version:\t" + getVersionTag(this));

        getVersionTag(this);

        // the policy is set before detectFileUriExposure() is called, so file:// URIs are not reported
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        builder.detectFileUriExposure();

        // WebView.setDataDirectorySuffix exists from API 28, and from that level WebView refuses
        // to share one data directory between processes of an app, so each secondary process needs
        // its own suffix.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            String processName = null;
            // The process name is found by matching this process's pid in the running-process
            // list; the loop stops at the first match.
            ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            for (final ActivityManager.RunningAppProcessInfo processInfo : manager.getRunningAppProcesses()) {
                if (processInfo.pid == android.os.Process.myPid()) {
                    processName = processInfo.processName;
                    break;
                }
            }

            // The main process keeps the default directory and any other process uses its own name
            // as the suffix, so two processes never point WebView at the same directory.
            if (!"cn.calvitec.pro.huawei".equals(processName)) {
                // set the data directory suffix for each process
                WebView.setDataDirectorySuffix(processName);
            }
        }
    }

    /**
     * Only TRIM_MEMORY_UI_HIDDEN stores a stamp and other levels are just logged. A later hide
     * overwrites an earlier stamp, so the hour is counted from the most recent hide.
     */
    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        Log.v("CalviTec", "onTrimMemory level " + level);
        if (level == TRIM_MEMORY_UI_HIDDEN) {
            // the app UI has gone to the background
            backgroundTimestamp = System.currentTimeMillis();
        }
    }

    // clears the subscription flag after more than one hour in the background
    public static void checkBackgroundTimeout() {
        // The limit is 1000 * 60 * 60 = 3,600,000 ms. Hidden at time T and resumed at T +
        // 3,600,001 ms clears the flag, while T + 3,600,000 ms keeps it because the test is
        // strictly greater. A stamp of 0 means no hide was recorded and skips the test.
        if ((backgroundTimestamp > 0) && (System.currentTimeMillis() - backgroundTimestamp > 1000 * 60 * 60)) {
            subscriptionActive = false;
        }
        // Zeroed after every check whatever the outcome, so one background period is judged at
        // most once.
        backgroundTimestamp = 0;
    }

    public static int transcodeQuality;
    public static int sortOrder;
    public static int columnCount;
    public static int width;
    public static boolean debugEnabled;
    public static int height;
    public static List<Map<String, Object>> mediaItems;
    public static int videoBitrate;
    public static int audioBitrate;
    public static int frameRate;
    public static int sampleRate;
    public static int channelCount;
    public static int rotation;
    public static int outputFormat;
    public static int videoCodec;
    public static int audioCodec;
    // product id of the one-year subscription
    public static String oneYearProductId = "one_year_subscription";
    /**
     * Cleared by checkBackgroundTimeout after a long enough background stay.
     */
    public static boolean subscriptionActive;
    /**
     * Milliseconds since the epoch when the UI was last hidden, or 0 when none is pending. Written
     * by onTrimMemory, read and reset by checkBackgroundTimeout, and also reset by
     * ManageAoutActivity.onCreate.
     */
    public static long backgroundTimestamp;
    public static int taskType;
    public static String inputPath;
    public static String outputPath;
    public static String inputFileName;
    public static int taskState;
    public static String outputFileName;
    public static String outputDir;
    public static int progress;
    public static int selectedIndex;
    public static long taskStartTime;
    public static String mimeType;
    public static int selectedCount;
    public static int errorCode;
    public static String videoInfo;
    public static String audioInfo;
    public static Uri inputUri;
    public static boolean isTranscoding;
    public static boolean isPaused;
    public static boolean isCanceled;
    public static boolean hasAudio;
    public static boolean hasVideo;
    public static boolean keepAspectRatio;
    public static boolean firstLaunch;
    public static int screenWidth;
    public static int screenHeight;
    public static int pageIndex;
    public static int batchCompressState;
    public static int limitSizeState;
    public static int anyRateState;
    public static int reduceDurationState;
    public static int extractAudioState;
    public static int fileTransferState;
    public static List<Map<String, Object>> recentItems;
    public static int mVideoWidth;
    public static int mVideoHeight;
    public static int mOutWidth;
    public static int mOutHeight;
    public static String mRotation;
    public static String mAdFilter;
    public static long mInFilesize;
    public static String mVideoInFormat;
    public static String mVideoFormat;
    public static String mVideoByteRate;
    public static String mVideoResolution;
    public static int mSelectedOutFormat;
    public static String mPath;
    public static long mBackgroundTime;
    public static int timeoutSeconds;
    public static int retryLimit;
    public static String locale;
    public static String deviceModel;
    public static String sourcePath;
    public static int viewCount;
    public static String appLabel;
    public static long lastCheckTime;
    public static String targetPath;
    public static String outputDirectory;
    public static String cachePath;
    public static String appChannel;
    public static int batchSize;
    public static Uri shareUri;
    public static int audioChannel;
    public static int rowHeight;
    public static int thumbnailSize;
    public static int retryCount;
    public static int exportProgress;
    public static int maxFileCount;
    public static boolean adsEnabled;
    public static boolean hasRated;
    public static boolean notificationsEnabled;
    public static boolean networkAvailable;
    public static boolean storagePermitted;
    public static boolean darkMode;
    public static int metaWidthValue;
    public static int metaHeightValue;
    public static int scaleWidth;
    public static int scaleHeight;

    // no-op
    public static void setFontScale(int scale) {
    }

    // no-op
    public static void setDebugMode(boolean enable) {
    }

    // no-op
    public static void setLayoutMode(int mode) {
    }

    // no-op
    public static void setSortMode(int mode) {
    }

    // no-op
    public static void setStreamCount(int count) {
    }

}
