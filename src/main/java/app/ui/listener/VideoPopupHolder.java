/*
 * Holds the state shared by the play listeners: context, anchor view, input and output paths, and
 * the popup they dismiss. It also provides playVideo, which hands a file to an external video
 * player or reports that none exists.
 */
package app.ui.listener;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.Toast;

import cn.calvitec.pro.huawei.R;

public class VideoPopupHolder {
    /**
     * The constructor does not set this field. It must be assigned before either play listener
     * runs, since both dismiss it first.
     */
    public PopupWindow popup;
    public String inputPath;
    public String outputPath;
    public Context context;
    public View anchor;

    public VideoPopupHolder(Context ctx, View v, String in, String out) {
        context = ctx;
        anchor = v;
        inputPath = in;
        outputPath = out;
    }

    public void playVideo(String filePath) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse("file://" + filePath), "video/*");
        // A player is looked up first, so a device without one gets a toast instead of an
        // ActivityNotFoundException.
        if (context.getPackageManager().resolveActivity(intent,
                PackageManager.MATCH_DEFAULT_ONLY) != null) {
            context.startActivity(intent);
        } else {
            Toast t = Toast.makeText(context, R.string.transcode_activity_not_found_player_toast_text,
                    Toast.LENGTH_SHORT);
            t.show();
        }
    }
}
