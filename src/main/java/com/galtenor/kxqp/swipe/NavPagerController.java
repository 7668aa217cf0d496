/*
 * Runs a swipeable intro pager of up to three guide pages, each with a looping-free, one-shot
 * frame animation, plus timed auto-advance to the next page. setupViewPager reads the saved
 * display style, installs NavPagerAdapter (which inflates pages and builds the page two and three
 * animators), and listens for drag and idle states to end or start the current page's animator.
 * Every animator is a NavValueAnimator sharing one update listener and one lifecycle listener that
 * switch on its type to move that page's views. autoPageHandler is the shared timer: message 0
 * advances a page, message 1 starts page one. When the display style selects the splash variant,
 * no animation runs and autoAdvanceTask reports a click instead.
 */
package com.galtenor.kxqp.swipe;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.IntEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.galtenor.kxqp.res.R;
import com.galtenor.app.GameUtilBuild;
import com.galtenor.kxqp.swipe.util.DeviceViewHelper;
import com.galtenor.kxqp.util.DefaultUtils;

public abstract class NavPagerController {
    private ImageView addButton;
    private View point1View;
    private View point2View;
    private View addPromView;
    private View personView;
    private ViewPager viewPager;

    private View twoPersonView;
    private View twoPersonLightView;
    private ImageView twoPropView;
    private View twoItem1View;
    private View twoItem2View;
    /**
     * Laid-out X positions of the two page-two items, captured after layout; the page-two
     * animation slides the items toward these and the end listener snaps them back to them.
     */
    private float item1StartX;
    private float item2StartX;

    private View threePersonView;
    private View threePersonLight;
    private View threePromView;
    private View threeItem3;
    private View threeItem4;

    /**
     * Null until initPageOne runs; holds a NavValueAnimator so the shared listeners can read its
     * type.
     */
    private ValueAnimator pageOneAnimator;
    private NavValueAnimator pageTwoAnimator;
    private NavValueAnimator pageThreeAnimator;
    private Context context;

    PageSelectListener pageListener;
    /**
     * Read in setupViewPager before the adapter is built, because the adapter constructor uses it
     * to choose between the guide pages and the single splash page.
     */
    private int displayStyle;
    /**
     * Root view width captured after layout; page two slides its second item in from this right
     * edge.
     */
    private int containerWidth;
    private final View rootView;

    public NavPagerController(Context c, View rootView){
        context = c;
        this.rootView = rootView;
    }

