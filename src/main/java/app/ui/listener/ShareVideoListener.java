/*
 * Shares the owner's media file as a video stream through the system chooser after closing the
 * popup. A null path gets the not-exist toast. An existing file is attached as a file URI with a
 * video MIME type, and a path whose file is missing leads to no further action.
 */
package app.ui.listener;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import cn.calvitec.pro.huawei.R;

import java.io.File;

public class ShareVideoListener implements View.OnClickListener {
    public final MediaInfoPopup owner;

    public ShareVideoListener(MediaInfoPopup owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        owner.popupWindow.dismiss();
        if (owner.filePath == null) {
            Toast.makeText(owner.context, R.string.transcode_activity_file_not_exist_toast_text, Toast.LENGTH_SHORT).show();
            return;
        }
        if (owner.filePath == null) {
            Toast.makeText(owner.context, R.string.transcode_activity_infile_null_toast_text, Toast.LENGTH_SHORT).show();
        } else {
            File file = new File(owner.filePath);
            // When exists returns false, no intent is started and no toast is shown.
            if (file.exists()) {
                Intent it = common.util.AppUtils.createIntent(Intent.ACTION_SEND);
                it.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
                it.setType("video/*");
                owner.context.startActivity(Intent.createChooser(it, owner.context.getResources().getText(R.string.transcode_activity_result_share_btn_text)));
            }
        }
    }
}
