package effects.animation.reveal;

import android.view.View;
import android.view.ViewAnimationUtils;

/**
 * Stand-in for the circular-reveal library's RevealAnimationUtils, which no registry serves. It
 * hands on to the platform's ViewAnimationUtils.
 */
public final class RevealAnimationUtils {

    private RevealAnimationUtils() {
    }

    public static RevealAnimator createCircularReveal(View view, int centerX, int centerY, float startRadius, float endRadius) {
        return new RevealAnimator(ViewAnimationUtils.createCircularReveal(view, centerX, centerY, startRadius, endRadius));
    }
}
