/*
 * Closes the owner's popup, then hands the owner's file to a share chooser as an audio stream, or
 * shows a not-found toast when the owner has no path.
 */
package app.ui.listener;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import cn.calvitec.pro.huawei.R;

import java.io.File;

/**
 * Shares the popup's audio file when it exists.
 */
public class ShareFileClickListener implements View.OnClickListener {
    public final VideoInfoPopup owner;

    public ShareFileClickListener(VideoInfoPopup owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        // Dismissed first, so the popup closes whichever way the click ends.
        owner.popupWindow.dismiss();
        if (owner.filePath == null) {
            Toast.makeText(owner.mContext, R.string.transcode_activity_file_not_exist_toast_text, Toast.LENGTH_SHORT).show();
            return;
        }
        File file = new File(owner.filePath);
        // A path that is set but names no file ends silently, with no toast and no chooser.
        if (file.exists()) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
            intent.setType("audio/*");
            owner.mContext.startActivity(Intent.createChooser(intent,
                    owner.mContext.getResources().getText(R.string.transcode_activity_result_share_btn_text)));
        }
    }
}
