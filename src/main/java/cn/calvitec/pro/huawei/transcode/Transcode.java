/*
 * Bound Android service that exposes the native "transcode" library to clients through
 * TranscodeBinder. Clients register progress, media-info and exit callbacks on the binder, then
 * start probe or transcode calls whose integer results are returned unchanged. The public methods
 * progressCallback, probeCallback and exitThreadCallback forward to the registered callbacks; of
 * these, only progressCallback is called from the Java here, through setHwNaviProgress.
 * startServiceForeground builds a foreground notification with a progress bar. progressCallback
 * then updates that notification's title and bar, computing overall progress for BatchActivity
 * batches from the index and count set by setBatchNumProgress.
 */
package cn.calvitec.pro.huawei.transcode;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import app.ui.callback.ActionCallback;
import app.ui.callback.NameResultCallback;
import app.ui.callback.IndexCallback;

import cn.calvitec.pro.huawei.R;
import cn.calvitec.pro.huawei.activity.BatchActivity;

public class Transcode extends Service {

    public static final String TAG = "Transcode";

    public String CHANNEL_ID = "cn.calvitec.pro.huawei";
    public String CHANNEL_NAME = "calvitec";

    public NotificationManager mNotifyManager;
    public Notification mNotification;
    public NotificationCompat.Builder mBuilder;

    /**
     * One id is used by startForeground, every progress update and every cancel, so each update
     * replaces the foreground notification instead of adding a new one.
     */
    public int NOTIFY_ID = 314159265;

    /**
     * Set by startServiceForeground and cleared by stopServiceForeground. When it is false,
     * progressCallback removes the notification right after posting it.
     */
    public boolean bIsForeground = false;

    /**
     * Zero-based index of the current file in a batch, and the batch size. They are set together
     * by setBatchNumProgress and read only in the BatchActivity branch of progressCallback. The
     * defaults of 0 and 1 describe a single job.
     */
    public int mBatchCurrentIndex = 0;
    public int mBatchCount = 1;

    /**
     * The activity that started foreground mode. It is the target of the notification tap and
     * decides whether batch progress math applies.
     */
    public Class<?> mCurrentClass;

    public ActionCallback mExitThreadCallback;
    public IndexCallback mProgressCallback;
    public NameResultCallback mMediaInfoCallback;

    static {
        // Runs once, when the class is first loaded and before any native method below can be
        // called. On Android the name maps to libtranscode.so.
        System.loadLibrary("transcode");
    }

    /**
     * An inner, non-static class, so its setters write the enclosing service's fields directly.
     * The constructor is private, so only onBind creates instances. Every binder shares one
     * service, so the callback registered last replaces earlier ones.
     */
    public class TranscodeBinder extends Binder implements TranscodeBinderInterface {

        private TranscodeBinder() {
        }

        @Override
        public void setProgressCallback(IndexCallback indexCallback){
            Log.v(TAG, "setProgressCallback");
            mProgressCallback = indexCallback;
        }

        @Override
        public void setMediaInfoCallback(NameResultCallback nameResultCallback) {
            Log.v(TAG, "setMediaInfoCallback");
            mMediaInfoCallback = nameResultCallback;
        }

        @Override
        public void setExitThreadCallback(ActionCallback exitThreadCallback) {
            Log.v(TAG, "setExitThreadCallback");
            mExitThreadCallback = exitThreadCallback;
        }

        @Override
        public int doFFmpegProbe(final String[] options, int type) {
            Log.v(TAG, "doFFmpegProbe");
            return doProbe(options, type);
        }

        @Override
        public int doFFmpegProbeAttach(final String[] options, int type) {
            Log.v(TAG, "doFFmpegProbeAttach");
            return doProbeAttach(options, type);
        }

        @Override
        public void setBatchNumProgress(int current, int total) {
            mBatchCurrentIndex = current;
            mBatchCount = total;
        }

