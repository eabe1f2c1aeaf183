package effects.animation.reveal;

import android.animation.Animator;
import android.animation.TimeInterpolator;

/**
 * Stand-in for the circular-reveal library's RevealAnimator, which no registry serves. It wraps
 * the platform Animator made by RevealAnimationUtils.
 */
public class RevealAnimator {

    private final Animator animator;

    RevealAnimator(Animator animator) {
        this.animator = animator;
    }

    public void setInterpolator(TimeInterpolator interpolator) {
        animator.setInterpolator(interpolator);
    }

    public void setDuration(long duration) {
        animator.setDuration(duration);
    }

    public void start() {
        animator.start();
    }
}
