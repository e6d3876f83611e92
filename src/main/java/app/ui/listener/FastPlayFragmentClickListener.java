/*
 * Plays only the segment stored in the item popup holder, from holder.startValue to
 * holder.endValue in milliseconds, from the holder's file at the speed set below. A missing file
 * name gives a not-found toast. A range with a negative start, or a start not before its end, is
 * logged and gives a play-failure toast. A valid range reuses or creates the activity's player,
 * attaches it to playerView with auto-show off and queues one item built from the file and the
 * range.
 */
package app.ui.listener;

import android.util.Log;
import android.view.View;
import android.widget.Toast;

import cn.calvitec.pro.huawei.R;
import cn.calvitec.pro.huawei.activity.EditorActivity;

public class FastPlayFragmentClickListener implements View.OnClickListener {

    // field
    public final ItemPopupHolder holder;

    // construct method
    public FastPlayFragmentClickListener (ItemPopupHolder holder) {
        this.holder = holder;
    }

    // override method
    @Override
    public void onClick (View v) {
        holder.popupWindow.dismiss();

        String fileName = holder.name;
        if (fileName == null) {
            Toast.makeText(this.holder.context,
                    R.string.transcode_activity_file_not_exist_toast_text,
                    Toast.LENGTH_SHORT).show();
            return;
        }
        EditorActivity activity = (EditorActivity) this.holder.context;
        // Both bounds come from the holder as set for the tapped item, so they apply to one
        // segment only.
        int startPositionMs = this.holder.startValue;
        int endPositionMs = this.holder.endValue;
        // For example, 2000 to 5000 plays, while 5000 to 5000 or -1 to 5000 goes to the else
        // branch.
        if (startPositionMs >= 0 && startPositionMs < endPositionMs) {
            // The player is created only when activity.player is null, and is shared with the
            // other play listeners.
            if (activity.player == null) {
                activity.player = new d.b.a.a.t1.b_2(activity).a();
            }
            // play at double speed
            d.b.a.a.g1 playbackParameters = new d.b.a.a.g1(2.0F, 1.0F);
            d.b.a.a.t1 player = activity.player;
            player.C();
            player.d_4.a(playbackParameters);
            activity.playerView.setPlayer(activity.player);
            activity.playerView.setControllerAutoShow(false);
            activity.playerView.c();
            // A single item is built from the file name and both bounds, instead of a list of
            // items.
            d.b.a.a.x0.c_2 builder = new d.b.a.a.x0.c_2();
            builder.a(fileName);
            builder.b(startPositionMs);
            builder.a(endPositionMs);
            d.b.a.a.x0 mediaItem = builder.a();
            activity.player.a(mediaItem);
            activity.player.c();
            activity.player.a(true);
            activity.player.a(activity.playerListener);
            activity.player.a(0.0F);
        } else {
            Log.v("EditorActivity", "fastPlayFragmentVideo exception , startPositionMs " + startPositionMs + " endPositionMs " + endPositionMs);
            Toast.makeText(activity, R.string.main_activity_play_fragment_failure_toast_text, Toast.LENGTH_SHORT).show();
        }
    }
}