        @Override
        public int doFFmpegTranscode(final String[] options, int type) {

            Log.v(TAG, "doFFmpegTranscode");

            return doTranscode(options, type);
        }

        @Override
        public int doFFmpegTranscodeAttach(final String[] options, int type) {
            Log.v(TAG, "doFFmpegTranscodeAttach");
            return doTranscodeAttach(options, type);
        }

        @Override
        public int joinFFmpegTranscodeThread() {
            Log.v(TAG, "joinFFmpegTranscodeThread");
            return joinThread();
        }

        @Override
        public int exitFFmpegTranscode() {
            Log.v(TAG, "exitFFmpegTranscode");
            return exitTranscode();
        }

        /**
         * Sends a progress value through the same path as any other progress update: client
         * callback first, then the notification if one was built.
         */
        @Override
        public void setHwNaviProgress(int progress) {
            progressCallback(progress);
        }

        @Override
        public void startServiceForeground(Class<?> currentClass) {
            bIsForeground = true;
            setForeground(currentClass);
        }

        @Override
        public void stopServiceForeground() {
            bIsForeground = false;
            // stopForeground(true) removes the foreground notification. The explicit cancel runs
            // only if setForeground has built one.
            Transcode.this.stopForeground(true);

            if(mNotification != null && mBuilder != null && mNotifyManager != null) {
                mNotifyManager.cancel(NOTIFY_ID);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.v(TAG, "onBind");
        // A new binder is returned for each bind, but all of them act on this service's shared
        // fields.
        return new TranscodeBinder();
    }

    @Override
    public void onCreate() {

        super.onCreate();

        // Obtained once here. setForeground and progressCallback use it afterwards, and
        // progressCallback skips notification updates if it is null.
        mNotifyManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);

        Log.v(TAG, "onCreate");
    }

    @Override
    public void onDestroy() {
        // Drops foreground state and its notification before the service is torn down.
        stopForeground(true);
        super.onDestroy();
        Log.v(TAG, "onDestroy");
    }

    private void setForeground(Class<?> currentClass) {
        Log.d(TAG, "setForeground Enter");

        mCurrentClass = currentClass;

        // Notification channels exist only from API 26 (O). On older versions the channel id given
        // to the builder has no effect.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // Minimum importance and a null sound make the ongoing progress notification silent
            // and unobtrusive.
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_MIN);
            // 可以设置通知的显示等级，声音，闪光或者震动效果等等
            mChannel.setSound(null, null);
            mChannel.setImportance(NotificationManager.IMPORTANCE_MIN);
            mNotifyManager.createNotificationChannel(mChannel);
        }

        mBuilder  = new NotificationCompat.Builder(Transcode.this, CHANNEL_ID);

        int requestCode = 0;
        int flags = 0;

