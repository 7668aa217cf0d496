/*
 * Plays the launch and add-to-home-screen icon animations for a grid of app shortcuts by drawing
 * temporary views in an overlay attached to the tapped item's root view. addItemStartAnimation
 * broadcasts the tapped item's centre, shrinks the tapped icon and grows placeholder images in a
 * two-pass chain driven by one listener. mainItemStartAnimation is steered by the mode field: mode
 * 0 flies the clicked icon to the screen centre, and a later call with mode 1 flies it from there
 * back down into the grid. Both paths read the geometry saved by captureItemBounds and set the
 * shared AppConfig.iconAnimating flag. They end by posting a handler message that removes the
 * overlay and clears all per-animation state.
 */
package com.galtenor.kxqp.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galtenor.app.AppConfig;
import com.galtenor.app.VersionManager;
import com.galtenor.kxqp.platforms.AppShortcutGridAdapter;
import com.galtenor.kxqp.res.R;
import com.galtenor.kxqp.util.DensityUtil;
import com.galtenor.kxqp.util.FlavorUtil;
import com.galtenor.kxqp.util.VmCapFlagBase;

public class IconAnimator {

    /**
     * Assigned from outside; scheduleRefresh and resetIfIdle dismiss it when it is non-null.
     */
    public RippleView rippleView;

    //外部根容器
    private FrameLayout overlayLayout;
    //内部容器
    private RelativeLayout containerLayout;
    /**
     * Frame-by-frame drawable of the most recently added light view; it is started when an
     * animation lands and stopped by every reset method.
     */
    private AnimationDrawable frameAnimation;
    //点击位置父容器
    View itemView;
    /**
     * Screen coordinates of the item's top-left corner, while itemLeft to itemBottom are relative
     * to its parent; sizes are taken from the parent bounds and positions from these screen
     * coordinates.
     */
    int[] itemLocation;
    int itemLeft;
    int itemTop;
    int itemRight;
    int itemBottom;
    /**
     * Extents of the item's root view, halved to get the screen centre that the icon flies to and
     * from.
     */
    int screenWidth;
    int screenHeight;
    //item图标尺寸
    int iconSize;

    /**
     * Scratch holder that is reused first for a view id and then for two drawable ids.
     */
    int resourceId = 0;
    ImageView iconView;
    TextView nameView;

    /**
     * Grid child the flying icon lands on in mode 1; it is looked up once and cached until a reset
     * sets it to null.
     */
    View targetView;

    private Context context;

    private String packageName;//应用包名

    /**
     * While true, scheduleRefresh and resetIfIdle leave the animation alone.
     */
    private boolean animLastUseItem = false;

    private boolean running;

    /**
     * In addItemStartAnimation it tells the listener's first pass from its second; in mode 1 it
     * selects the landing next to the clicked item instead of the swap with targetView.
     */
    private boolean secondPhase = false;

    /**
     * 0 flies the icon to the centre, 1 flies it into the grid, and any other value resets at
     * once; both mode 1 endings set it back to 0.
     */
    private int mode = 0;//0:默认

    // 点击TextView的position
    int position;
    private AppShortcutGridAdapter adapter;

    private static final int SHOW_NAME = 1;//显示名字
    private static final int CLEAR_RECOMM = 2;//清除推荐添加

    /**
     * Bound to the main looper, so the delayed teardown runs on the UI thread; SHOW_NAME clears
     * state and refreshes the grid, while CLEAR_RECOMM only tears down.
     */
    Handler handler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SHOW_NAME:
                    clearAnimationState();
                    //刷新适配器
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    break;
                case CLEAR_RECOMM:

