/*
 * Runs a full-screen dialog overlay for a package: its icon shakes over expanding rings until
 * loading is reported done, then the scene fades, a hole image grows and the icon slides off
 * toward the lower left before the overlay hides. The call chain is showDialog, then
 * showForPackage, which starts playIllustration and startShake (with startDiffuse). The end of the
 * illustration and onLoadFinished each call tryFinish, and whichever arrives second triggers it.
 * From there the chain runs fadeOutAndShowFront, showHoleGif, slideIconOut and finishAnimation,
 * which hides the overlay and resets the views. The root view, dialog, animators and two gating
 * flags are shared by all of these steps.
 */
package com.galtenor.kxqp.swipe;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;

import com.galtenor.app.Versioning;
import com.galtenor.kxqp.res.R;
import com.galtenor.kxqp.swipe.util.DeviceViewHelper;

import java.util.ArrayList;
import java.util.Random;

public class ShortcutHelper {
    private Context context;
    /**
     * Filled once, on the first fadeOutAndShowFront, with the top, bottom and text views;
     * finishAnimation makes them visible again.
     */
    ArrayList<View> fadeViews = new ArrayList<View>();
    private DisplayMetrics displayMetrics = new DisplayMetrics();
    Dialog dialog;
    private int frontIconId;
    /**
     * Ten minutes (600000 ms), so the shake normally keeps going until tryFinish ends it early.
     */
    private long progressDuration = 1000 * 60 * 10;
    private long fadeDuration = 500;
    private long scaleDuration = 500;
    ValueAnimator progressAnimator;
    private View rootView;
    AlphaAnimation fadeOutAnimation;
    private View diffuseView1;
    private View diffuseView2;
    private View diffuseView3;
    private ValueAnimator diffuseAnimator;
    private MyHoleGif holeGif;
    private View topView;
    private View bottomView;
    /**
     * True from showForPackage until the closing hole animation ends in finishAnimation.
     */
    public boolean animating = false;
    private View iconLayout;
    AlphaAnimation fadeInAnimation;
    /**
     * Set when the intro animation ends; together with finishRequested it gates tryFinish.
     */
    private boolean illustrationDone;
    private boolean finishRequested;

