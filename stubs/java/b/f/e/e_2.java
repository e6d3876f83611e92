/*
 * Stands in for androidx NotificationCompat.Builder under its obfuscated name b.f.e.e_2, with the
 * members that cn.calvitec.pro.huawei.transcode.Transcode uses. a() builds the notification
 * through android.app.Notification.Builder.
 */
package b.f.e;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;

public class e_2 {

    public Context context;
    public CharSequence title;
    public CharSequence e;
    public PendingIntent f;
    public Bitmap largeIcon;
    public int max, progress;
    public boolean indeterminate;
    public int B;
    public int C;
    public String H;
    public Notification N = new Notification();

    public e_2(Context context, String channelId) {
        this.context = context;
        H = channelId;
        N.when = System.currentTimeMillis();
        N.audioStreamType = -1;
    }

    public e_2 a(CharSequence title) {
        this.title = title;
        return this;
    }

    public e_2 a(Bitmap largeIcon) {
        this.largeIcon = largeIcon;
        return this;
    }

    public e_2 a(int flag, boolean on) {
        N.flags = on ? N.flags | flag : N.flags & ~flag;
        return this;
    }

    public e_2 a(int max, int progress, boolean indeterminate) {
        this.max = max;
        this.progress = progress;
        this.indeterminate = indeterminate;
        return this;
    }

    public Notification a() {
        Notification n = new Notification.Builder(context, H).setContentTitle(title).setContentText(e)
                .setContentIntent(f).setLargeIcon(largeIcon).setProgress(max, progress, indeterminate)
                .setColor(B).setVisibility(C).setWhen(N.when).setSmallIcon(N.icon).build();
        n.flags |= N.flags;
        n.sound = N.sound;
        n.audioStreamType = N.audioStreamType;
        n.audioAttributes = N.audioAttributes;
        return n;
    }
}