    protected void setupViewPager() {
        // MODE_MULTI_PROCESS is used from API 11 up so a value written by another process is
        // re-read; the default of -1 applies when the key is absent.
        displayStyle = context.getSharedPreferences(
                "global_config", Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS).getInt(
                "defDisplayStyle", -1);

        viewPager = (ViewPager) findViewByResId(R.id.vp_nav);
        viewPager.setAdapter(new NavPagerAdapter());

        // A limit of 3 keeps all guide pages alive, so each page is instantiated once and its
        // animator is built up front rather than on first visit.
        viewPager.setOffscreenPageLimit(3);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // Updated by onPageSelected so the state callback below knows which page's animator to
            // drive.
            int currentPage = 0;
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                currentPage = position;
                Log.d("NavAnimImp", "onPageSelected: "+position);
                if(pageListener != null){
                    pageListener.onPageSelected(position);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (currentPage == 0) {
                    // page1 需要一直执行的动画
                    if(pageOneAnimator == null) return;

                    // Starting a drag calls end, which jumps the animator to its final frame and
                    // fires the end listener so the page is left in its finished state.
                    if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                        pageOneAnimator.end();
                    } else if (state == ViewPager.SCROLL_STATE_IDLE) {
                        // On idle, start either runs the animation for the first time or, once it
                        // has run, only reschedules the auto-advance timer.
                        pageOneAnimator.start();
                    }
                } else if (currentPage == 1) {
                    if(pageTwoAnimator == null) return;

                    if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                        pageTwoAnimator.end();
                    } else if (state == ViewPager.SCROLL_STATE_IDLE) {
                        // initPageTwo returns at once if its animator exists, so this call only
                        // guards the case where the adapter has not built it yet.
                        initPageTwo();
                        pageTwoAnimator.start();
                    }
                } else if (currentPage == 2) {
                    if(pageThreeAnimator == null) return;

                    if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                        pageThreeAnimator.end();
                    } else if (state == ViewPager.SCROLL_STATE_IDLE) {
                        initPageThree();
                        pageThreeAnimator.start();
                    }
                }

                // Any drag cancels a pending auto-advance; the next idle start schedules a fresh
                // one.
                if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                    autoPageHandler.removeMessages(0);
                }

            }
        });
    }

    /**
     * Returns -1 before setupViewPager has attached a pager.
     */
    public int getCurrentPage() {
        if (viewPager != null) {
            return viewPager.getCurrentItem();
        }
        return -1;
    }

    /**
     * Makes the first focus gain build page one only once; later focus losses end its animation
     * instead.
     */
    boolean focusInitialized = false;
    public void onWindowFocusChanged(boolean hasFocus) {
        Log.v("NavAnimImp", "onWindowFocusChanged: "+hasFocus);
        // When checkIsNoGuid accepts the display style, the guide animations are skipped and
        // autoAdvanceTask reports a click after 300 ms on every focus change.
        if (GameUtilBuild.checkIsNoGuid(displayStyle)) {
            autoPageHandler.postDelayed(autoAdvanceTask, 300);
            return;
        }

        if(!focusInitialized && hasFocus){
            focusInitialized = true;
            initPageOne();
        }else if(focusInitialized && !hasFocus){
            //finish anim
            pageOneAnimator.end();
            Log.d("NavAnimImp", "onWindowFocusChanged: end");
        }
    }

    /**
     * Looks views up through rootView, so the page-one layout must already be attached under it.
     */
    public void initPageOne(){
        addButton = (ImageView) findViewByResId(R.id.nav_add);
        addPromView = findViewByResId(R.id.nav_add_prom);
        personView = findViewByResId(R.id.nav_person);
        point1View = findViewByResId(R.id.nav_point1);
        point2View = findViewByResId(R.id.nav_point2);
        addPromView.setAlpha(0);
        ImageView rootBg = (ImageView) findViewByResId(R.id.iv_root_bg_01);
        ImageView chatView = (ImageView) findViewByResId(R.id.nav_chat);

        // Values 0 to 27 over 1000 ms with a linear interpolator give roughly one step every 37
        // ms.
        pageOneAnimator = new NavValueAnimator(TYPE_PONE);
        pageOneAnimator.setIntValues(0,27);
        pageOneAnimator.setInterpolator(new LinearInterpolator());
        pageOneAnimator.setEvaluator(new IntEvaluator());
        pageOneAnimator.setDuration(1000);
        pageOneAnimator.addUpdateListener(animatorUpdateListener);
        pageOneAnimator.addListener(this.animatorListener);

        // Message 1 starts pageOneAnimator after 500 ms through autoPageHandler.
        autoPageHandler.sendEmptyMessageDelayed(1, 500);
    }
    public View findViewByResId(int id){
        return rootView.findViewById(id);
    }
    public void initPageTwo(){
        // Returns early once built, so calls from both the adapter and the idle callback build the
        // animator only once.
        if(pageTwoAnimator != null) return;
        ImageView rootBg2 = (ImageView) findViewByResId(R.id.iv_root_bg_02);
        Glide.with(context).asBitmap().load("https://assets.example/app_img/23/1587461294406359.png").into(rootBg2);
        ImageView twoPhone = (ImageView) findViewByResId(R.id.iv_two_phone);
        Glide.with(context).asBitmap().load("https://assets.example/app_img/34/1601273429733087.png").into(twoPhone);
        twoPersonView= findViewByResId(R.id.nav_two_person);
        twoPropView = (ImageView) findViewByResId(R.id.nav_two_prop);
        Glide.with(context).asBitmap().load("https://assets.example/app_img/37/1601274297235517.png").into(twoPropView);
        twoPersonLightView= findViewByResId(R.id.nav_two_person_light);
        twoItem1View= findViewByResId(R.id.nav_two_item1);
        twoItem2View= findViewByResId(R.id.nav_two_item2);
        twoItem1View.setAlpha(0);
        twoItem2View.setAlpha(0);

        // Posting defers the reads until after layout, when measured width and X positions are
        // valid; before that the start positions stay 0.
        twoItem1View.post(new Runnable() {
            @Override
            public void run() {
                containerWidth = rootView.getMeasuredWidth();
                item2StartX = twoItem2View.getX();
                item1StartX = twoItem1View.getX();
            }
        });


        // page two 状态一
        twoPersonLightView.setAlpha(0);
        twoPropView.setAlpha(0);
        pageTwoAnimator = new NavValueAnimator(TYPE_PTWO);
        // Values 0 to 36 over 1000 ms.
        pageTwoAnimator.setIntValues(0,36);
        pageTwoAnimator.setInterpolator(new LinearInterpolator());
        pageTwoAnimator.setEvaluator(new IntEvaluator());
        pageTwoAnimator.setDuration(1000);
        pageTwoAnimator.addUpdateListener(animatorUpdateListener);
        pageTwoAnimator.addListener(this.animatorListener);
    }
    public void initPageThree(){
        Log.d("NavAnimImp", "initPage3: ");
        // Same single-build guard as page two.
        if(pageThreeAnimator !=null) return;
        threePersonView= findViewByResId(R.id.nav_three_person);
        threePromView = findViewByResId(R.id.nav_three_prom);
        threePersonLight = findViewByResId(R.id.nav_three_person_light);
        threeItem3 = findViewByResId(R.id.nav_three_item3);
        threeItem4 = findViewByResId(R.id.nav_three_item4);
        ImageView rootBg3 = (ImageView) findViewByResId(R.id.iv_root_bg_03);
        Glide.with(context).asBitmap().load("https://assets.example/app_img/24/1587461320681764.png").into(rootBg3);

        // Hiding the items is posted so it runs after the inflated page has been laid out.
        threeItem4.post(new Runnable() {
            @Override
            public void run() {
                Log.d("NavAnimImp", "run: initPage3");
                threeItem3.setAlpha(0);
                threeItem4.setAlpha(0);
                threePersonLight.setAlpha(0);
                threePromView.setAlpha(0);
            }
        });
        pageThreeAnimator = new NavValueAnimator(TYPE_PTHREE);
        // Values 0 to 73 over 1000 ms; frames past 64 change nothing, so the page holds still for
        // the last stretch.
        pageThreeAnimator.setIntValues(0,34+39);
        pageThreeAnimator.setInterpolator(new LinearInterpolator());
        pageThreeAnimator.setEvaluator(new IntEvaluator());
        pageThreeAnimator.setDuration(1000);
        pageThreeAnimator.addUpdateListener(animatorUpdateListener);
        pageThreeAnimator.addListener(this.animatorListener);
    }
    private static final int TYPE_PONE = 0;
    private static final int TYPE_PTWO = 1;
    private static final int TYPE_PTHREE = 2;
    /**
     * Tags each animator with its page type so the shared listeners can branch, and ties starting
     * the animation to scheduling the next auto-advance.
     */
    public class NavValueAnimator extends ValueAnimator{
        public int type = -1;

        /**
         * Set on the first start; unlike isStarted it never resets, so the animation plays at most
         * once per animator.
         */
        boolean started = false;
        public NavValueAnimator(int type){
            this.type = type;
        }
        @Override
        public void end(){
            // Ending an animator that never started is skipped, so a drag before the first start
            // does not snap views to their final state.
            if(isStarted()){
                super.end();
            }
        }
        @Override
        public void start(){
            autoPageHandler.removeMessages(0);
            // The first start waits 1500 plus the 1000 ms duration, and later starts wait 1500
            // plus 1000, so with these durations page advance comes 2500 ms after each start.
            autoPageHandler.sendEmptyMessageDelayed(0, 1500+(started ? 1000 : getDuration()));

            if(!started){
                super.start();
                started = true;
            }
        }
    }


    private ValueAnimator.AnimatorUpdateListener animatorUpdateListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            // p is the integer step produced by the IntEvaluator, running from 0 to the animator's
            // end value.
            int p = (int) animation.getAnimatedValue();


            if(animation instanceof NavValueAnimator){
                switch (((NavValueAnimator) animation).type){
                    case TYPE_PONE:{

                        // The person bobs up and down: p from 0 to 3 lifts it 0 to 3 px, then p
                        // from 4 to 7 gives -4 to -1 on the way back, and it rests from 8 on.
                        if(p < 4){
                            personView.setTranslationY(-p);
                        }else if(p < 8){
                            personView.setTranslationY(p-8);
                        }
                        // The add button grows over p 13 to 18, for example p=15 gives 1 + 0.17 *
                        // 3 / 7, about 1.07, then holds at 0.97 over p 20 to 22; p 19 and 23
                        // onward leave the last value.
                        if(p > 12 && p < 19){
                            float scale = 1 + 0.17f * (p-12)/7f;
                            addButton.setScaleX(scale);
                            addButton.setScaleY(scale);
                        }else if(p > 19 && p < 23){
                            addButton.setScaleX(0.97f);
                            addButton.setScaleY(0.97f);
                        }

                        if(p > 20){
                            float alpha,scale;
                            // Alpha and scale grow linearly within each segment. For example,
                            // p=22 gives alpha about 0.33 and scale about 0.62.
                            if(p <=23){ //0~0.5
                                alpha = (p-20)/3f * 0.5f;
                                scale = 0.23f + 0.59f * (p-20)/3;
                            }else{ //0.5~1
                                alpha = (p-23)/4f * 0.5f + 0.5f;
                                scale = 0.82f + 0.18f * (p-23)/4;
                            }

                            addPromView.setAlpha(alpha);
                            addPromView.setScaleX(scale);
                            addPromView.setScaleY(scale);
                        }else{
                            addPromView.setAlpha(0f);
                        }

                        // The two dots pulse together: at p=2 the first scales to 1.3 and the
                        // second to 1.27, returning to 1 by p=8.
                        if(p < 4){
                            point1View.setScaleX(1+0.6f*p/4f);
                            point1View.setScaleY(1+0.6f*p/4f);
                            point2View.setScaleX(1+0.54f*p/4f);
                            point2View.setScaleY(1+0.54f*p/4f);
                        }else if(p < 8){
                            point1View.setScaleX(1+0.6f*(8-p)/4f);
                            point1View.setScaleY(1+0.6f*(8-p)/4f);
                            point2View.setScaleX(1+0.54f*(8-p)/4f);
                            point2View.setScaleY(1+0.54f*(8-p)/4f);
                        }else{
                            point1View.setScaleX(1f);
                            point1View.setScaleY(1f);
                            point2View.setScaleX(1f);
                            point2View.setScaleY(1f);
                        }
                        break;
                    }
                    case TYPE_PTWO:{
                        // 原地闪烁
                        if(p >= 18) {
                            if (p >= 18 && p <= 19) {
                                twoPersonLightView.setScaleX(0.3f);
                                twoPersonLightView.setScaleY(0.3f);
                                twoPersonLightView.setAlpha(0);
                            } else if (p >= 19 && p <= 21) {
                                twoPersonLightView.setScaleX(1);
                                twoPersonLightView.setScaleY(1);
                                twoPersonLightView.setAlpha(1f);
                            } else if (p >= 20 && p <= 24) {
                                twoPersonLightView.setScaleX(0.3f);
                                twoPersonLightView.setScaleY(0.3f);
                                twoPersonLightView.setAlpha(0);
                            } else if (p >= 21) {
                                twoPersonLightView.setScaleX(1.5f);
                                twoPersonLightView.setScaleY(1.5f);
                                twoPersonLightView.setAlpha(1);
                            }
                        }
                        // Both items fade in while sliding, item one from x 0 to item1StartX and
                        // item two from the right edge; for example with containerWidth 1080,
                        // item2StartX 600 and p=5, item two sits at 1080 - 480 / 10 * 5 = 840.
                        if(p <= 10){
                            //0~10;
                            twoItem1View.setAlpha(1f*p/10);
                            twoItem1View.setX(item1StartX/10*p);
                            twoItem2View.setX(containerWidth-(containerWidth-item2StartX)/10*p);
                            twoItem2View.setAlpha(1f*p/10);
                        }

                        // The prop fades in over the last eight steps, reaching alpha 1 at p=36.
                        if(p>=28){
                            twoPropView.setAlpha((p-28)/8f);
                        }
                        break;
                    }
                    case TYPE_PTHREE:{
                        Log.d("NavAnimImp", "onAnimationUpdate: NavValueAnimator.TYPE_PTHREE"+p);
                        // The light grows and fades in over p 0 to 8, fades out at full size over
                        // 9 to 16, then over 17 to 23 fades back in while shrinking to 0.13 times.
                        if(p <= 23){
                            if(p <= 8){
                                threePersonLight.setAlpha(p/8f);
                                threePersonLight.setScaleX(0.28f+0.72f *p/8f);
                                threePersonLight.setScaleY(0.28f+0.72f *p/8f);
                            }else if(p <= 16){
                                threePersonLight.setAlpha(1f-(p-8)/8f);
                                threePersonLight.setScaleX(1f);
                                threePersonLight.setScaleY(1f);
                            }else{
                                threePersonLight.setAlpha((p-16)/7f);
                                threePersonLight.setScaleX(1f- 0.87f*(p-16)/7f);
                                threePersonLight.setScaleY(1f- 0.87f*(p-16)/7f);
                            }
                        }

                        // The prompt fades in over p 30 to 36 and keeps alpha 1 afterwards because
                        // no later frame changes it.
                        if(p >=30 && p <= 36){
                            threePromView.setAlpha((p-30)/6f);
                        }

                        // Item three rises 45 px into place while fading in over p 54 to 60; for
                        // example p=57 gives alpha 0.5 and offset 22.5.
                        if(p >= 54){
                            if(p <= 60){
                                threeItem3.setAlpha((p-54)/6f);
                                threeItem3.setTranslationY((float) (45 - 45*(p-54)/6f));
                            }else{
                                threeItem3.setAlpha(1f);
                                threeItem3.setTranslationY(0);
                            }
                        }

                        // Item four follows the same rise over the shorter span p 60 to 64.
                        if(p>= 60){
                            if(p <= 64){
                                threeItem4.setAlpha((p-60)/4f);
                                threeItem4.setTranslationY((float) (45 - 45*(p-60)/4f));
                            }else{
                                threeItem4.setAlpha(1f);
                                threeItem4.setTranslationY(0);
                            }
                        }

                        break;
                    }
                }
            }


        }
    };

    private AnimatorListenerAdapter animatorListener = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationStart(Animator animation) {
            super.onAnimationStart(animation);
            // Pages two and three hide their late-appearing views at start so a replay does not
            // show the previous end state.
            if(animation instanceof NavValueAnimator){
                switch (((NavValueAnimator) animation).type){
                    case TYPE_PTWO:{
                        twoPersonLightView.setAlpha(0f);
                        twoPropView.setAlpha(0f);
                        break;
                    }
                    case TYPE_PTHREE:{
                        Log.d("NavAnimImp", "onAnimationStart: NavValueAnimator.TYPE_PTHREE");
                        threeItem3.setAlpha(0f);
                        threeItem4.setAlpha(0f);
                        threePersonLight.setAlpha(0f);
                        threePromView.setAlpha(0f);
                        break;
                    }
                }
            }
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            super.onAnimationEnd(animation);
            // The end listener writes each page's final frame directly, so the page looks complete
            // whether the animation ran fully or was cut short by a drag.
            if(animation instanceof NavValueAnimator){
                switch (((NavValueAnimator) animation).type){
                    case TYPE_PONE:{
                        personView.setTranslationY(0);
                        addButton.setScaleX(0.97f);
                        addButton.setScaleY(0.97f);
                        addPromView.setAlpha(1f);
                        addPromView.setScaleX(1f);
                        addPromView.setScaleY(1f);
                        break;
                    }
                    case TYPE_PTWO:{
                        twoPropView.setAlpha(1f);
                        twoPersonLightView.setAlpha(1f);
                        twoPersonLightView.setScaleX(1.5f);
                        twoPersonLightView.setScaleY(1.5f);
                        twoItem1View.setAlpha(1f);
                        twoItem1View.setX(item1StartX);
                        twoItem2View.setAlpha(1f);
                        twoItem2View.setX(item2StartX);
                        break;
                    }
                    case TYPE_PTHREE:{
                        Log.d("NavAnimImp", "onAnimationEnd: 2\t"+threeItem4.getTranslationY());
                        threePersonLight.setAlpha(1f);
                        threePersonLight.setScaleX(1f);
                        threePersonLight.setScaleY(1f);
                        threePromView.setAlpha(1f);
                        threeItem4.setAlpha(1f);
                        threeItem4.setTranslationY(0);
                        threeItem3.setAlpha(1f);
                        threeItem3.setTranslationY(0);
                        break;
                    }
                }
            }
        }
    };

    /**
     * Delegates to DefaultUtils, which sets the window's appearance.
     */
    public static void applyWindowStyle(Window window){
        DefaultUtils.applyWindowStyle(window);
    }


    /**
     * Called with the explore button view when it is clicked, and with null from autoAdvanceTask,
     * so implementations must accept a null view.
     */
    public abstract void onNavItemClick(View v);


    public class NavPagerAdapter extends PagerAdapter {
        public String[] pageNames = {"nav_page1", "nav_page2", "nav_page3"};

        public NavPagerAdapter() {
            // In the splash style the adapter shows one page, so positions 1 and 2 never occur and
            // pages two and three are never built.
            if (GameUtilBuild.checkIsNoGuid(displayStyle)) {
                pageNames = new String[]{"nav_splash"};
            }
        }

        @Override
        public int getCount() {
            return pageNames.length;
        }

        private int exploreButtonId;

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The layout is inflated by resource name from pageNames through DeviceViewHelper.
            View page = DeviceViewHelper.inflatePage(context, pageNames[position]);
            // The id is resolved once and cached for later pages.
            if(exploreButtonId == 0){
                exploreButtonId = R.id.bt_explore;
            }

            if(exploreButtonId != 0){
                View exploreButton = page.findViewById(exploreButtonId);
                // Pages without an explore button are still added, just without a click handler.
                if(exploreButton != null){
                    ViewGroup.LayoutParams lp = exploreButton.getLayoutParams();
                    exploreButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onNavItemClick(v);
                        }
                    });
                }
            }

            // The page must be attached before initPageTwo or initPageThree, because those find
            // views through rootView.
            container.addView(page);

            // With the offscreen limit of 3 this runs during the first layout, so the animators
            // exist before those pages are reached.
            if (position == 1) {
                initPageTwo();
            } else if(position == 2){
                Log.d("NavAnimImp", "instantiateItem: "+position+"\t"+page);
                initPageThree();
            }
            return page;
        }
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    /**
     * Created without a Looper argument, so it binds to the Looper of the thread that builds the
     * controller.
     */
    public Handler autoPageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    // Drops any duplicate queued advance before moving on.
                    removeMessages(0);
                    if (viewPager != null) {
                        int nextIndex = viewPager.getCurrentItem() + 1;
                        // Advances only while the next index is below the number of child views
                        // currently attached to the pager, so the last page stays put.
                        if (nextIndex < viewPager.getChildCount()) {
                            viewPager.setCurrentItem(nextIndex,true);
                        }
                    }
                    break;
                case 1: {
                    removeMessages(1);
                    // Delayed start for page one, scheduled by initPageOne.
                    pageOneAnimator.start();
                    break;
                }
                default:
                    break;
            }
        }
    };



    /**
     * Used only in the splash style to report a click with no view after the focus-change delay.
     */
    public Runnable autoAdvanceTask = new Runnable() {
        @Override
        public void run() {
            onNavItemClick(null);
        }
    };




    /**
     * Receives every page selection, forwarded from the pager's change listener.
     */
    public interface PageSelectListener{
        void onPageSelected(int position);
    }

    /**
     * May be set to null, which stops forwarding; the pager listener checks for null before each
     * call.
     */
    public void setPageListener(PageSelectListener pageListener) {
        this.pageListener = pageListener;
    }

}
