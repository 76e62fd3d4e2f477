/*
 * Wraps TranslateAnimation and RotateAnimation with sizes relative to the view itself, so 1 means
 * one full width or height. fillAfter is not set, so the view returns to its layout position when
 * an animation ends. Hiding or showing the view is the caller's job.
 */
package com.zenvetia.viatalkbt.utility;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;

/**
 * Short view animations. "To" slides the view out by its own size, "From" slides it in from
 * there. Callers set the view's visibility themselves.
 */
public class AnimationUtility {
    /**
     * Every slide lasts 300 ms.
     */
    private static final long DURATION = 300;

    private static void translate(View view, float fromX, float toX, float fromY, float toY) {
        // A null view does nothing.
        if (view == null)
            return;
        TranslateAnimation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, fromX, Animation.RELATIVE_TO_SELF, toX,
                Animation.RELATIVE_TO_SELF, fromY, Animation.RELATIVE_TO_SELF, toY);
        animation.setDuration(DURATION);
        view.startAnimation(animation);
    }

    public static void startTranslateAnimationToRight(View view) {
        // Moves the x offset from 0 to 1, which carries the view right by its own width.
        translate(view, 0, 1, 0, 0);
    }

    public static void startTranslateAnimationToLeft(View view) {
        translate(view, 0, -1, 0, 0);
    }

    public static void startTranslateAnimationFromRight(View view) {
        translate(view, 1, 0, 0, 0);
    }

    public static void startTranslateAnimationFromLeft(View view) {
        translate(view, -1, 0, 0, 0);
    }

    public static void startTranslateAnimationToBottom(View view) {
        translate(view, 0, 0, 0, 1);
    }

    public static void startTranslateAnimationFromBottom(View view) {
        // Starts one view height below its place and rises into it.
        translate(view, 0, 0, 1, 0);
    }

    /**
     * One full turn about the view's centre.
     */
    public static void startRotateAnimation(View view) {
        if (view == null)
            return;
        RotateAnimation animation = new RotateAnimation(0, 360,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        // One second for the single turn, which is not repeated.
        animation.setDuration(1000);
        view.startAnimation(animation);
    }
}
