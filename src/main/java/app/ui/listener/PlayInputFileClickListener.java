/*
 * Plays the holder's input file when tapped. After the popup closes, a null or empty inputPath
 * shows the input-missing toast, a path with no file behind it shows the not-exist toast, and
 * otherwise holder.playVideo opens the file.
 */
package app.ui.listener;

import android.view.View;
import android.widget.Toast;

import cn.calvitec.pro.huawei.R;

import java.io.File;

public class PlayInputFileClickListener implements View.OnClickListener {
    private final VideoPopupHolder holder;

    public PlayInputFileClickListener(VideoPopupHolder h) {
        holder = h;
    }

    @Override
    public void onClick(View v) {
        holder.popup.dismiss();

        if (holder.inputPath == null || holder.inputPath.length() == 0) {
            Toast t = Toast.makeText(holder.context, R.string.transcode_activity_infile_null_toast_text,
                    Toast.LENGTH_SHORT);
            t.show();
            return;
        }

        // Check file whether exist.
        File file = new File(holder.inputPath);
        // Existence is checked at tap time, so a file deleted after the popup opened gets the
        // toast instead of reaching a player.
        if (!file.exists()) {
            Toast t = Toast.makeText(holder.context, R.string.transcode_activity_file_not_exist_toast_text,
                    Toast.LENGTH_SHORT);
            t.show();
            return;
        } else {
            holder.playVideo(holder.inputPath);
        }
    }
}