                    resetAfterAnimation();
                    break;
            }
        }
    };

    public IconAnimator(Context context, AppShortcutGridAdapter adapter) {
        this.adapter = adapter;
        this.context = context;
        packageName = context.getPackageName();
    }

    /**
     * Add-item path: it needs only the transparent overlay, not the moving container; itemView is
     * assigned before captureItemBounds because that method reads it.
     */
    private void bindIconViews(View view, View iconView) {
        itemView = view;
        this.iconView = (ImageView)iconView;
        ensureOverlay(itemView);
        captureItemBounds();
    }

    /**
     * Main-item path: besides the overlay it creates the RelativeLayout container that
     * mainItemStartAnimation moves and scales.
     */
    private void bindMainItem(View item, int clickPos, TextView textView) {
        itemView = item;
        position = clickPos;
        nameView = textView;
        ensureOverlayAndContainer(itemView);
        captureItemBounds();
    }

    public boolean isRunning() {
        return running;
    }

    public boolean isAnimLastUseItem() {
        Log.d("IconAnimation", "getAnimLastUseItem: " + animLastUseItem);
        return animLastUseItem;
    }

    public void setAnimLastUseItem(boolean params) {
        Log.d("IconAnimation", "setAnimLastUseItem: " + params);
        animLastUseItem = params;
    }

    public void setMode(int paramMode) {
        mode = paramMode;
    }

    /**
     * itemView must contain a view with id item_app_icon, because its screen position anchors all
     * three placeholder images; iconView must be an ImageView, because bindIconViews casts it.
     */
    public void addItemStartAnimation(View itemView, View iconView, View nameView, View appIcon) {
        Log.d("IconAnimation", "addItemStartAnimation: " + itemView + ", point = " + iconView
                + ", name = " + nameView + ", front = " + appIcon);
        bindIconViews(itemView, iconView);

        AppConfig.iconAnimating = true;

        // Sent only within this package, and carries the tapped item's centre; for example a
        // screen position of (100, 400) with a size of 120x150 gives intx 160 and inty 475.
        Intent intent = new Intent("show_start_app");
        if (Build.VERSION.SDK_INT >= 4) {
            intent.setPackage(context.getPackageName());
        }
        Bundle bundle = new Bundle();
        bundle.putInt("intx", itemLocation[0] + (itemRight - itemLeft) / 2);
        bundle.putInt("inty", itemLocation[1] + (itemBottom - itemTop) / 2);
        intent.putExtras(bundle);
        context.sendBroadcast(intent);

        resourceId = R.id.item_app_icon;
        ImageView ivResourceItemIcon = (ImageView) this.itemView.findViewById(resourceId);

        int[] anchorLoc = new int[2];
        //获取主页应用图标位置
        ivResourceItemIcon.getLocationOnScreen(anchorLoc);

        ImageView ivBlankIcon = new ImageView(context);
        resourceId = R.drawable.blank_icon;
        ivBlankIcon.setImageDrawable(context.getResources().getDrawable(resourceId));
        // The blank image, light image and front image all share the icon size and the same
        // top-left corner, so they stack exactly over the grid icon.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams((int) context.getResources().getDimension(iconSize), (int) context.getResources().getDimension(iconSize));
        layoutParams.leftMargin = anchorLoc[0];
        layoutParams.topMargin = anchorLoc[1];
        ivBlankIcon.setLayoutParams(layoutParams);
        if (overlayLayout != null) {
            overlayLayout.addView(ivBlankIcon);
        }

        ImageView ivBlankLightIcon = new ImageView(context);
        resourceId = R.drawable.blank_light_icon;
        ivBlankLightIcon.setImageDrawable(context.getResources().getDrawable(resourceId));
        layoutParams = new FrameLayout.LayoutParams((int) context.getResources().getDimension(iconSize), (int) context.getResources().getDimension(iconSize));
        layoutParams.leftMargin = anchorLoc[0];
        layoutParams.topMargin = anchorLoc[1];
        ivBlankLightIcon.setLayoutParams(layoutParams);
        // The light and front images stay hidden until the first pass of the listener shows them.
        ivBlankLightIcon.setVisibility(View.GONE);
        if (overlayLayout != null) {
            overlayLayout.addView(ivBlankLightIcon);
        }

        ImageView ivFrontImage = new ImageView(context);
        setFrontImage(ivFrontImage);
        layoutParams = new FrameLayout.LayoutParams((int) context.getResources().getDimension(iconSize), (int) context.getResources().getDimension(iconSize));
        layoutParams.leftMargin = anchorLoc[0];
        layoutParams.topMargin = anchorLoc[1];
        ivFrontImage.setLayoutParams(layoutParams);
        ivFrontImage.setVisibility(View.GONE);
        if (overlayLayout != null) {
            overlayLayout.addView(ivFrontImage);
        }

        // Shrinks the tapped icon to nothing over 500 ms, running alongside the separate set
        // below.
        ObjectAnimator icframeScaleX = ObjectAnimator.ofFloat(this.iconView, "scaleX", 1.0f,0.0f);
        ObjectAnimator icframeScaleY = ObjectAnimator.ofFloat(this.iconView, "scaleY", 1.0f,0.0f);
        AnimatorSet setIcFrame = new AnimatorSet();
        setIcFrame.setDuration(500);
        setIcFrame.play(icframeScaleX).with(icframeScaleY);

        setIcFrame.start();

        ObjectAnimator startScaleX = ObjectAnimator.ofFloat(ivBlankIcon, "scaleX", 0.0f, 1.1f);
        ObjectAnimator startScaleY = ObjectAnimator.ofFloat(ivBlankIcon, "scaleY", 0.0f, 1.1f);

        ObjectAnimator toNormalScaleX = ObjectAnimator.ofFloat(ivBlankIcon, "scaleX", 1.1f, 1.0f);
        ObjectAnimator toNormalScaleY = ObjectAnimator.ofFloat(ivBlankIcon, "scaleY", 1.1f, 1.0f);

        ObjectAnimator lightScaleX = ObjectAnimator.ofFloat(ivBlankLightIcon, "scaleX", 0.0f, 1.3f);
        ObjectAnimator lightScaleY = ObjectAnimator.ofFloat(ivBlankLightIcon, "scaleY", 0.0f, 1.3f);

        // The blank image grows from 0 to 1.1 in 300 ms and then settles to 1.0 in 100 ms. The
        // light scaling has no ordering, so it runs in the first 100 ms while the light is still
        // hidden. The set ends after 400 ms.
        AnimatorSet set = new AnimatorSet();
        set.play(startScaleX).with(startScaleY);
        startScaleX.setDuration(300);
        startScaleY.setDuration(300);
        set.play(toNormalScaleX).with(toNormalScaleY).after(startScaleX);
        toNormalScaleX.setDuration(100);
        toNormalScaleY.setDuration(100);
        set.play(lightScaleX).with(lightScaleY);
        lightScaleX.setDuration(100);
        lightScaleY.setDuration(100);

        set.start();
        // The same listener object is attached again to the fade set below, so onAnimationEnd runs
        // twice and secondPhase tells the two passes apart.
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                Log.d("IconAnimation", "onAnimationEnd: ");
                // First pass: it shows the light and front images, then fades the blank and light
                // images out together over 300 ms, which leaves the front image visible.
                if (!secondPhase) {
                    ivBlankLightIcon.setVisibility(View.VISIBLE);
                    ivBlankLightIcon.invalidate();
                    ivFrontImage.setVisibility(View.VISIBLE);
                    ivFrontImage.invalidate();

                    ObjectAnimator blFrameAlpha = ObjectAnimator.ofFloat(ivBlankIcon, "alpha", 1.0f,0.0f);
                    ObjectAnimator blLightAlpha = ObjectAnimator.ofFloat(ivBlankLightIcon, "alpha", 1.0f,0.0f);
                    AnimatorSet setBl = new AnimatorSet();
                    setBl.play(blFrameAlpha).with(blLightAlpha);
                    setBl.setDuration(300);

                    setBl.start();
                    setBl.addListener(this);
                    secondPhase = true;
                } else {
                    ImageView ivStartLight = new ImageView(context);
                    ivStartLight.setImageResource(FlavorUtil.getDrawableId(context, "round"));
                    FrameLayout.LayoutParams lightParam = new FrameLayout.LayoutParams(itemRight - itemLeft, itemBottom - itemTop);
                    lightParam.leftMargin = itemLocation[0];
                    lightParam.topMargin = itemLocation[1];
                    ivStartLight.setBackgroundColor(Color.TRANSPARENT);
                    ivStartLight.setLayoutParams(lightParam);
                    if (overlayLayout != null) {
                        overlayLayout.addView(ivStartLight);
                    }

                    frameAnimation = (AnimationDrawable) ivStartLight.getDrawable();

                    Log.d("IconAnimation", "onAnimationEnd: 闪光图 " + overlayLayout + ", " + frameAnimation);
                    if (frameAnimation != null) {
                        frameAnimation.start();
                    }

                    // iconView and nameView here are the method parameters, not the fields; the
                    // check on the field itemView skips the visibility swap once a reset has
                    // cleared it.
                    if (IconAnimator.this.itemView != null) {
                        if (iconView != null) {
                            iconView.setVisibility(View.GONE);
                        }
                        if (nameView != null) {
                            nameView.setVisibility(View.VISIBLE);
                        }
                        if (appIcon != null) {
                            appIcon.setVisibility(View.VISIBLE);
                        }
                    }

                }
            }
        });



    }

    /**
     * Depending on FlavorUtil.getIconMask, it either shows the flavor's icon_front drawable or
     * lets VmCapFlagBase apply the mask over a transparent drawable under the key frontImg.
     */
    private void setFrontImage(ImageView ivFrontImage) {
        String iconFront = "icon_front";
        int layoutFront = FlavorUtil.getIconResId(context, iconFront);

        String mask = FlavorUtil.getIconMask();
        if (mask == "") {
            ivFrontImage.setImageDrawable(context.getResources().getDrawable(layoutFront));
        } else {
            //给图片设置mask
            VmCapFlagBase.applyMask(ivFrontImage, new ColorDrawable(Color.TRANSPARENT), "frontImg");
        }
    }

    /**
     * Child 0 of the overlay is the container and child 1 is the centre light from mode 0, so this
     * removes the light and the dark backdrop. With mode 1 the bound item is kept, so the call
     * that follows runs the flight from the centre back into the grid.
     */
    public void removeOverlayChild() {
        if (overlayLayout != null) {
            if (overlayLayout.getChildCount() > 1) {
                overlayLayout.removeViewAt(1);
            }
            overlayLayout.setBackgroundColor(Color.TRANSPARENT);

            mainItemStartAnimation(null, 0, null);
        }
    }

    /**
     * The fields bound in mode 0 (itemView, position, geometry and container) are reused by the
     * mode 1 call, so the calls must come in that order on the same instance.
     */
    public void mainItemStartAnimation(View itemView, int pos, TextView nameTv) {
        Log.d("IconAnimation", "mainItemStartAnimation: ");

        //设置遮挡
        AppConfig.iconAnimating = true;
        if (mode == 0) {
            bindMainItem(itemView, pos, nameTv);
        }

        // Without a bound item or a container nothing is drawn.
        if (this.itemView == null) {
            return;
        }

        if (containerLayout == null) {
            return;
        }

        ViewGroup parent;
        if (targetView == null) {
            parent = (ViewGroup) this.itemView.getParent();
            if (parent != null) {
                // Picks the child that follows the app entries plus one slot for each enabled
                // extra tile; for example 5 apps with needAddPriv and needMultiIcon set gives
                // index 7.
                targetView = parent.getChildAt(adapter.getAppInfoList().size()
                        + (adapter.needAddPriv ? 1 : 0) + (adapter.needMultiIcon ? 1 : 0) +
                        (adapter.needDataMove ? 1 : 0) + (adapter.needWechatClean ? 1 : 0));
            }
        }
        if (targetView == null) {
            return;
        }

        if (mode == 0) {
            // Cancels any teardown that is still pending, so it cannot remove the overlay being
            // built here.
            handler.removeMessages(SHOW_NAME);
        }

        // When the landing slot is the clicked item itself, mode 1 takes the branch that lands
        // beside the item rather than swapping it with targetView.
        if (targetView == this.itemView) {
            secondPhase = true;
        }

        int targetLeft = targetView.getLeft();
        int targetTop = targetView.getTop();
        int targetRight = targetView.getRight();
        int targetBottom = targetView.getBottom();

        //插入点击位置
        if (mode == 0) {
            FrameLayout.LayoutParams cotainerParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            // Centres the icon-sized container inside the item; for example an item at screen x
            // 100 that is 120 wide, with an 80 px icon, gives a leftMargin of 120.
            cotainerParam.leftMargin = itemLocation[0] + (itemRight - itemLeft - (int)context.getResources().getDimension(iconSize)) / 2;
            cotainerParam.topMargin = itemLocation[1] + (itemBottom - itemTop - (int)context.getResources().getDimension(iconSize)) / 2;
            containerLayout.setLayoutParams(cotainerParam);

            ImageView ivClickedIcon = new ImageView(context);
            // Shows the recommNum entry for the clicked position only when that index exists;
            // otherwise the image stays empty.
            if (AppShortcutGridAdapter.recommNum != null && position < AppShortcutGridAdapter.recommNum.size()) {
                ivClickedIcon.setImageDrawable(AppShortcutGridAdapter.recommNum.get(position).icon);
            }
            RelativeLayout.LayoutParams relativeParam = new RelativeLayout.LayoutParams((int)context.getResources().getDimension(iconSize), (int)context.getResources().getDimension(iconSize));
            ivClickedIcon.setLayoutParams(relativeParam);
            if (containerLayout != null) {
                containerLayout.addView(ivClickedIcon);
            }

            ImageView ivStartLight = new ImageView(context);
            ivStartLight.setImageResource(R.anim.round);
            // The light is 1.5 times the icon size, to match the 1.5 scale the icon reaches at the
            // centre.
            FrameLayout.LayoutParams lightParam = new FrameLayout.LayoutParams((int)((double)context.getResources().getDimension(iconSize) * 1.5), (int)((double)context.getResources().getDimension(iconSize) * 1.5));
            lightParam.leftMargin = screenWidth / 2 - (int)(context.getResources().getDimension(iconSize) / 2);;

            lightParam.topMargin = screenHeight / 2 -(int)(context.getResources().getDimension(iconSize) / 2);
            ivStartLight.setBackgroundColor(Color.TRANSPARENT);
            ivStartLight.setLayoutParams(lightParam);

            if (overlayLayout != null) {
                overlayLayout.addView(ivStartLight);
            }
            frameAnimation = (AnimationDrawable) ivStartLight.getDrawable();

            AnimationSet as = new AnimationSet(true);
            // With the six-float constructor the pivot is in absolute pixels, so (1, 1) scales
            // from the container's top-left corner.
            ScaleAnimation sa = new ScaleAnimation(1.0f, 1.5f, 1.0f, 1.5f, 1.0f, 1.0f);
            as.setDuration(500);
            as.setFillAfter(true);// 设置保持动画最后的状态
            as.addAnimation(sa);

            // Moves the icon from the item's centre to the screen centre; for example a 1080x1920
            // root and an item centre of (160, 475) give toX 380 and toY 485. fillAfter keeps the
            // container there until mode 1 starts from the same offset.
            float toX = screenWidth / 2 - (itemLocation[0] + (itemRight - itemLeft) / 2);
            float toY = screenHeight / 2 - (itemLocation[1] + (itemBottom - itemTop) / 2);
            TranslateAnimation ta = new TranslateAnimation(0, toX, 0, toY);

            as.setDuration(500);
            as.setFillAfter(true);// 设置保持动画最后的状态
            as.addAnimation(ta);

            containerLayout.startAnimation(as);
            containerLayout.startAnimation(as);

            AlphaAnimation alphaAnimation = new AlphaAnimation(0f, 1f);
            alphaAnimation.setDuration(1000);
            // The overlay fades in over 1000 ms, bringing in the dark backdrop behind the flying
            // icon.
            overlayLayout.startAnimation(alphaAnimation);

            as.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Once the icon reaches the centre, the item's name is hidden and the light
                    // frames start playing.
                    if (nameTv != null) {
                        nameTv.setVisibility(View.GONE);
                    }
                    if (frameAnimation != null) {
                        frameAnimation.start();
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });


        } else if (mode == 1) {
            // The front image is added to the container on top of the clicked icon before the
            // container flies back.
            ImageView frontImage = new ImageView(context);

            setFrontImage(frontImage);

            RelativeLayout.LayoutParams relativeParam = new RelativeLayout.LayoutParams((int)context.getResources().getDimension(iconSize), (int)context.getResources().getDimension(iconSize));
            frontImage.setLayoutParams(relativeParam);
            frontImage.setVisibility(View.VISIBLE);
            if (containerLayout != null) {
                containerLayout.addView(frontImage);
            }

            if (secondPhase) {
                // Returns from the centre offset to the container's own spot, shrinking from 1.5
                // to 1.0, and ends 12.5 dp above it.
                AnimationSet as = new AnimationSet(true);
                //包含缩放变化参数，缩放至自身大小
                ScaleAnimation sa = new ScaleAnimation(1.5f, 1.0f, 1.5f, 1.0f, 1.0f, 1.0f);
                as.setDuration(500);
                as.setFillAfter(true);// 设置保持动画最后的状态
                as.addAnimation(sa);

                float fromX = screenWidth / 2 - (itemLocation[0] + (itemRight - itemLeft) / 2);
                float fromY = screenHeight / 2 - (itemLocation[1] + (itemBottom - itemTop) / 2);
                float toX = 0;
                float toY = - DensityUtil.dip2px(context, 12.5f);

                TranslateAnimation ta = new TranslateAnimation(fromX, toX, fromY, toY);

                as.setDuration(500);
                as.setFillAfter(true);// 设置保持动画最后的状态
                as.addAnimation(ta);

                containerLayout.startAnimation(as);

                as.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Drops the first recommendation and broadcasts with installOver set, then
                        // resets the mode and posts CLEAR_RECOMM, which tears down without
                        // refreshing the grid.
                        if (AppShortcutGridAdapter.recommNum != null && AppShortcutGridAdapter.recommNum.size() > 0) {
                            AppShortcutGridAdapter.recommNum.remove(0);
                        }
                        Intent intent = new Intent(context.getPackageName() + VersionManager.actionSuffix);
                        intent.putExtra("type", VersionManager.broadcastType);
                        intent.putExtra("installOver", true);
                        context.sendBroadcast(intent);
                        mode = 0;
                        handler.sendEmptyMessageDelayed(CLEAR_RECOMM, 100);
                        adapter.sendClickAddRecomApp();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                // Cleared right after the animation is scheduled, so the next mode 1 call takes
                // the swap branch unless the target check sets it again.
                secondPhase = false;
            } else {
                AnimationSet as = new AnimationSet(true);
                //包含缩放变化参数，缩放至自身大小
                ScaleAnimation sa = new ScaleAnimation(1.5f, 1.0f, 1.5f,
                        1.0f, 1.0f, 1.0f);
                as.setDuration(500);
                as.setFillAfter(true);// 设置保持动画最后的状态
                as.addAnimation(sa);

                float fromX = screenWidth / 2 - (itemLocation[0] + (itemRight - itemLeft) / 2);
                // Centre of the target slot in parent coordinates; the item's centre is subtracted
                // from it in the same coordinates, so the result is a plain offset. For example a
                // target spanning 300 to 420 and an item spanning 0 to 120 give 360 - 60 = 300.
                int cLeftMargin = targetRight - (targetRight - targetLeft) / 2;
                float tLeftMargin = cLeftMargin - (itemRight - (itemRight - itemLeft) / 2);


                float fromY = screenHeight / 2 - (itemLocation[1] + (itemBottom - itemTop) / 2);
                int cTopMargin = targetBottom - (targetBottom - targetTop) / 2;
                // Besides the centre difference, the landing point is raised by 12.5 dp, the same
                // offset the other branch uses.
                float tTopMargin = cTopMargin
                        - (itemBottom - (itemBottom - itemTop) / 2) - DensityUtil.dip2px(context, 12f + 0.5f);

                TranslateAnimation ta = new TranslateAnimation(fromX, tLeftMargin, fromY, tTopMargin);

                as.setDuration(500);
                as.setFillAfter(true);// 设置保持动画最后的状态
                as.addAnimation(ta);

                containerLayout.startAnimation(as);

                //主屏主图标位移动画
                float toX = itemRight - (itemRight - itemLeft) / 2 - cLeftMargin;
                float toY = itemBottom - (itemBottom - itemTop) / 2 - cTopMargin;
                TranslateAnimation taTarget = new TranslateAnimation(0, toX, 0, toY);
                taTarget.setDuration(400);
                taTarget.setFillAfter(true);
                targetView.startAnimation(taTarget);

                final int index = position;
                as.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Moves the first recommendation into the clicked index and then removes
                        // it from the front; for example [A, B, C] with index 2 becomes [A, B, A]
                        // and then [B, A].
                        if (AppShortcutGridAdapter.recommNum != null && AppShortcutGridAdapter.recommNum.size() > 0
                                && index < AppShortcutGridAdapter.recommNum.size()) {
                            AppShortcutGridAdapter.recommNum.set(index, AppShortcutGridAdapter.recommNum.get(0));
                            AppShortcutGridAdapter.recommNum.remove(0);
                        }

                        Intent intent = new Intent(context.getPackageName() + VersionManager.actionSuffix);
                        intent.putExtra("type", VersionManager.broadcastType);
                        context.sendBroadcast(intent);
                        mode = 0;
                        // SHOW_NAME tears down the overlay and refreshes the adapter, so the grid
                        // redraws with the changed list.
                        handler.sendEmptyMessageDelayed(SHOW_NAME, 100);
                        adapter.sendClickAddRecomApp();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
            }
        } else {
            // Any other mode clears everything at once and shows the name again.
            mode = 0;
            overlayLayout.setBackgroundColor(Color.TRANSPARENT);
            clearAnimationState();
            if (nameTv != null) {
                nameTv.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * Created once, transparent, and full-size in the item's root view; it is reused until a reset
     * sets it to null.
     */
    private void ensureOverlay(View itemView) {
        if (overlayLayout == null) {
            overlayLayout = new FrameLayout(context);
            overlayLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            overlayLayout.setBackgroundColor(Color.TRANSPARENT);

            ViewGroup rootView = (ViewGroup) itemView.getRootView();
            if (rootView != null) {
                rootView.addView(overlayLayout);
            }
        }
    }

    /**
     * The overlay gets a translucent black backdrop here, and the container is added as its first
     * child, which removeOverlayChild relies on when it removes index 1.
     */
    private void ensureOverlayAndContainer(View itemView) {
        if (overlayLayout == null) {
            overlayLayout = new FrameLayout(context);
            overlayLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            overlayLayout.setBackgroundColor(0x99000000);

            ViewGroup rootView = (ViewGroup) itemView.getRootView();
            if (rootView != null) {
                rootView.addView(overlayLayout);
            }
        }

        if (containerLayout == null) {
            containerLayout = new RelativeLayout(context);
            containerLayout.setBackgroundColor(Color.TRANSPARENT);

            if (overlayLayout != null) {
                overlayLayout.addView(containerLayout);
            }
        }
    }

    /**
     * itemView must be set first. The bounds come from the parent, the location comes from the
     * screen, the screen size is taken from the root view, and iconSize is stored as a resource
     * id.
     */
    public void captureItemBounds() {
        itemLeft = itemView.getLeft();
        itemRight = itemView.getRight();
        itemTop = itemView.getTop();
        itemBottom = itemView.getBottom();
        itemLocation = new int[2];
        itemView.getLocationOnScreen(itemLocation);
        screenWidth = itemView.getRootView().getRight() - itemView.getRootView().getLeft();
        screenHeight = itemView.getRootView().getBottom() - itemView.getRootView().getTop();
        iconSize = FlavorUtil.getDimenId(context, "main_app_icon_size");
    }
    /**
     * Hides and forgets the icon, stops the frames, clears the global flag, and detaches the
     * overlay so the next call builds a fresh overlay and container; resetAnimationState and
     * clearAnimationState run the same steps.
     */
    public void resetAfterAnimation() {
        animLastUseItem = false;
        itemView = null;

        if (iconView != null) {
            iconView.setVisibility(View.GONE);
            iconView = null;
        }
        targetView = null;
        stopFrameAnimation();
        AppConfig.iconAnimating = false;
        secondPhase = false;

        if (overlayLayout != null) {
            overlayLayout.removeAllViews();
            if (overlayLayout.getParent() instanceof ViewGroup) {
                ((ViewGroup) overlayLayout.getParent()).removeView(overlayLayout);
            }
        }
        containerLayout = null;
        overlayLayout = null;
        running = false;
    }

    public void stopFrameAnimation() {
        if (frameAnimation != null) {
            frameAnimation.stop();
        }
    }

    // 延迟清除动画状态并刷新适配器
    public void scheduleRefresh() {
        // Does nothing while animLastUseItem is set; both branches post the same delayed
        // SHOW_NAME, and only the dismissal differs.
        if (!animLastUseItem) {
            if (rippleView != null) {
                rippleView.dismiss();
                handler.sendEmptyMessageDelayed(SHOW_NAME, 100);
            } else {
                handler.sendEmptyMessageDelayed(SHOW_NAME, 100);
            }
        }
    }

    // 动画进行中时立即清除动画状态
    public void resetIfIdle(Context context) {
        // Acts only while an animation is flagged and animLastUseItem is clear; unlike
        // scheduleRefresh it tears down at once, without a handler delay or an adapter refresh.
        if (!animLastUseItem && AppConfig.iconAnimating) {
            if (rippleView != null) {
                rippleView.dismiss();
                resetAnimationState();
            } else {
                resetAnimationState();
            }
        }
    }

    public void resetAnimationState() {
        animLastUseItem = false;
        itemView = null;

        if (iconView != null) {
            iconView.setVisibility(View.GONE);
            iconView = null;
        }
        targetView = null;
        stopFrameAnimation();
        AppConfig.iconAnimating = false;
        secondPhase = false;

        if (overlayLayout != null) {
            overlayLayout.removeAllViews();
            if (overlayLayout.getParent() instanceof ViewGroup) {
                ((ViewGroup) overlayLayout.getParent()).removeView(overlayLayout);
            }
        }
        containerLayout = null;
        overlayLayout = null;
        running = false;
    }

    /**
     * Run by the SHOW_NAME message and by the fallback mode branch; afterwards the handler
     * refreshes the adapter.
     */
    public void clearAnimationState() {
        animLastUseItem = false;
        itemView = null;

        if (iconView != null) {
            iconView.setVisibility(View.GONE);
            iconView = null;
        }
        targetView = null;
        stopFrameAnimation();
        AppConfig.iconAnimating = false;
        secondPhase = false;

        if (overlayLayout != null) {
            overlayLayout.removeAllViews();
            if (overlayLayout.getParent() instanceof ViewGroup) {
                ((ViewGroup) overlayLayout.getParent()).removeView(overlayLayout);
            }
        }
        containerLayout = null;
        overlayLayout = null;
        running = false;
    }
}
