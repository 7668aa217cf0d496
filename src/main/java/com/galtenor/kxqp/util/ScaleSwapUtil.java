/*
 * Swaps two views behind a shrink-and-grow animation on a third view. scaleView shrinks to 20%
 * over 150 ms. Then hideView is hidden and showView is shown, scaleView grows back to full size
 * over 150 ms, and the optional listener is called. A null hideView, showView or listener is
 * skipped; a null scaleView makes the call do nothing, with no visibility change.
 */
package com.galtenor.kxqp.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;

import com.galtenor.kxqp.widget.AnimationEndListener;

public class ScaleSwapUtil {
    public static void animateScaleSwap(View hideView, View showView, View scaleView){
        animateScaleSwap(hideView, showView, scaleView, null);
    }

    public static void animateScaleSwap(View hideView, View showView, View scaleView, AnimationEndListener listener){
        if(scaleView == null){
            return;
        }
        ObjectAnimator animator1= ObjectAnimator.ofFloat(scaleView, "scaleX",1, 0.2f);
        ObjectAnimator animator2= ObjectAnimator.ofFloat(scaleView, "scaleY",1, 0.2f);
        final AnimatorSet animatorSet = new AnimatorSet();
        // X and Y scale run together, so the view shrinks evenly toward its pivot.
        animatorSet.play(animator1).with(animator2);
        animatorSet.setDuration(150).start();
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                if(hideView != null){
                    // GONE also removes the view from layout, so showView can take its place.
                    hideView.setVisibility(View.GONE);
                }
                if(showView != null){
                    showView.setVisibility(View.VISIBLE);
                }
                // The grow step mirrors the shrink, so the whole swap takes about 300 ms.
                ObjectAnimator animator3 = ObjectAnimator.ofFloat(scaleView, "scaleX",0.2f, 1f);
                ObjectAnimator animator4 = ObjectAnimator.ofFloat(scaleView, "scaleY",0.2f, 1f);
                final AnimatorSet animatorSet1 = new AnimatorSet();
                animatorSet1.play(animator3).with(animator4);
                animatorSet1.setDuration(150).start();
                animatorSet1.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        // The listener is called only after the grow step ends.
                        if(listener != null){
                            listener.onAnimationEnd();
                        }
                    }
                });
            }
        });
    }
}
