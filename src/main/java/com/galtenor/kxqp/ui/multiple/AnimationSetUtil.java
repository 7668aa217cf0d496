/*
 * Draws launch and guide animations over the current screen from one shared instance. A bind call
 * (bindView, bindAnimationViews or startAddPageAnimation) records an anchor view and, through
 * ensureContainer, attaches a transparent full-screen FrameLayout to the anchor's root view. The
 * start methods add ripple, gear, icon, label or frame-animation views to that container, and
 * finishAnimation detaches it and clears every bound view. The hand guide is separate: it adds an
 * untouchable overlay window through WindowManager and moves it between two views each time a
 * OneShotAnimationDrawable cycle ends. AppConfig.animationShowing is set by the start methods and
 * cleared by finishAnimation and reset.
 */
package com.galtenor.kxqp.ui.multiple;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.galtenor.app.AppConfig;
import com.galtenor.kxqp.res.R;
import com.galtenor.kxqp.platforms.GaltenorAppInfo;
import com.galtenor.kxqp.ui.MainScrollView;
import com.galtenor.kxqp.ui.RippleView;
import com.galtenor.kxqp.util.FlavorUtil;
import com.galtenor.kxqp.util.ImageLoaderUtil;
import com.galtenor.kxqp.util.VmCapFlagBase;
import com.galtenor.kxqp.widget.IconImageAware;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

/**
 * 类描述:此类用来管理多开动画 比如 齿轮动画
 */
public class AnimationSetUtil {
    /**
     * Anchor that the animations are placed around, and the source of the root view the container
     * attaches to; finishAnimation clears it.
     */
    View anchorView;
    /**
     * Full-screen transparent overlay holding every view the start methods add; created once by
     * ensureContainer and removed by finishAnimation.
     */
    FrameLayout container;
    /**
     * Frame animation started most recently, kept so finishAnimation can stop it.
     */
    public AnimationDrawable animationDrawable;
    /**
     * Created by bindView; startGearAnimation does nothing while it is null, so bindView must come
     * first again after each finishAnimation.
     */
    RippleView rippleView;
    String text;
    Bitmap defaultBitmap;
    private GaltenorAppInfo appInfo;
    /**
     * Selects the phase of the shared end listener in the fly and minify animations: false when
     * the scale set ends, true when the fade ends.
     */
    boolean firstStepDone = false;
    View secondView;
    ImageView iconView;
    /**
     * When it holds exactly two values they replace the anchor centre as the ripple origin.
     */
    int[] customOffset;
    private static AnimationSetUtil instance;
    /**
     * Guards startGearAnimation against a nested call while it is still building its views.
     */
    private boolean animating;

    /**
     * Anchor bounds relative to its parent, cached by initViewBounds; only their differences, the
     * anchor's width and height, are used.
     */
    int anchorLeft;
    int anchorRight;
    int anchorTop;
    int anchorBottom;
    /**
     * Anchor's screen position, filled by initViewBounds and refreshed before the fly animation's
     * last phase; finishAnimation nulls it.
     */
    int[] anchorLocation;

    /**
     * A dimension resource id, not a pixel size; it is resolved with getDimension wherever icon
     * tiles are sized.
     */
    int iconSize;

    private AnimationSetUtil() {

    }

    boolean iconHidden = false;

    public void setIconHidden(boolean iconHidden) {
        this.iconHidden = iconHidden;
    }

    public boolean getIconHidden() {
        return iconHidden;
    }

    /**
     * Lazily creates the single shared instance; all animation state lives on it, so whatever one
     * caller binds stays in place until finishAnimation.
     */
    public static AnimationSetUtil getInstance() {
        if (instance == null) {
            synchronized (AnimationSetUtil.class) {
                if (instance == null) {
                    instance = new AnimationSetUtil();
                }
            }
        }
        return instance;
    }

    /**
     * Prepares the gear animation: creates the ripple view once, records the anchor and label
     * text, then ensures the container and caches the anchor bounds. anchor must not be null,
     * since initViewBounds reads it directly.
     */
    public void bindView(Context context, View anchor, String text) {
        if (rippleView == null) {
            rippleView = new RippleView(context);
        }

        this.anchorView = anchor;
        this.text = text;
        initViewBounds(context);
    }

    public void setAppInfo(GaltenorAppInfo appInfo) {
        this.appInfo = appInfo;
    }

