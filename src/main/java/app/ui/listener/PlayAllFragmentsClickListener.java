/*
 * Plays every valid segment of the current EditorActivity file back to back at normal speed. It
 * reads the ranges from getFragmentRanges and builds one item per range whose start is
 * non-negative and before its end; other ranges are logged and skipped. If no item is usable it
 * shows a failure toast. Otherwise it reuses or creates the shared activity player, gives it 1.0F
 * playback parameters, attaches it to playerView with controller auto-show off and queues the
 * whole list.
 */
package app.ui.listener;

import android.util.Log;
import android.view.View;
import android.widget.Toast;

import cn.calvitec.pro.huawei.R;
import cn.calvitec.pro.huawei.activity.EditorActivity;

import app.video.frame.FrameRange;

import java.util.ArrayList;
import java.util.List;

public class PlayAllFragmentsClickListener implements View.OnClickListener {

    // field
    public final ItemPopupHolder holder;

    // construct method
    public PlayAllFragmentsClickListener (ItemPopupHolder holder) {
        this.holder = holder;
    }

    // override method
    @Override
    public void onClick (View v) {
        holder.popupWindow.dismiss();

        // Every segment comes from the same file, so a missing name stops the listener before any
        // range is read.
        String fileName = holder.name;
        if (fileName == null) {
            Toast.makeText(holder.context,
                    R.string.transcode_activity_file_not_exist_toast_text,
                    Toast.LENGTH_SHORT).show();
            return;
        }
        EditorActivity activity = (EditorActivity) holder.context;
        List<FrameRange> ranges = activity.getFragmentRanges();
        ArrayList<d.b.a.a.x0> mediaItems = new ArrayList<>();
        for (int i = 0; i < ranges.size(); i++) {
            int startPositionMs = ranges.get(i).startMs;
            int endPositionMs = ranges.get(i).endMs;
            Log.v("EditorActivity", "playAllFragmentVideos startPositionMs " + startPositionMs + ", endPositionMs " + endPositionMs);
            // For example, 0 to 4000 ms is queued, while a zero-length range such as 3000 to 3000,
            // or a negative start, is only logged.
            if (startPositionMs >= 0 && startPositionMs < endPositionMs) {
                d.b.a.a.x0.c_2 builder = new d.b.a.a.x0.c_2();
                builder.a(fileName);
                builder.b(startPositionMs);
                builder.a(endPositionMs);
                mediaItems.add(builder.a());
            } else {
                Log.v("EditorActivity",
                        "playAllFragmentVideos item skip, startPositionMs " + startPositionMs + " endPositionMs " + endPositionMs);
            }
        }
        // If every range was skipped, the method ends here and the player is left as it was.
        if (mediaItems.size() < 1) {
            Toast.makeText(activity, R.string.main_activity_play_fragment_failure_toast_text, Toast.LENGTH_SHORT).show();
        } else {
            // The player is created only when activity.player is null, so the fast-play listeners
            // and this one share one instance.
            if (activity.player == null) {
                activity.player = new d.b.a.a.t1.b_2(activity).a();
            }
            // The fast-play listeners set 2.0F parameters on this same shared player, so 1.0F
            // values are passed here again before playback.
            d.b.a.a.g1 playbackParameters = new d.b.a.a.g1(1.0F, 1.0F);
            d.b.a.a.t1 player = activity.player;
            player.C();
            player.d_4.a(playbackParameters);
            activity.player.a(1.0F);
            activity.playerView.setPlayer(activity.player);
            activity.playerView.setControllerAutoShow(false);
            activity.playerView.c();
            activity.player.a(mediaItems);
            activity.player.c();
            activity.player.a(true);
            activity.player.a(activity.playerListener);
        }
    }
}
