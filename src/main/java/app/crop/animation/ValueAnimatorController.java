/*
 * Drives an AnimationListener from an Android ValueAnimator that runs from 0 to 1. The constructor
 * registers the controller as both lifecycle and update listener of its animator, so start, each
 * frame's animated fraction and the end are forwarded. A cancel is reported to the listener as an
 * end.
 */
package app.crop.animation;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.os.Build;
import android.view.animation.Interpolator;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class ValueAnimatorController implements AnimationControl, Animator.AnimatorListener, ValueAnimator.AnimatorUpdateListener {

    /**
     * A no-op default, so forwarding never meets a null listener before setListener is called.
     */
    public AnimationListener listener = new AnimationListener() {
        @Override
        public void onStart() {
        }

        @Override
        public void onEnd() {
        }

        @Override
        public void onProgress(float progress) {
        }
    };
    public ValueAnimator animator;

    public ValueAnimatorController(Interpolator interpolator) {
        animator = ValueAnimator.ofFloat(0.0f, 1.0f);
        animator.addListener(this);
        animator.addUpdateListener(this);
        animator.setInterpolator(interpolator);
    }

    @Override
    public void start(long durationMills) {
        // Zero is kept as a duration; a negative value falls back to 150 ms, so start(-1) runs for
        // 150 ms.
        if (durationMills >= 0) {
            animator.setDuration(durationMills);
        } else {
            animator.setDuration(150);
        }
        animator.start();
    }

    @Override
    public void onAnimationCancel(Animator animator) {
        // Cancellation is reported through onEnd as well, since AnimationListener has no cancel
        // event.
        listener.onEnd();
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        listener.onEnd();
    }

    @Override
    public void onAnimationRepeat(Animator animator) {
    }

    @Override
    public void onAnimationStart(Animator animator) {
        listener.onStart();
    }

    @Override
    public void onAnimationUpdate(ValueAnimator valueAnimator) {
        listener.onProgress(valueAnimator.getAnimatedFraction());
    }

    @Override
    public void cancel() {
        animator.cancel();
    }

    @Override
    public void setListener(AnimationListener listener) {
        // A null argument is ignored and the current listener kept.
        if (listener != null) {
            this.listener = listener;
        }
    }
}