    /**
     * Runs the gear animation with the icon's foreground mask applied.
     */
    public void startAnimation(Context context, Drawable drawable) {
        startGearAnimation(context, false, drawable);
    }

    /**
     * 添加齿轮动画
     * @param skipIcon 是否忽略显示icon
     */
    public void startGearAnimation(Context context, boolean skipIcon, Drawable drawable) {
        // No bindView since the last finishAnimation; without a ripple view and container nothing
        // can be shown.
        if (rippleView == null) {
            return;
        }
        context.getPackageName();
        AppConfig.animationShowing = (true);
        // animating is cleared at the end of this same method, so this only stops a nested call
        // made while the views below are being built.
        if (animating) {
            return;
        }
        animating = true;
        rippleView.setClickable(true);
        //避免多次添加动画叠加
        container.removeAllViews();
        // FrameLayout draws children in the order added, so the ripple sits under the gear, icon
        // and label.
        container.addView(rippleView);
        if (customOffset != null && customOffset.length == 2) {
            rippleView.startRipple(customOffset[0], customOffset[1]);
        } else {
            // Ripple starts at the anchor's centre in screen coordinates, e.g. screen position
            // (100, 400) with left 0, right 200, top 0 and bottom 120 gives (100 + 100, 400 + 60)
            // = (200, 460).
            rippleView.startRipple(anchorLocation[0] + ((anchorRight - anchorLeft) / 2), anchorLocation[1] + ((anchorBottom - anchorTop) / 2));
        }

        ImageView child = new ImageView(context);
        // R.anim.gear_round must be an animation-list, since getDrawable is later cast to
        // AnimationDrawable.
        child.setImageResource(R.anim.gear_round);
        // Gear is 1.5 times open_app_gear_size, truncated to whole pixels; e.g. 64.7 px becomes
        // 97.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                (int) ((context.getResources().getDimension(R.dimen.open_app_gear_size)) * 1.5),
                (int) ((context.getResources().getDimension(R.dimen.open_app_gear_size)) * 1.5));
        params.gravity = Gravity.CENTER_HORIZONTAL| Gravity.CENTER_VERTICAL;
        child.setBackgroundColor(Color.TRANSPARENT);
        child.setLayoutParams(params);
        container.addView(child);

