/*
 * Static helpers for building a colour with a chosen alpha and a short alpha animator for a view.
 */
package ru.yandex.speechkit.gui.util;

import android.graphics.Color;
import android.view.View;

import com.nineoldandroids.animation.ObjectAnimator;

public class Utils {

    public static int getColorWithOpacity(float opacity, String color) {
        return getColorWithOpacity(opacity, Color.parseColor(color));
    }

    public static int getColorWithOpacity(float opacity, int color) {
        if (opacity < 0 || opacity > 1) {
            throw new IllegalArgumentException("opacity should be from 0.0 to 1.0: current: " + opacity);
        } else {
            // Opacity maps linearly onto 0..255 with truncation, so 0.5 gives alpha 127; the input
            // colour's own alpha is dropped.
            return Color.argb((int) (opacity * 255), Color.red(color), Color.green(color), Color.blue(color));
        }
    }

    public static ObjectAnimator getAlphaAnimator(View view, float alpha) {
        final ObjectAnimator animator = ObjectAnimator.ofFloat(view, "alpha", alpha);
        animator.setDuration(150);
        return animator;
    }
}
