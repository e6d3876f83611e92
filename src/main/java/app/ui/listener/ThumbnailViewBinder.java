package app.ui.listener;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

/**
 * Sets the Bitmap thumbnails of an output grid; returning false leaves the checkbox and the size
 * text to SimpleAdapter's default binding.
 */
public class ThumbnailViewBinder implements SimpleAdapter.ViewBinder {
    public final Context context;

    public ThumbnailViewBinder(Context context) {
        this.context = context;
    }

    @Override
    public boolean setViewValue(View view, Object data, String textRepresentation) {
        if ((view instanceof ImageView) && (data instanceof Bitmap)) {
            ((ImageView) view).setImageBitmap((Bitmap) data);
            return true;
        }
        return false;
    }
}