    /**
     * Inflates the layout once and caches it, so later calls ignore their context and return the
     * first view.
     */
    public View inflateView(Context context) {
        if (rootView != null) {
            return rootView;
        }
        this.context = context;
        rootView = LayoutInflater.from(context).inflate(R.layout.ly_addgame_add, null);
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE )).getDefaultDisplay().getMetrics(displayMetrics);
        frontIconId = R.id.iv_front;
        holeGif = rootView.findViewById(R.id.hole_gif);
        bottomView = rootView.findViewById(R.id.btm);
        topView = rootView.findViewById(R.id.top);
        iconLayout = rootView.findViewById(R.id.ll_icon);
        // Swallow clicks so they don't reach views behind the overlay
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        return rootView;
    }

    /**
     * Resets flags, backgrounds and animators so the sequence can be replayed on the cached views.
     * The icon is resolved first, and a null icon ends the call after closing the dialog.
     */
    public void showForPackage(Context context, String packageName) {
        animating = true;
        Drawable packageIcon = DeviceViewHelper.getPackageIcon(packageName, context);
        if (packageIcon == null) {
            Log.e("AddAnimView", "pkg is error!");
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            return;

        }
        holeGif.setVisibility(View.GONE);
        Versioning.setBackgroundDrawable(R.drawable.illustration_transform_top, topView, context);
        Versioning.setBackgroundDrawable(R.drawable.illustration_transform_btm, bottomView, context);
        Versioning.setBackground(iconLayout.findViewById(R.id.icon), packageIcon);
        // Both gates are cleared here, so a finish signal from an earlier run cannot end this one.
        finishRequested = false;
        illustrationDone = false;
        // Counts 0 to 100 over ten minutes, about 6 seconds per integer value, and startShake uses
        // this for on/off shaking.
        progressAnimator = ValueAnimator.ofInt(0, 100).setDuration(progressDuration);
        new ValueAnimator();
        // One cycle sweeps 0 to 2 in one second, which startDiffuse splits across three rings.
        diffuseAnimator = ValueAnimator.ofFloat(0, 2).setDuration(1000);
        rootView.setVisibility(View.VISIBLE);

        playIllustration();
        // Clears the front icon left over from a previous run, before the shake starts.
        Versioning.setBackground(iconLayout.findViewById(frontIconId), null);
        iconLayout.findViewById(this.frontIconId).clearAnimation();
        startShake(iconLayout);
    }

    /**
     * Scales the illustration from 0.8 to 1.1 while fading it in.
     */
    private void playIllustration() {
        ScaleAnimation scaleAnimation = new ScaleAnimation(0.8f, 1.1f, 0.8f, 1.1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
        AnimationSet animationSet = new AnimationSet(false);
        // The set's duration is pushed to both child animations, so scale and alpha each take 300
        // ms.
        animationSet.setDuration(300);
        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Only the alpha animation reports its end, which marks the intro as done.
                illustrationDone = true;
                tryFinish();
            }

            @Override
            public void onAnimationStart(Animation animation) {

            }
        });
        animationSet.addAnimation(scaleAnimation);
        animationSet.addAnimation(alphaAnimation);
        View illustration = rootView.findViewById(R.id.rl_illstration);
        illustration.clearAnimation();
        illustration.startAnimation(animationSet);
    }

    /**
     * Diffuse starts even if the progress animator is missing, and the end listener lets a natural
     * ten-minute finish call tryFinish too.
     */
    void startShake(final View view) {
        startDiffuse();
        if(progressAnimator == null) {
            return;
        }
        progressAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                progressAnimator = null;
                tryFinish();
            }
        });
        progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            // Read once, when the listener is created.
            int shakeWidth = DeviceViewHelper.getConfigInt(context, "shareW");
            Random random = new Random();

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int animatedValue = (Integer) animation.getAnimatedValue();
                // Frames during even values get a new random offset, and during odd values the
                // last offset holds. The icon therefore shakes and pauses in turns of about 6
                // seconds. With shakeWidth 10 each offset lies in [-5, 5).
                if (animatedValue % 2 == 0) {
                    float offsx = (random.nextFloat() - 0.5F) * shakeWidth;
                    view.setTranslationX(offsx);
                }
            }
        });
        progressAnimator.start();
    }

    /**
     * Moves the icon layout left and down over scaleDuration, then starts the closing step.
     */
    private void slideIconOut(final View view) {
        view.findViewById(frontIconId).setVisibility(View.VISIBLE);
        Versioning.setBackgroundDrawable(R.drawable.icon_front, view.findViewById(frontIconId), context);
        new ValueAnimator();
        // A local animator that shadows the field, so tryFinish and the shake listener never see
        // it.
        ValueAnimator progressAnimator = ValueAnimator.ofFloat(0, 1).setDuration(scaleDuration);

        progressAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                finishAnimation();
            }
        });
        progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            float fraction;

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                fraction = (float) animation.getAnimatedValue();
                // At fraction 1 the view's right edge reaches its parent's left edge.
                view.setTranslationX(-view.getRight() * fraction);
                // At fraction 1 the view's top lands at screen height minus the navigation bar.
                // For example, with height 1920, bottom 1000, view height 200 and bar 100, dy is
                // 1020 and the top moves from 800 to 1820.
                view.setTranslationY((displayMetrics.heightPixels + view.getHeight() - view.getBottom() - DeviceViewHelper.getNavigationBarHeight(view.getContext())) * fraction);
            }
        });
        progressAnimator.start();
    }

    /**
     * Fades the top, bottom and text views to white, then fades in the white front icon, whose end
     * starts the hole.
     */
    private void fadeOutAndShowFront() {
        if (fadeViews.size() == 0) {
            View topView = rootView.findViewById(R.id.top);
            View bottomView = rootView.findViewById(R.id.btm);
            View txWork = rootView.findViewById(R.id.tx_work);

            fadeViews.add(topView);
            fadeViews.add(bottomView);
            fadeViews.add(txWork);
        }

        // Both alpha animations are created once and reused, and cancel/reset rewinds them for a
        // later run. fillAfter keeps the faded views at zero alpha until finishAnimation clears
        // it.
        if (fadeOutAnimation == null) {
            fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
            fadeOutAnimation.setFillAfter(true);
            fadeOutAnimation.setDuration(fadeDuration);
        } else {
            fadeOutAnimation.cancel();
            fadeOutAnimation.reset();
        }

        for (int i = 0; i < fadeViews.size(); i++) {
            View view = fadeViews.get(i);
            // Fixes each view at its current pixel size before its background is swapped for plain
            // white.
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            layoutParams.width = view.getWidth();
            layoutParams.height = view.getHeight();
            view.setBackgroundColor(Color.WHITE);
            view.setLayoutParams(layoutParams);
            view.startAnimation(fadeOutAnimation);
        }

        if (fadeInAnimation == null) {
            fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
            fadeInAnimation.setDuration(fadeDuration);
            fadeInAnimation.setRepeatMode(Animation.REVERSE);
        } else {
            fadeInAnimation.cancel();
            fadeInAnimation.reset();
        }
        View frontView = iconLayout.findViewById(R.id.iv_front);
        frontView.setVisibility(View.VISIBLE);
        Versioning.setBackgroundDrawable(R.drawable.dr_whitefront, frontView, context);
        frontView.startAnimation(fadeInAnimation);

        // The listener is attached after startAnimation, and this still works because the
        // animation only starts on the next drawn frame.
        fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                showHoleGif();
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });
    }

    /**
     * Starts the hole image and the icon slide together.
     */
    private void showHoleGif() {
        holeGif.setVisibility(View.VISIBLE);
        holeGif.play();
        // Pivot is the view's bottom-left corner, so the hole grows out from there.
        ScaleAnimation scaleAnimation = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 1.0f);
        // Integer division gives 500 / 3 = 166 ms.
        scaleAnimation.setDuration(scaleDuration / 3);
        scaleAnimation.setFillAfter(true);
        holeGif.startAnimation(scaleAnimation);
        slideIconOut(iconLayout);
    }

    /**
     * Shrinks the hole back into its bottom-left corner, then resets everything showForPackage
     * expects and closes the dialog.
     */
    private void finishAnimation() {
        ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f, Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 1.0f);
        scaleAnimation.setDuration(scaleDuration / 3);
        scaleAnimation.setFillAfter(true);
        scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                rootView.setVisibility(View.GONE);
                // clearAnimation drops the filled-after zero alpha left by the fade-out, so these
                // views show again next time.
                for (int i = 0; i < fadeViews.size(); i++) {
                    fadeViews.get(i).setVisibility(View.VISIBLE);
                    fadeViews.get(i).clearAnimation();
                }
                iconLayout.setVisibility(View.VISIBLE);
                iconLayout.clearAnimation();
                // Undoes the slideIconOut offsets so the icon starts centered on the next run.
                iconLayout.setTranslationX(0);
                iconLayout.setTranslationY(0);
                animating = false;
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });
        holeGif.clearAnimation();
        holeGif.startAnimation(scaleAnimation);
    }

    /**
     * Each showForPackage makes a new diffuseAnimator, so this listener is added to a fresh
     * animator every time.
     */
    private void startDiffuse() {
        if (diffuseAnimator == null) {
            return;
        }
        diffuseView1 = rootView.findViewById(R.id.diffus_ovel1);
        diffuseView2 = rootView.findViewById(R.id.diffus_ovel2);
        diffuseView3 = rootView.findViewById(R.id.diffus_ovel3);
        Versioning.setBackgroundDrawable(R.drawable.diffus_ovel, diffuseView1, context);
        Versioning.setBackgroundDrawable(R.drawable.diffus_ovel, diffuseView2, context);
        Versioning.setBackgroundDrawable(R.drawable.diffus_ovel, diffuseView3, context);
        diffuseView1.setVisibility(View.VISIBLE);
        diffuseView2.setVisibility(View.VISIBLE);
        diffuseView3.setVisibility(View.VISIBLE);
        diffuseAnimator.setRepeatMode(ValueAnimator.RESTART);
        // Sixty repeats after the first pass give 61 one-second cycles.
        diffuseAnimator.setRepeatCount(60);
        diffuseAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            float value;
            float offset;
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                value = (float) animation.getAnimatedValue();
                // The three rings run in windows offset by 0.5, each mapped back to 0..1. For
                // example, value 0.75 drives ring 1 at 0.75 and ring 2 at 0.25, while ring 3 is
                // left unchanged.
                if (value >= 0 && value <= 1) {
                    applyDiffuse(diffuseView1, value);
                }
                if (value >= 0.5 && value <= 1.5) {
                    offset = value - 0.5f;
                    applyDiffuse(diffuseView2, offset);
                }
                if (value >= 1 && value <= 2) {
                    offset = value - 1f;
                    applyDiffuse(diffuseView3, offset);
                }
            }

            private void applyDiffuse(View view, float offset) {
                // As offset goes 0 to 1 a ring moves down 81 px, widens to 8x and heightens to 4x
                // while fading to transparent.
                view.setTranslationY(offset * 81);
                view.setScaleX(8 * offset);
                view.setScaleY(4 * offset);
                view.setAlpha(1 - offset);
            }
        });
        diffuseAnimator.start();
    }

    /**
     * The animator is ended and dropped only while running, but the rings are hidden either way.
     */
    private void stopDiffuse() {
        if (diffuseAnimator != null) {
            if (diffuseAnimator.isRunning()) {
                diffuseAnimator.end();
                diffuseAnimator = null;
            }
        }
        diffuseView1.setVisibility(View.GONE);
        diffuseView3.setVisibility(View.GONE);
        diffuseView2.setVisibility(View.GONE);
    }

    /**
     * Signal from the caller that the work is done. If the intro is still playing, tryFinish waits
     * for its end.
     */
    public void onLoadFinished() {
        finishRequested = true;
        tryFinish();
    }

    /**
     * Clearing finishRequested first makes the finishing steps run at most once per request.
     */
    private void tryFinish() {
        if (illustrationDone && finishRequested) {
            finishRequested = false;
            stopDiffuse();
            // end() fires the progress end listener, which sets progressAnimator to null and calls
            // tryFinish again. finishRequested is already cleared there, so this path runs once.
            if (progressAnimator != null && progressAnimator.isRunning()) {
                progressAnimator.end();
                progressAnimator = null;
            }
            fadeOutAndShowFront();
        }
    }

    /**
     * The dialog is built once and reused, and each call shows it and restarts the sequence.
     */
    public void showDialog(Context context, String packageName) {
        if (dialog == null) {
            dialog = new Dialog(context, R.style.Dialog2);
            dialog.setContentView(inflateView(context));
            Window window = dialog.getWindow();
            window.setGravity(Gravity.CENTER);
            WindowManager.LayoutParams lp = window.getAttributes();
            // -1 is MATCH_PARENT, so the window fills the screen.
            lp.width = -1;
            lp.height = -1;
            window.setAttributes(lp);
            // Returning true consumes every key event sent to the dialog, so it cannot be closed
            // by keys.
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // 屏蔽返回键和menu键
                    return true;
                }
            });
        }
        dialog.show();
        this.showForPackage(context, packageName);
    }
}