        //应用图标
        ImageView icon = new ImageView(context);
        // With no drawable, the icon background falls back to defaultBitmap.
        if (drawable == null) {
            BitmapDrawable bitmapDrawable = new BitmapDrawable(defaultBitmap);
            if (Build.VERSION.SDK_INT >= 16) {
                icon.setBackground(bitmapDrawable);
            } else {
                icon.setBackgroundDrawable(bitmapDrawable);
            }
        } else {
            //有位图时复制使用，否则按图标路径加载
            if (drawable != null && drawable instanceof BitmapDrawable
                    && ((BitmapDrawable) drawable).getBitmap() != null) {
                BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
                // The background is a new BitmapDrawable around the result of Bitmap.createBitmap,
                // not the caller's drawable itself.
                Bitmap bijmap = Bitmap.createBitmap(bitmapDrawable.getBitmap());
                if (Build.VERSION.SDK_INT >= 16) {
                    icon.setBackground(new BitmapDrawable(bijmap));
                } else {
                    icon.setBackgroundDrawable(new BitmapDrawable(bijmap));
                }
            } else {
                // Neither drawable kind is usable, so the icon is loaded from appInfo's icon file
                // path into the view's background; with no appInfo the uri is only the scheme.
                String uri = "file://" + (appInfo != null? appInfo.getAppIconPath(): "");
                ImageLoaderUtil.displayImageBg(context, uri,
                        new IconImageAware(icon),
                        new ImageLoadingListener() {
                            @Override
                            public void onLoadingStarted(String s, View view) {
                            }

                            @Override
                            public void onLoadingFailed(String s, View view, FailReason failReason) {
                            }

                            @Override
                            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                                // Stores the loaded bitmap on appInfo through setIcon.
                                if (appInfo != null) {
                                    appInfo.setIcon(bitmap);
                                }
                            }

                            @Override
                            public void onLoadingCancelled(String s, View view) {
                            }
                        },
                        0, 0, R.drawable.default_icon, true);
            }
        }

        // skipIcon only skips the foreground mask; the icon view itself is still added below.
        if (!skipIcon) {
            setIconImage(icon, context);
        }

        // Icon is 1.5 times main_app_icon_size and centred over the gear.
        int btnSize = ((int) (context.getResources().getDimension(R.dimen.main_app_icon_size) * 1.5));
        params = new FrameLayout.LayoutParams(btnSize, btnSize);
        params.gravity = Gravity.CENTER_HORIZONTAL| Gravity.CENTER_VERTICAL;
        icon.setLayoutParams(params);
        container.addView(icon);

        // Started only after the gear view is in the container; the cast requires the gear
        // resource to be an animation-list.
        animationDrawable = (AnimationDrawable) child.getDrawable();
        if (animationDrawable != null) {
            animationDrawable.start();
        }

        TextView textView = new TextView(context);
        FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textParams.gravity = Gravity.CENTER_HORIZONTAL| Gravity.CENTER_VERTICAL;
        // The icon has not been laid out yet, so getHeight returns 0 and the label is shifted 196
        // px down from the centre.
        textParams.topMargin = icon.getHeight() + 196;
        textView.setLayoutParams(textParams);
        textView.setBackgroundColor(Color.TRANSPARENT);
        // The label is added only for non-empty text; null or empty text leaves it out.
        if (!TextUtils.isEmpty(text)) {
            textView.setText(text);
            textView.setTextSize(15);
            textView.setTextColor(context.getResources().getColor(R.color.app_text_color_white));
            container.addView(textView);
        }

        animating = false;
    }

    /**
     * Puts the foreground mask into the icon's image slot while the app icon stays in its
     * background, so the two draw layered. When getThemeName returns an empty string the flavor
     * drawable icon_front is used; any other theme loads frontImg through VmCapFlagBase with a
     * transparent placeholder.
     */
    private void setIconImage(ImageView icon, Context context) {
        //设置图标前景遮罩
        int resId = FlavorUtil.getDrawableId(context, "icon_front");
        if ("".equals(FlavorUtil.getThemeName())) {
            icon.setImageDrawable(context.getResources().getDrawable(resId));
        } else {
            VmCapFlagBase.loadImage(icon, new ColorDrawable(Color.TRANSPARENT), "frontImg");
        }
    }

