/*
 * Checks the transcode service's foreground notification. The test binds, starts foreground for
 * the batch screen, sets the batch as 1 of 4 and reports 50%. It then expects exactly one
 * notification showing 37, which matches (1 × 100 + 50) / 4 truncated, in both its progress and
 * its title. Stopping foreground must remove the notification.
 */
package cn.calvitec.pro.huawei.transcode;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import cn.calvitec.pro.huawei.R;
import cn.calvitec.pro.huawei.activity.BatchActivity;

@RunWith(RobolectricTestRunner.class)
public class TranscodeTest {

    @Test
    public void backgroundJobShowsItsProgressInOneNotificationUntilStopped() {
        Transcode service = Robolectric.setupService(Transcode.class);
        // onBind's result is cast to TranscodeBinderInterface to reach the service's controls.
        TranscodeBinderInterface binder = (TranscodeBinderInterface) service.onBind(new Intent());
        ShadowNotificationManager notifications = shadowOf(service.getSystemService(NotificationManager.class));

        binder.startServiceForeground(BatchActivity.class);
        binder.setBatchNumProgress(1, 4);
        service.progressCallback(50);

        assertEquals(1, notifications.size());
        // NOTIFY_ID is read from the service instance, so the test looks up the same ID the
        // service posts under.
        Notification notification = notifications.getNotification(service.NOTIFY_ID);
        assertEquals(37, notification.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(service.getString(R.string.transcode_activity_service_notify_title) + " 37%",
                notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        binder.stopServiceForeground();
        assertEquals(0, notifications.size());
    }
}
