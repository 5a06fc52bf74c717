package ru.yandex.speechkit.gui.util;

import com.nineoldandroids.animation.Animator;

/**
 * Routes both end and cancel into onDone, so a subclass reacts once whichever way the animation
 * stops; the end that follows a cancel is skipped.
 */
public class DefaultAnimatorListener implements Animator.AnimatorListener {
    private boolean cancelled;

    @Override
    public void onAnimationStart(Animator animator) {
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        if (cancelled) {
            cancelled = false;
            return;
        }
        onDone(animator);
    }

    @Override
    public void onAnimationCancel(Animator animator) {
        cancelled = true;
        onDone(animator);
    }

    @Override
    public void onAnimationRepeat(Animator animator) {
    }

    public void onDone(Animator animator) {
    }
}