/******************************************************以上是添加齿轮动画的工具类*****************************************************************/

    public boolean handAnimating;
    /**
     * Hand overlay view added to the window manager by showHandGuide; null when no guide is
     * showing.
     */
    ImageView clickView;
    WindowManager windowManager;
    /**
     * Shared layout of the overlay window; its x and y are rewritten each time the hand moves.
     */
    WindowManager.LayoutParams windowParams;
    OneShotAnimationDrawable handAnimation;
    int handRepeatCount;
    /**
     * Hand position: 1 means it sits on the first view and moves to the second next, 3 the
     * reverse, and 2 stops the loop.
     */
    int handState = 1;
    MainScrollView scrollView;
    boolean noAnchor = false;

    /**
     * 设置动画关键视图
     * @param anchor 关联点
     * @param originIcon 原始图标
     * @param second 动画结束后显示的视图
     */
    public void bindAnimationViews(Context context, View anchor, View originIcon, View second) {
        // Prepares the icon fly animation. The anchor must contain a view with id item_app_icon,
        // and originIcon must be an ImageView because it is cast.
        this.anchorView = anchor;
        iconView = (ImageView) originIcon;
        secondView = second;
        initViewBounds(context);
    }

    /**
     * 图标飞入动画
     */
    public void startIconFlyAnimation(final Context context) {
        // Two-phase flight in the container. The original icon shrinks to 0 over 500 ms while a
        // blank tile grows from 0 to 1.1 and settles at 1 over the anchor's icon, with a light
        // tile growing to 1.3. The end listener then fades both tiles, and after the fade it plays
        // the round frame animation over the anchor and swaps iconView for secondView.
        AppConfig.animationShowing = (true);
        firstStepDone = false;
        context.getPackageName();
        if (anchorView == null) {
            return;
        }

        // The icon's screen coordinates are used directly as the margins of every tile in the
        // container.
        ImageView firstImage = (ImageView) anchorView.findViewById(R.id.item_app_icon);
        int[] firstLocations = new int[2];
        firstImage.getLocationOnScreen(firstLocations);

        final ImageView blankIcon = new ImageView(context);
        blankIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.blank_icon));
        // Tiles use the flavor's main_app_icon_size, resolved from the id cached by
        // initViewBounds.
        FrameLayout.LayoutParams blankParams = new FrameLayout.LayoutParams(
                (int) (context.getResources().getDimension(iconSize)), (int) (context.getResources().getDimension(iconSize)));
        blankParams.leftMargin = firstLocations[0];
        blankParams.topMargin = firstLocations[1];
        blankIcon.setLayoutParams(blankParams);
        container.addView(blankIcon);

        final ImageView blankLightIcon = new ImageView(context);
        blankLightIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.blank_light_icon));
        FrameLayout.LayoutParams blankLightParams = new FrameLayout.LayoutParams(
                (int) (context.getResources().getDimension(iconSize)), (int) (context.getResources().getDimension(iconSize)));
        blankLightParams.leftMargin = firstLocations[0];
        blankLightParams.topMargin = firstLocations[1];
        blankLightIcon.setLayoutParams(blankLightParams);
        // Stays hidden until the scale phase ends, then is shown for the fade.
        blankLightIcon.setVisibility(View.GONE);
        container.addView(blankLightIcon);

        final ImageView fadeIcon = new ImageView(context);
        // Carries only the foreground mask; it is shown when the fade starts and is not faded with
        // the tiles.
        setIconImage(fadeIcon, context);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                (int) (context.getResources().getDimension(iconSize)), (int) (context.getResources().getDimension(iconSize)));
        params.leftMargin = firstLocations[0];
        params.topMargin = firstLocations[1];
        fadeIcon.setLayoutParams(params);
        fadeIcon.setVisibility(View.GONE);
        container.addView(fadeIcon);
        // Scales the original icon view itself, so iconView ends at scale 0.
        ObjectAnimator scaleXanim = ObjectAnimator.ofFloat(iconView, "scaleX", 1.0f, 0f);
        ObjectAnimator scaleYanim = ObjectAnimator.ofFloat(iconView, "scaleY", 1.0f, 0f);
        AnimatorSet scaleAnimatorSet = new AnimatorSet();
        scaleAnimatorSet.setDuration(500);
        scaleAnimatorSet.play(scaleXanim).with(scaleYanim);
        scaleAnimatorSet.start();

        ObjectAnimator scaleXUp1 = ObjectAnimator.ofFloat(blankIcon, "scaleX", 0f, 1.1f);
        ObjectAnimator scaleYUp1 = ObjectAnimator.ofFloat(blankIcon, "scaleY", 0f, 1.1f);
        ObjectAnimator scaleXDown1 = ObjectAnimator.ofFloat(blankIcon, "scaleX", 1.1f, 1f);
        ObjectAnimator scaleYDown1 = ObjectAnimator.ofFloat(blankIcon, "scaleY", 1.1f, 1f);
        ObjectAnimator scaleXanim2 = ObjectAnimator.ofFloat(blankLightIcon, "scaleX", 0f, 1.3f);
        ObjectAnimator scaleYanim2 = ObjectAnimator.ofFloat(blankLightIcon, "scaleY", 0f, 1.3f);

        // Up-scale first, then the settle runs after scaleXUp1; the light tile's scale has no
        // ordering and starts with the up-scale.
        AnimatorSet scaleAnimatorSet2 = new AnimatorSet();
        scaleAnimatorSet2.play(scaleXUp1).with(scaleYUp1);
        scaleAnimatorSet2.setDuration(300);
        scaleAnimatorSet2.play(scaleXDown1).with(scaleYDown1).after(scaleXUp1);
        scaleAnimatorSet2.setDuration(100);
        scaleAnimatorSet2.play(scaleXanim2).with(scaleYanim2);
        scaleAnimatorSet2.setDuration(100);
        scaleAnimatorSet2.start();

        // A listener added after start() still gets the end event, because the set's children have
        // non-zero durations and cannot finish inside start().
        scaleAnimatorSet2.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // First end (scale set): reveal the light tile and mask, fade both tiles over 300
                // ms, and register this same listener on the fade so its end comes back here with
                // firstStepDone true.
                if (firstStepDone == false) {
                    blankLightIcon.setVisibility(View.VISIBLE);
                    blankLightIcon.invalidate();

                    fadeIcon.setVisibility(View.VISIBLE);
                    fadeIcon.invalidate();

                    ObjectAnimator alphaAnim1 = ObjectAnimator.ofFloat(blankIcon, "alpha", 1.0f, 0f);
                    ObjectAnimator alphaAnim2 = ObjectAnimator.ofFloat(blankLightIcon, "alpha", 1.0f, 0f);

                    AnimatorSet alphaSet = new AnimatorSet();
                    alphaSet.play(alphaAnim1).with(alphaAnim2);
                    alphaSet.setDuration(300);
                    alphaSet.start();
                    // Clears any listener on the fade before attaching this one, so its end is
                    // handled once.
                    alphaSet.removeAllListeners();
                    alphaSet.addListener(this);
                    firstStepDone = true;
                } else {
                    // Second end (fade): play the round frame animation over the anchor's whole
                    // bounds.
                    final ImageView child = new ImageView(context);
                    child.setImageResource(FlavorUtil.getAnimationId(context, "round"));
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                            (int) (anchorRight - anchorLeft), (int) (anchorBottom - anchorTop));
                    // finishAnimation nulls anchorLocation and container, so a teardown during the
                    // fade ends the sequence at one of these checks.
                    if (anchorLocation == null) {
                        return;
                    }
                    // Refreshed here, so the round animation follows the anchor's position at this
                    // moment rather than at bind time.
                    anchorView.getLocationOnScreen(anchorLocation);
                    params.leftMargin = anchorLocation[0];
                    params.topMargin = anchorLocation[1] ;
                    child.setBackgroundColor(Color.TRANSPARENT);
                    child.setLayoutParams(params);
                    if (container == null) {
                        return;
                    }
                    container.addView(child);

                    // The flavor's round resource must be an animation-list for this cast; a null
                    // drawable returns early and leaves the original icon and secondView
                    // unchanged.
                    animationDrawable = (AnimationDrawable) child.getDrawable();
                    if (animationDrawable == null) {
                        return;
                    }
                    animationDrawable.start();

                    if (anchorView != null) {
                        //隐藏原始图标
                        if (iconView != null) {
                            iconView.setVisibility(View.GONE);
                        }
                        //显示第二个视图
                        if (secondView != null) {
                            secondView.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        });
    }

    /********************************************************以上是图标飞入动画*************************************************************/

    public void startAddPageAnimation(Context context,final View view) {
        // Only records the anchor and creates the container; no animation starts here. It must
        // precede startMinifyAnimation, which adds to the container without creating it.
        anchorView = view;
        Log.d("AnimationSetUtil", "setAddPageAnimation: fistView = "+anchorView);
        ensureContainer(context);
    }

    /**
     * Minify variant of the icon flight. Tiles are sized from the icon's measured width and height
     * instead of a dimension resource, the original icon is neither shrunk nor hidden, and the
     * final round animation covers the anchor's bounds captured at the start.
     */
    public void startMinifyAnimation(final Context context)
    {
        Log.d("AnimationSetUtil", "addMinifyAnimation: "+anchorView);
        AppConfig.animationShowing = (true);
        firstStepDone = false;
        context.getPackageName();
        if (anchorView == null) {
            return;
        }

        View icon = anchorView.findViewById(R.id.item_app_icon);
        int[] iconLocations = new int[2];
        icon.getLocationOnScreen(iconLocations);
        // Measured sizes are 0 when the anchor has not been laid out, which gives zero-sized
        // tiles.
        int iconWidth = icon.getWidth();
        int iconHeight = icon.getHeight();
        int[] fistViewLocations = new int[2];
        // Anchor position and size are read once here and reused when the fade ends, unlike the
        // fly animation, which re-reads the position.
        anchorView.getLocationOnScreen(fistViewLocations);
        int rootWidth = anchorView.getWidth();
        int rootHeight = anchorView.getHeight();

        Log.d("AnimationSetUtil", "addMinifyAnimation: width = "+iconWidth+", height = "+iconHeight+", rootWidth = "+rootWidth+", rootHeight = "+rootHeight);
        final ImageView blankIcon = new ImageView(context);
        blankIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.blank_icon));
        FrameLayout.LayoutParams blankParams = new FrameLayout.LayoutParams(iconWidth
                , iconHeight);
        blankParams.leftMargin = iconLocations[0];
        blankParams.topMargin = iconLocations[1];
        blankIcon.setLayoutParams(blankParams);
        container.addView(blankIcon);

        final ImageView blankLightIcon = new ImageView(context);
        blankLightIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.blank_light_icon));
        FrameLayout.LayoutParams blankLightParams = new FrameLayout.LayoutParams(iconWidth
                , iconHeight);
        blankLightParams.leftMargin = iconLocations[0];
        blankLightParams.topMargin = iconLocations[1];
        blankLightIcon.setLayoutParams(blankLightParams);
        blankLightIcon.setVisibility(View.GONE);
        container.addView(blankLightIcon);

        ObjectAnimator scaleXUp1 = ObjectAnimator.ofFloat(blankIcon, "scaleX", 0f, 1.1f);
        ObjectAnimator scaleYUp1 = ObjectAnimator.ofFloat(blankIcon, "scaleY", 0f, 1.1f);
        ObjectAnimator scaleXDown1 = ObjectAnimator.ofFloat(blankIcon, "scaleX", 1.1f, 1f);
        ObjectAnimator scaleYDown1 = ObjectAnimator.ofFloat(blankIcon, "scaleY", 1.1f, 1f);
        ObjectAnimator scaleXanim2 = ObjectAnimator.ofFloat(blankLightIcon, "scaleX", 0f, 1.3f);
        ObjectAnimator scaleYanim2 = ObjectAnimator.ofFloat(blankLightIcon, "scaleY", 0f, 1.3f);

        AnimatorSet scaleAnimatorSet2 = new AnimatorSet();
        scaleAnimatorSet2.play(scaleXUp1).with(scaleYUp1);
        scaleAnimatorSet2.setDuration(300);
        scaleAnimatorSet2.play(scaleXDown1).with(scaleYDown1).after(scaleXUp1);
        scaleAnimatorSet2.setDuration(100);
        scaleAnimatorSet2.play(scaleXanim2).with(scaleYanim2);
        scaleAnimatorSet2.setDuration(100);
        scaleAnimatorSet2.start();

        scaleAnimatorSet2.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                Log.d("AnimationSetUtil", "onAnimationEnd: lastFlagByAddPage = " + firstStepDone);
                // Same two-phase listener as the fly animation: the first end fades the tiles and
                // registers this listener on the fade, and the second plays the round animation.
                if (firstStepDone == false) {
                    blankLightIcon.setVisibility(View.VISIBLE);
                    blankLightIcon.invalidate();

                    ObjectAnimator alphaAnim1 = ObjectAnimator.ofFloat(blankIcon, "alpha", 1.0f, 0f);
                    ObjectAnimator alphaAnim2 = ObjectAnimator.ofFloat(blankLightIcon, "alpha", 1.0f, 0f);

                    AnimatorSet alphaSet = new AnimatorSet();
                    alphaSet.play(alphaAnim1).with(alphaAnim2);
                    alphaSet.setDuration(300);
                    alphaSet.start();
                    alphaSet.removeAllListeners();
                    alphaSet.addListener(this);

                    firstStepDone = true;
                } else {
                    final ImageView roundView = new ImageView(context);
                    roundView.setImageResource(FlavorUtil.getAnimationId(context, "round"));
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                            rootWidth, rootHeight);
                    if (fistViewLocations == null) {
                        return;
                    }
                    params.leftMargin = fistViewLocations[0];
                    params.topMargin = fistViewLocations[1] ;
                    roundView.setBackgroundColor(Color.TRANSPARENT);
                    roundView.setLayoutParams(params);
                    Log.d("AnimationSetUtil", "onAnimationEnd: mAnimLayout = "+container);
                    // finishAnimation during the fade nulls the container and ends the sequence
                    // here.
                    if (container == null) {
                        return;
                    }
                    container.addView(roundView);

                    animationDrawable = (AnimationDrawable) roundView.getDrawable();
                    if (animationDrawable == null) {
                        return;
                    }
                    animationDrawable.start();
                    Log.d("AnimationSetUtil", "onAnimationEnd: firstView = "+anchorView);
                    //显示第二个视图
                    if (anchorView != null && secondView != null) {
                        secondView.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    /**
     * Creates the full-screen transparent overlay once and adds it last to the anchor's root view,
     * so it draws above the app's other views; later calls reuse it until finishAnimation nulls
     * it. anchorView must be set first. If the root is not a ViewGroup the container is created
     * but never attached, and later calls do not retry.
     */
    private void ensureContainer(Context context) {
        if (container == null) {
            container = new FrameLayout(context);
            container.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            container.setBackgroundColor(Color.TRANSPARENT);
            View root = anchorView.getRootView();
            if (root instanceof ViewGroup) {
                ((ViewGroup) root).addView(container);
            }
        }
    }

    /**
     * Caches the anchor's parent-relative bounds and screen position and looks up the flavor
     * icon-size id; the location array is allocated once and refilled on each call.
     */
    private void initViewBounds(Context context) {
        ensureContainer(context);
        anchorLeft = anchorView.getLeft();
        anchorRight = anchorView.getRight();
        anchorTop = anchorView.getTop();
        anchorBottom = anchorView.getBottom();
        if (anchorLocation == null) {
            anchorLocation = new int[2];
        }
        anchorView.getLocationOnScreen(anchorLocation);

        iconSize = FlavorUtil.getDimenId(context, "main_app_icon_size");
    }

    /**
     * Undoes every binding: clears views and flags, detaches and drops the container, and stops
     * the current frame animation. Afterwards each start method does nothing until a new bind
     * call, because the anchor, ripple view and container are null.
     */
    public void finishAnimation() {
        Log.d("AnimationSetUtil", "finishAnimation: ");
        rippleView = null;
        secondView = null;
        anchorLocation = null;
        firstStepDone = false;
        iconView = null;
        scrollView = null;
        iconHidden = false;
        AppConfig.animationShowing = (false);
        if (anchorView != null) {
            anchorView.clearAnimation();
            anchorView = null;
        }
        if (container != null) {
            container.removeAllViews();
            if (container.getParent() instanceof ViewGroup) {
                ((ViewGroup) container.getParent()).removeView(container);
            }
            container = null;
        }
        if (animationDrawable != null) {
            animationDrawable.stop();
            animationDrawable = null;
        }
    }

    /***********************************/

    public void removeClickView() {
        Log.d("AnimationSetUtil", "windowManager = "+windowManager+", clickView = "+clickView);
        // Nothing to remove unless showHandGuide has created both the window manager and the
        // overlay.
        if (windowManager == null || clickView == null) {
            return;
        }
        //重置
        if (handAnimation != null) {
            handAnimation.stop();
            handAnimation = null;
        }
        handAnimating = false;
        handRepeatCount = 0;
        handState = 1;
        try {
            // isAttachedToWindow exists only from API 19, so on older versions the view is not
            // removed and only the reference is dropped.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                boolean attachedToWindow = clickView.isAttachedToWindow();
                Log.d("AnimationSetUtil", "attachedToWindow = "+attachedToWindow);
                if(attachedToWindow) {
                    windowManager.removeView(clickView);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("AnimationSetUtil", "removeView exception = "+e.getMessage());
        }
        clickView = null;
    }

    /**
     * 显示引导手势，在两个视图之间来回切换
     */
    public void showHandGuide(Context context, final View first, View second, MainScrollView scrollView) {

        // No first view: the hand state is set to 3 and no overlay is shown.
        noAnchor = false;
        if (first == null) {
            //如果第一个item控件不存在
            noAnchor = true;
            handState = 3;
            return;
        }

        context.getPackageName();
        // Set before the overlay exists; onAnimationDone keeps cycling only while this stays true.
        handAnimating = true;
        this.scrollView = scrollView;

        int x2 = 0;
        int y2 = 0;
        // The literal is the value of Context.WINDOW_SERVICE.
        windowManager = (WindowManager) context.getSystemService("window");
        windowParams = new WindowManager.LayoutParams();
        // With LEFT|TOP gravity, x and y are offsets from the top-left, matching the
        // getLocationOnScreen values computed below.
        windowParams.gravity = Gravity.LEFT|Gravity.TOP;
        clickView = new ImageView(context);
        if (!noAnchor) {
            int[] location1 = new int[2];
            first.getLocationOnScreen(location1);
            // The hand points at a quarter of each view's width and height from its screen origin,
            // e.g. a view at (40, 300) sized 160 by 200 gives (40 + 40, 300 + 50) = (80, 350).
            x2 = location1[0] + ((first.getRight() - first.getLeft()) / 4);
            y2 = location1[1] + ((first.getBottom() - first.getTop()) / 2 / 2);
        }
        int[] location2 = new int[2];
        second.getLocationOnScreen(location2);
        final int x3 = location2[0] + ((second.getRight() - second.getLeft()) / 4);
        final int y3 = location2[1] + ((second.getBottom() - second.getTop()) / 2 / 2);
        // Overlay is twice open_app_gear_size per side; the int cast truncates before doubling.
        windowParams.width = ((int) (context.getResources().getDimension(
                R.dimen.open_app_gear_size))) * 2;
        windowParams.height = ((int) (context.getResources().getDimension(
                R.dimen.open_app_gear_size))) * 2;
        // Not focusable or touchable, so input passes through to the app below; the screen stays
        // on while the overlay is shown, and the window is laid out over the whole screen.
        windowParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;

        windowParams.format = PixelFormat.TRANSLUCENT;
        windowParams.windowAnimations = 0;
        final int[] resId = {R.drawable.hand_click};
        if (resId[0] > 0) {
            // Copies for the callback, which needs effectively final values.
            final int savedX2 = x2;
            final int savedY2 = y2;
            handAnimation = new OneShotAnimationDrawable((AnimationDrawable) context.getResources().getDrawable(resId[0])) {
                @Override
                public void onAnimationDone() {
                    if (clickView == null) {
                        return;
                    }
                    if (handAnimating) {
                        switch (handState) {
                            case 1:
                                //移到第二个视图
                                stop();
                                windowParams.x = x3;
                                windowParams.y = y3;
                                windowManager.updateViewLayout(clickView, windowParams);
                                handState = 3;
                                start();
                                break;
                            // State 2 does not restart the drawable, so the loop stops with the
                            // hand in place.
                            case 2:
                                break;
                            case 3:
                                //移回第一个视图
                                stop();
                                windowParams.x = savedX2;
                                windowParams.y = savedY2;
                                windowManager.updateViewLayout(clickView, windowParams);
                                handState = 1;
                                start();
                                break;
                        }
                    } else {
                        //停止并移除手势
                        stop();
                        handAnimating = false;
                        handRepeatCount = 0;
                        handState = 1;
                        if (clickView != null) {
                            try {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                    if(clickView.isAttachedToWindow()) {
                                        windowManager.removeView(clickView);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                Log.d("AnimationSetUtil", "removeView exception = "+e.getMessage());
                            }
                            clickView = null;
                        }

                        // Records in the first_animation preferences that the guide has played,
                        // writing only while the flag is still false; multi-process mode is used
                        // from API 11.
                        SharedPreferences preferences = context.getSharedPreferences(
                                "first_animation", (Build.VERSION.SDK_INT
                                        < Build.VERSION_CODES.HONEYCOMB) ? Context.MODE_PRIVATE
                                        : Context.MODE_MULTI_PROCESS);
                        boolean isFirstAnimation = preferences.getBoolean("not_first_animation", false);
                        if (!isFirstAnimation) {
                            preferences.edit().putBoolean("not_first_animation", true).commit();
                        }
                    }
                }
            };
            // The drawable is the overlay's background, so it is stretched to the window's size.
            clickView.setBackgroundDrawable(handAnimation);
            if (clickView == null) {
                return;
            }
            windowParams.x = x2;
            windowParams.y = y2;
            // The overlay starts over the first view; start() schedules the first onAnimationDone.
            windowManager.addView(clickView, windowParams);
            if (handAnimation != null) {
                handAnimation.start();
            }

            scrollView.setAnimationFinish(new MainScrollView.AnimationFinishListener() {
                @Override
                public void onAnimationFinish(boolean isAppear) {
                }
            });
        }
    }

    /**
     * Clears the hand guide and the animation flags. Stopping the drawable also cancels its
     * pending done callback, so the overlay stays on the window; removeClickView takes it off.
     */
    public void reset() {
        //重置
        handAnimating = false;
        if (handAnimation != null) {
            handAnimation.stop();
            handAnimation = null;
        }
        AppConfig.animationShowing = (false);
        AppConfig.handGuideShowing = (false);
        handRepeatCount = 0;
        handState = 1;
    }
}
