/*
 * Plays a two-stage "fly" animation for a shortcut grid item on a dimmed full-screen overlay. In
 * mode 0, startFly records the tapped anchor's geometry, adds a translucent layer to the root
 * view, and flies a copy of the icon to the screen centre while scaling it up and then starting a
 * frame animation there. A later call in mode 1 reuses that stored state to fly a front icon back,
 * either to the anchor itself or to the grid item at the given position; it then edits
 * adapter.recommNum, sends a broadcast and posts a delayed handler message that removes the
 * overlay. Any other mode tears everything down at once. Mode 0 must come before mode 1, because
 * only mode 0 binds the anchor.
 */
package com.galtenor.kxqp.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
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

/**
 * 封装应用快捷方式（AppShortcutGridAdapter）中的飞行动画逻辑
 */
public class ShortcutFlyAnimator {

    /**
     * Used to load resources, create the animated views and send the broadcasts.
     */
    private Context context;
    private AppShortcutGridAdapter adapter;

    // 主界面涟波扩散
    public RippleView rippleView;

    private String packageName;

    /**
     * The tapped view. It is set only by bindAnchor in mode 0 and cleared by both teardown
     * methods; while it is null, startFly returns early.
     */
    View anchorView;
    /**
     * Child of the anchor's parent at the given position. It is looked up once and kept until
     * resetState clears it; finishAnimation leaves it set.
     */
    View itemView;

    /**
     * Full-screen dimmed layer attached to the root view. It is created lazily by ensureOverlay
     * and detached and nulled on teardown.
     */
    private FrameLayout overlayLayout;

    /**
     * Container for the flying icon. All fly translations are applied to this container, not to
     * the icons inside it.
     */
    private RelativeLayout contentLayout;

    /**
     * Frame animation shown at the screen centre. It starts when the outbound fly ends and stops
     * on teardown.
     */
    private AnimationDrawable frameAnimation;

    // 图标尺寸的dimen资源id
    int iconSize;
    // anchorView的位置
    int position;

    // anchorView的坐标值
    int anchorLeft, anchorTop, anchorRight, anchorBottom;

    ImageView frontImage;
    int flyState = 0;
    /**
     * On-screen [x, y] of the anchor, filled by getLocationOnScreen in measureAnchor.
     */
    int anchorLocation[];
    TextView titleView;

    // 屏幕的宽高
    int screenWidth, screenHeight;

    // 置为ture表示正在动画
    private boolean animating;

    /**
     * While true, scheduleReset does nothing. Both teardown methods clear it.
     */
    private boolean busy = false;

    /**
     * True when the item at the given position is the anchor itself. It selects the
     * return-to-anchor branch of mode 1.
     */
    private boolean firstFly = false;

    /** 动画模式
     *  0 从anchorView飞到屏幕中央
     *  1 从屏幕中央飞回目标位置
     *  其他 重置状态
     */
    private int mode = 0;

    public ShortcutFlyAnimator(Context context, AppShortcutGridAdapter adapter) {
        this.adapter = adapter;
        this.context = context;
        packageName = context.getPackageName();
    }

    /**
     * Stores the anchor, creates the overlay if needed, then measures. Every geometry field used
     * by startFly comes from here.
     */
    private void bindAnchor(View anchorView, int position, TextView title) {
        this.anchorView = anchorView;
        this.position = position;
        this.titleView = title;
        ensureOverlay(anchorView);
        measureAnchor();
    }

    public boolean isAnimating() {
        return animating;
    }
    /**
     * Passing true makes scheduleReset a no-op until a teardown clears the flag.
     */
    public void setBusy(boolean busy) {
        this.busy = busy;
    }

    /**
     * Chooses what the next startFly does. Mode returns to 0 after a mode-1 fly ends or after the
     * reset branch.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Uses the flavor drawable "icon_front" when the theme name is empty. Otherwise it hands a
     * transparent ColorDrawable and the key "frontImg" to VmCapFlagBase.
     */
    private void setFrontIcon(ImageView img) {
        int res = FlavorUtil.getDrawableId(context, "icon_front");
        if ("".equals(FlavorUtil.getThemeName())) {
            img.setImageDrawable(context.getResources().getDrawable(res));
        } else {
            VmCapFlagBase.setThemeDrawable(img, new ColorDrawable(0 /*背景颜色*/), "frontImg");
        }
    }

