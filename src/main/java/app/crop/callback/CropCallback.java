package app.crop.callback;

/**
 * Callback of a crop whose result is saved; failures of the save come to onError.
 */
public interface CropCallback extends CropErrorCallback {
}
