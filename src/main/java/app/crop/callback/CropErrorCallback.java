package app.crop.callback;

/**
 * Receives a crop or save failure on the crop view's handler.
 */
public interface CropErrorCallback {
    void onError(Throwable e);
}