        // Tapping the notification starts the activity class passed to startServiceForeground.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, requestCode,
                new Intent(this, currentClass), flags);

        mBuilder.setContentTitle(getString(R.string.transcode_activity_service_notify_title));
        mBuilder.setContentText(getString(R.string.transcode_activity_service_notify_text));
        mBuilder.setWhen(System.currentTimeMillis());
        mBuilder.setSmallIcon(R.mipmap.launcher);
        mBuilder.setColor(Color.parseColor("#01bc0d"));
        mBuilder.setSound(null);

        mBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.launcher));
        mBuilder.setVisibility(NotificationCompat.VISIBILITY_SECRET);

        mBuilder.setAutoCancel(true);
        // The notification starts as a determinate bar at 0 of 100, and progressCallback later
        // moves it.
        mBuilder.setProgress(100, 0, false);
        mBuilder.setOngoing(true);
        mBuilder.setOnlyAlertOnce(true);

        mBuilder.setChannelId(CHANNEL_ID);
        mBuilder.setContentIntent(resultPendingIntent);
        mNotification = mBuilder.build();

        // The service runs in the foreground from here until stopServiceForeground or onDestroy.
        startForeground(NOTIFY_ID, mNotification);

        Log.d(TAG, "startForeground Exit");
    }

    public void exitThreadCallback() {
        if(mExitThreadCallback != null) {
            mExitThreadCallback.onAction();
        }
    }

    /**
     * Progress is a 0 to 100 value for the current job. For a BatchActivity batch it is scaled
     * across the whole batch: index 2 of 4 at 50 gives (200 + 50) / 4 = 62, so the title ends with
     * "62%". The last file at 100 (3 + 1 >= 4) gets the complete title with 100%. An index past
     * the end can exceed 100, for example (400 + 50) / 4 = 112, so the result is clamped to 100.
     */
    public void progressCallback(int progress) {

        if(mProgressCallback != null) {
            mProgressCallback.onIndex(progress);
        }

        // The notification is touched only after setForeground has built it. Before
        // startServiceForeground, only the client callback runs.
        if(mNotification != null && mBuilder != null && mNotifyManager != null) {

            Log.v(TAG, " Object class name " + mCurrentClass +  " Batch class name " + BatchActivity.class);

            if(mCurrentClass != null && mCurrentClass.equals(BatchActivity.class)) {
                if(mBatchCurrentIndex+1 >= mBatchCount && progress >= 100) {
                    mBuilder.setContentTitle(getString(R.string.transcode_activity_service_notify_complete_title) + " " + String.valueOf(progress) + "%");
                    mBuilder.setProgress(100, progress, false);
                } else {

                    int totalProgress = (mBatchCurrentIndex*100 + progress)/mBatchCount;

                    if(totalProgress > 100) {
                        totalProgress = 100;
                    }

                    mBuilder.setContentTitle(getString(R.string.transcode_activity_service_notify_title) + " " + String.valueOf(totalProgress) + "%");
                    mBuilder.setProgress(100, totalProgress, false);
                }
            } else {
                // Outside batches the raw value is shown. The title switches to the complete
                // string once progress reaches 100.
                if(progress < 100) {
                    mBuilder.setContentTitle(getString(R.string.transcode_activity_service_notify_title) + " " + String.valueOf(progress) + "%");
                } else {
                    mBuilder.setContentTitle(getString(R.string.transcode_activity_service_notify_complete_title) + " " + String.valueOf(progress) + "%");
                }

                mBuilder.setProgress(100, progress, false);
            }

            // Icon, color, time and auto-cancel are set again on each update before building the
            // next notification.
            mBuilder.setAutoCancel(true);
            mBuilder.setSmallIcon(R.mipmap.launcher);
            mBuilder.setColor(Color.parseColor("#01bc0d"));
            mBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.launcher));
            mBuilder.setWhen(System.currentTimeMillis());

            // An IllegalArgumentException from notify or cancel is caught and dropped, so a failed
            // update never reaches the caller.
            try {
                mNotifyManager.notify(NOTIFY_ID, mBuilder.build());
            } catch (IllegalArgumentException e) {
            }

            // After stopServiceForeground, each update is posted and then cancelled at once, so no
            // notification stays visible.
            if(bIsForeground == false) {
                try {
                    mNotifyManager.cancel(NOTIFY_ID);
                } catch (IllegalArgumentException e) {
                }
            }
        }
    }

    /**
     * Unlike the other two forwarders, this one has no null check, so setMediaInfoCallback must be
     * called before any probe result arrives here.
     */
    public void probeCallback(int type, String info) {
        mMediaInfoCallback.onNameResult(type, info);
    }

    /**
     * Bodies live in the native library loaded above. The binder's do*, join and exit methods
     * return these integers to clients unchanged.
     */
    public native int doProbe(final String[] options, int type);
    public native int doProbeAttach(final String[] options, int type);
    public native int doTranscode(final String[] options, int type);
    public native int doTranscodeAttach(final String[] options, int type);
    public native int joinThread();
    public native int exitTranscode();
}
