/*
 * Plays the holder's output file when its popup row is tapped. The popup is dismissed first. A
 * null, empty or missing outputPath then shows the not-exist toast, and an existing file goes to
 * holder.playVideo.
 */
package app.ui.listener;

import android.view.View;
import android.widget.Toast;

import cn.calvitec.pro.huawei.R;

import java.io.File;

public class PlayFileClickListener implements View.OnClickListener {
    private final VideoPopupHolder holder;

    public PlayFileClickListener(VideoPopupHolder h) {
        holder = h;
    }

    @Override
    public void onClick(View v) {
        holder.popup.dismiss();

        // A null or empty path is caught before new File is built, since the File constructor
        // throws on null.
        if (holder.outputPath == null || holder.outputPath.length() == 0) {
            Toast t = Toast.makeText(holder.context, R.string.transcode_activity_file_not_exist_toast_text,
                    Toast.LENGTH_SHORT);
            t.show();
            return;
        }
        // Check file whether exist.
        File file = new File(holder.outputPath);
        if (!file.exists()) {
            Toast t = Toast.makeText(holder.context, R.string.transcode_activity_file_not_exist_toast_text,
                    Toast.LENGTH_SHORT);
            t.show();
            return;
        } else {
            holder.playVideo(holder.outputPath);
        }
    }
}