    /**
     * 开始飞行动画
     * position：要替换的位置
     */
    public void startFly(View anchorView, final int position, final TextView title) {
        // Set before the early returns, so if the anchor or item is missing the flag stays true
        // until a teardown clears it.
        AppConfig.flyAnimating = true;
        //唯一赋值点
        if (mode == 0) {
            bindAnchor(anchorView, position, title);
        }
        if (this.anchorView == null) {
            return;
        }
        // Uses the parent of the stored anchor, so the position must index the same container that
        // holds the anchor.
        if (this.itemView == null) {
            ViewGroup group = (ViewGroup) this.anchorView.getParent();
            if (group != null) {
                this.itemView = group.getChildAt(position);
            }
        }
        if (itemView == null) {
            return;
        }
        // Reference comparison: the position points at the anchor view itself.
        if (this.itemView == this.anchorView) {
            firstFly = true;
        }
        // Parent-relative item bounds. Only the non-first branch of mode 1 uses them.
        final int itemLeft = itemView.getLeft();
        final int itemRight = itemView.getRight();
        final int itemTop = itemView.getTop();
        final int itemBottom = itemView.getBottom();

        if (mode == 0) {

            //中间拷贝
            FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            // Centres the icon inside the anchor in screen coordinates. For example, an anchor 120
            // px wide at screen x 300 with a 96 px icon gives leftMargin 300 + 12 = 312.
            flp.leftMargin = anchorLocation[0]
                    + (anchorRight - anchorLeft - (int) context.getResources().getDimension(iconSize)) / 2;
            flp.topMargin = anchorLocation[1]
                    + (anchorBottom - anchorTop - (int) context.getResources().getDimension(iconSize)) / 2;

            contentLayout.setLayoutParams(flp);
            ImageView image = new ImageView(context);
            // Without a matching entry the copied image keeps no drawable, but the fly still runs.
            if (AppShortcutGridAdapter.recommNum != null && this.position < AppShortcutGridAdapter.recommNum.size()) {
                image.setImageDrawable(AppShortcutGridAdapter.recommNum.get(this.position).icon);
            }
            RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
                    (int) context.getResources().getDimension(iconSize),
                    (int) context.getResources().getDimension(iconSize)
            );
            image.setLayoutParams(rlp);
            contentLayout.addView(image);

            ImageView image2 = new ImageView(context);
            image2.setImageResource(R.anim.round);
            FrameLayout.LayoutParams flp2 = new FrameLayout.LayoutParams(
                    (int) (context.getResources().getDimension(iconSize) * 1.5),
                    (int) (context.getResources().getDimension(iconSize) * 1.5)
            );
            // Puts the top-left corner of the round-frame view half an unscaled icon left of and
            // above the screen centre. For example, width 1080 with a 96 px icon gives 540 - 48 =
            // 492.
            flp2.leftMargin = (screenWidth / 2 - (int) (context.getResources().getDimension(iconSize) / 2));
            flp2.topMargin = (screenHeight / 2 - (int) (context.getResources().getDimension(iconSize) / 2));
            image2.setBackgroundColor(0);
            image2.setLayoutParams(flp2);
            overlayLayout.addView(image2);

            // The cast assumes R.anim.round inflates to an AnimationDrawable; any other drawable
            // type throws ClassCastException here.
            frameAnimation = (AnimationDrawable) image2
                    .getDrawable();
            // The six-argument ScaleAnimation takes its pivot in absolute pixels, so 1.0f scales
            // about a point near the container's top-left corner.
            AnimationSet as = new AnimationSet(true);
            //缩放
            ScaleAnimation sa = new ScaleAnimation(1.0f, 1.5f, 1.0f, 1.5f,
                    1.0f, 1.0f);
            as.setDuration(500);
            // fillAfter keeps the container enlarged and centred after the animation, waiting for
            // the mode-1 call.
            as.setFillAfter(true);
            as.addAnimation(sa);

            // Moves the anchor's centre to the screen centre. For example, screen width 1080,
            // anchor at x 100 and 200 wide gives 540 - 200 = 340.
            float startX = screenWidth / 2 -
                    (anchorLocation[0] + (anchorRight - anchorLeft) / 2);
            float startY = screenHeight / 2 -
                    (anchorLocation[1] + (anchorBottom - anchorTop) / 2);
            TranslateAnimation ta = new TranslateAnimation(0, startX, 0, startY);//平移
            as.setDuration(500);
            as.setFillAfter(true);
            as.addAnimation(ta);
            contentLayout.startAnimation(as);

            //平移
            contentLayout.startAnimation(as);
            //透明度动画
            AlphaAnimation aa = new AlphaAnimation(0, 1);
            aa.setDuration(1000);
            overlayLayout.startAnimation(aa);
            as.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {}

                @Override
                public void onAnimationRepeat(Animation animation) {}

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Hides the label once the icon has left. The reset branch shows it again.
                    if (title != null) {
                        title.setVisibility(View.GONE);
                    }
                    if (frameAnimation != null) {
                        frameAnimation.start();
                    }
                }
            });

        } else if (mode == 1) {
            //设置icon_front图标
            ImageView image = new ImageView(context);
            // The new front icon is added to the same container, next to the copy added in mode 0.
            setFrontIcon(image);
            RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
                    (int) context.getResources().getDimension(iconSize),
                    (int) context.getResources().getDimension(iconSize)
            );
            image.setLayoutParams(rlp);

            image.setVisibility(View.VISIBLE);
            contentLayout.addView(image);

            // Return path for the anchor itself: it ends 12.5 dp above the container's original
            // spot.
            if (firstFly) {
                AnimationSet as = new AnimationSet(true);
                //缩放
                ScaleAnimation sa = new ScaleAnimation(1.5f, 1.0f, 1.5f, 1.0f,
                        1.0f, 1.0f);
                as.setDuration(500);
                as.setFillAfter(true);
                as.addAnimation(sa);

                // Starts from the offset where the mode-0 fly ended, so the icon does not jump.
                float startX = screenWidth / 2 -
                        (anchorLocation[0] + (anchorRight - anchorLeft) / 2);
                float startY = screenHeight / 2 -
                        (anchorLocation[1] + (anchorBottom - anchorTop) / 2);

                float endX = 0;
                float endY = - DensityUtil.dip2px(context, 12.5f);
                TranslateAnimation ta = new TranslateAnimation(
                        startX,
                        endX,
                        startY,
                        endY);//平移
                as.setDuration(500);
                as.setFillAfter(true);
                as.addAnimation(ta);
                contentLayout.startAnimation(as);

                as.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The head entry of recommNum is consumed. The broadcast also carries
                        // installOver=true.
                        if (adapter.recommNum != null && adapter.recommNum.size() > 0) {
                            adapter.recommNum.remove(0);
                        }
                        Intent intent = new Intent(
                                context.getPackageName() + VersionManager.dlistActionSuffix);
                        intent.putExtra("type", VersionManager.STATE_DOWNLOADING);
                        intent.putExtra("installOver", true);
                        context.sendBroadcast(intent);

                        mode = 0;
                        // Message 2 runs finishAnimation, which keeps itemView. The adapter is
                        // then notified of the recommendation click.
                        handler.sendEmptyMessageDelayed(2, 100);
                        adapter.sendClickAddRecomAppMinify();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                // Cleared right after scheduling. The listener runs later and does not read it.
                firstFly = false;
            } else {
                AnimationSet as = new AnimationSet(true);
                //缩放
                ScaleAnimation sa = new ScaleAnimation(1.5f, 1.0f, 1.5f, 1.0f,
                        1.0f, 1.0f);
                as.setDuration(500);
                as.setFillAfter(true);
                as.addAnimation(sa);

                float startX = screenWidth / 2 -
                        (anchorLocation[0] + (anchorRight - anchorLeft) / 2);
                // Item centre and anchor centre share the same parent coordinates. For example,
                // item centre 500 and anchor centre 200 give endX 300.
                int toXDelta = itemRight
                        - ((itemRight - itemLeft) / 2);
                float endX = toXDelta -
                        (anchorRight - ((anchorRight - anchorLeft) / 2));
                float startY = screenHeight / 2 -
                        (anchorLocation[1] + (anchorBottom - anchorTop) / 2);
                int toYDelta = itemBottom
                        - ((itemBottom - itemTop) / 2);
                // Same vertical difference, plus a 12.5 dp lift to match the other branch.
                float endY = toYDelta -
                        (anchorBottom - (anchorBottom - anchorTop) / 2) - DensityUtil.dip2px(context, 12.5f);

                TranslateAnimation ta = new TranslateAnimation(
                        startX,
                        endX,
                        startY,
                        endY
                        );//平移
                as.setDuration(500);
                as.setFillAfter(true);
                as.addAnimation(ta);

                contentLayout.startAnimation(as);

                // The negated offset slides the target item into the anchor's old slot over 400
                // ms, while the icon flies the other way.
                float endX1 = anchorRight -
                        (anchorRight - anchorLeft) / 2 - toXDelta;
                float endY1 = anchorBottom -
                        (anchorBottom - anchorTop) / 2 - toYDelta;

                TranslateAnimation itemTa = new TranslateAnimation(0, endX1, 0, endY1);
                itemTa.setDuration(400);
                itemTa.setFillAfter(true);
                this.itemView.startAnimation(itemTa);

                // Captured because the listener runs after the fly ends.
                final int index = this.position;
                as.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // For example, [A,B,C] with index 2 becomes [A,B,A] and then [B,A]. An
                        // index at or past the list size throws here.
                        if (adapter.recommNum != null && adapter.recommNum.size() > 0) {
                            adapter.recommNum.set(index, adapter.recommNum.get(0));
                            adapter.recommNum.remove(0);
                        }

                        Intent intent = new Intent(
                                context.getPackageName() + VersionManager.dlistActionSuffix);
                        intent.putExtra("type", VersionManager.STATE_DOWNLOADING);
                        context.sendBroadcast(intent);

                        mode = 0;
                        // Message 1 runs resetState and refreshes the adapter, which also clears
                        // itemView.
                        handler.sendEmptyMessageDelayed(1, 100);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
            }
        } else {
            // Any other mode removes the dim, tears down all views and restores the label without
            // animating.
            mode = 0;
            overlayLayout.setBackgroundColor(0);
            resetState();
            if (title != null) {
                title.setVisibility(View.VISIBLE);
            }
        }
    }


    /**
     * The no-argument Handler binds to the constructing thread's Looper, so the animator must be
     * created on a Looper thread such as the main thread.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    resetState();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    break;
                case 2:
                    finishAnimation();
                    break;
            }
        }
    };

    /**
     * Overlay colour 0x99000000 is black at alpha 153/255. The root view must be a ViewGroup for
     * the cast to work.
     */
    private void ensureOverlay(View anchorView) {
        if (overlayLayout == null) {
            overlayLayout = new FrameLayout(context);
            overlayLayout.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
            overlayLayout.setBackgroundColor(0x99000000);
            ViewGroup root = (ViewGroup) anchorView.getRootView();
            root.addView(overlayLayout);
        }
        // One content container is created per overlay. Both are nulled together on teardown.
        if (contentLayout == null) {
            contentLayout = new RelativeLayout(context);
            contentLayout.setBackgroundColor(0);
            overlayLayout.addView(contentLayout);
        }
    }


    /**
     * Left, top, right and bottom are relative to the parent, while anchorLocation is on-screen;
     * screen size is taken from the root view. iconSize holds a resource id, and getDimension
     * resolves it to pixels at each use.
     */
    public void measureAnchor() {
        anchorLeft = anchorView.getLeft();
        anchorRight = anchorView.getRight();
        anchorTop = anchorView.getTop();
        anchorBottom = anchorView.getBottom();
        anchorLocation = new int[2];
        anchorView.getLocationOnScreen(anchorLocation);
        screenWidth = anchorView.getRootView().getRight() - anchorView.getRootView().getLeft();
        screenHeight = anchorView.getRootView().getBottom() - anchorView.getRootView().getTop();
        iconSize = FlavorUtil.getDimenId(context, "main_app_icon_size");
    }

    // 动画结束后重置状态
    public void finishAnimation() {
        busy = false;
        anchorView = null;
        if (frontImage != null) {
            frontImage.setVisibility(View.GONE);
            frontImage = null;
        }
        stopFrameAnimation();
        AppConfig.flyAnimating = false;
        firstFly = false;
        if (overlayLayout != null) {
            overlayLayout.removeAllViews();
            if (overlayLayout.getParent() instanceof ViewGroup) {
                ((ViewGroup) overlayLayout.getParent()).removeView(overlayLayout);
            }
        }
        contentLayout = null;
        overlayLayout = null;
        animating = false;
    }

    public void stopFrameAnimation() {
        if (frameAnimation != null) {
            frameAnimation.stop();
        }
    }

    /**
     * When not busy, stops any ripple and, in both cases, posts message 1 so resetState runs 100
     * ms later.
     */
    public void scheduleReset() {
        //圈圈扩散动画结束后置空busy
        if (!busy) {
            if (rippleView != null) {
                rippleView.stopAnimation();
                handler.sendEmptyMessageDelayed(1, 100);
            } else {
                handler.sendEmptyMessageDelayed(1, 100);
            }
        }
    }

    /**
     * Full teardown, including itemView. Called from message 1 and from the reset branch of
     * startFly.
     */
    public void resetState() {
        busy = false;
        anchorView = null;
        if (frontImage != null) {
            frontImage.setVisibility(View.GONE);
            frontImage = null;
        }
        itemView = null;
        stopFrameAnimation();
        AppConfig.flyAnimating = false;
        firstFly = false;
        if (overlayLayout != null) {
            overlayLayout.removeAllViews();
            if (overlayLayout.getParent() instanceof ViewGroup) {
                ((ViewGroup) overlayLayout.getParent()).removeView(overlayLayout);
            }
        }
        contentLayout = null;
        overlayLayout = null;
        animating = false;
    }

}
