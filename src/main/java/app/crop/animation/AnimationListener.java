package app.crop.animation;

/**
 * Receives start, progress from 0 to 1, and end of an animation.
 */
public interface AnimationListener {
    void onStart();
    void onProgress(float progress);
    void onEnd();
}
