package app.crop.animation;

/**
 * Starts, cancels and reports an animation. Implementations take the duration in milliseconds.
 */
public interface AnimationControl {
    void start(long duration);
    void cancel();
    void setListener(AnimationListener listener);
}
