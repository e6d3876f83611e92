package app.crop.callback;

import android.graphics.Bitmap;

/**
 * Receives the cropped bitmap, or the failure of the crop in onError.
 */
public interface CropResultCallback extends CropErrorCallback {
    void onResult(Bitmap bitmap);
}
