package ru.yandex.speechkit.gui.util;

import com.nineoldandroids.animation.Animator;

/**
 * Routes both end and cancel into onDone, so a subclass reacts once whichever way the animation
 * stops.
 */
public class DefaultAnimatorListener implements Animator.AnimatorListener {
    @Override
    public void onAnimationStart(Animator animator) {
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        onDone(animator);
    }

    @Override
    public void onAnimationCancel(Animator animator) {
        onDone(animator);
    }

    @Override
    public void onAnimationRepeat(Animator animator) {
    }

    public void onDone(Animator animator) {
    }
}
