/*
 * A looping banner: a ViewPager filling this layout, with a strip of indicator dots laid over its
 * bottom edge. Items enter through addItem and go straight into the BannerAdapter while the pager
 * is idle; otherwise they wait in a pending list. That list is flushed later from the idle
 * callback or handler message 1. With two or more items the adapter adds a clone page at each end,
 * and PageChangeListener silently jumps from a clone to the real page it copies, so swiping wraps
 * around. Automatic paging and the return to the first page run as messages on a main-thread
 * handler. An item whose first value equals the ic_share string is a share page: it stays 3
 * seconds and can be removed or kept alone.
 */
package com.galtenor.kxqp.ui.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.galtenor.kxqp.res.R;
import com.galtenor.kxqp.avds.InitFactory;
import com.galtenor.kxqp.swipe.GlobalConfigManager;
import com.galtenor.kxqp.ui.ad.CarouselElement;
import com.galtenor.kxqp.util.DensityUtil;
import com.galtenor.kxqp.util.ViewSnapshotUtil;
import com.galtenor.kxqp.util.VmCapFlagBase;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CarouselBanner extends RelativeLayout {
    private BannerAdapter adapter;
    public ViewPager pager;
    private PageChangeListener pageChangeListener;
    private RelativeLayout indicatorContainer;
    private LinearLayout indicatorLayout;
    public UpdateListener updateListener;
    private ViewPager.OnPageChangeListener pagerChangeListener;
    /**
     * Milliseconds between automatic page turns. addItem overwrites it from a preference stored in
     * seconds, so a stored 8 gives 8000.
     */
    public long slideInterval = 5000L;
    /**
     * Guards startAutoScroll so only one page-turn message is queued at a time; message 0 and
     * pauseAutoScroll set it back to true.
     */
    public boolean scrollReady = true;
    /**
     * Set when a newly added ad takes the place of a current item whose ad_source is -1; while
     * true, message 2 does not jump back to the first page.
     */
    public boolean adFirst = false;
    /**
     * Mirrors the pager's scroll state through PageChangeListener; addItem inserts directly only
     * while it is idle.
     */
    int scrollState = ViewPager.SCROLL_STATE_IDLE;
    /**
     * Time of the last change to the item list; -1 at start makes the first elapsed-time checks
     * pass.
     */
    long lastUpdateTime = -1L;
    private boolean running = true;
    /**
     * True only while flushPending merges waiting items; touch interception uses it.
     */
    private boolean updating;
    /**
     * When true, additions go into a copied adapter that is then set on the pager instead of
     * changing the current one.
     */
    private boolean cloneOnUpdate = false;
    /**
     * Lets the adapter schedule message 2 just once, on the first addition to a non-empty list.
     */
    private boolean firstLoad = true;
    private FlagHolder carouselUtil = new FlagHolder();

    private ArrayList<CarouselElement> pendingItems = new ArrayList<>(1);

    /**
     * Return codes of addItem for an item that was queued, or was already waiting in the queue.
     */
    private final static int PENDING = 2;
    private final static int ITEM_IN_QUEUE = 3;

    // 0: 自动翻到下一页; 1: 处理等待加入的条目; 2: 回到第一页
    public Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // Handling message 0 sets scrollReady back, so the next idle state can queue
                    // another turn. The next page wraps by the page count: with 3 items there are
                    // 5 pages, and page 3 moves to page 4, the clone of the first item. The idle
                    // handler then moves it to page 1.
                    if (running) {
                        scrollReady = true;
                        removeMessages(0);
                        if (pager != null && adapter != null && adapter.canLoop()) {
                            adapter.loadBitmap();
                            pager.setCurrentItem((pager.getCurrentItem() + 1) % adapter.getCount(), true);
                        }
                    }
                    break;
                case 1:
                    removeMessages(1);
                    // Looping banners flush waiting items from the idle callback; without looping
                    // no such callback follows automatic paging, so this message does it.
                    if (!canLoop()) {
                        flushPending();
                    }
                    break;
                case 2:
                    if (!adFirst) {
                        showPage(0, false);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    private Context context;

    SharedPreferences prefs;

    public CarouselBanner(Context context) {
        this(context, null);
    }

    public CarouselBanner(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CarouselBanner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        setup(context);
        prefs = context.getSharedPreferences("adSwitcher", Context.MODE_PRIVATE);
    }

    /**
     * 重置状态值 先释放之前的 状态
     */
    public void reset() {
        // Clears every queued message of all kinds, then restores the default flags; the items
        // themselves are kept.
        handler.removeCallbacksAndMessages(null);
        updating = false;
        cloneOnUpdate = false;
        scrollReady = true;
        adFirst = false;
        running = true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning true while items are being merged keeps the pager from being dragged while its
        // adapter changes.
        if (updating) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops automatic paging so no queued message moves the pager while it is off screen.
        pauseAutoScroll();
        super.onDetachedFromWindow();
    }

    public void setup(Context context) {
        this.context = context;
        pager = new ViewPager(context);
        RelativeLayout.LayoutParams flp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        addView(pager, flp);

        // The pager gets a fixed id so the ALIGN_BOTTOM rule of the indicator strip can refer to
        // it.
        pager.setId(android.R.id.list);

        indicatorContainer = new RelativeLayout(context);
        LayoutParams ldp;
        // Layout style 20 uses a 30dp strip; any other style uses 40dp.
        if(GlobalConfigManager.getLayoutStyle(context) == 20){
            ldp = new LayoutParams(LayoutParams.MATCH_PARENT, DensityUtil.dpToPx(context, 30));
        } else {
            ldp = new LayoutParams(LayoutParams.MATCH_PARENT, DensityUtil.dpToPx(context, 40));
        }
        ldp.addRule(ALIGN_BOTTOM, pager.getId());
        indicatorContainer.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        indicatorContainer.setBackgroundResource(R.color.banner_bottom_bg);
        addView(indicatorContainer, ldp);

        indicatorLayout = new LinearLayout(context);
        LayoutParams ildp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        ildp.setMargins(0, 0, DensityUtil.dpToPx(context, 23), 0);
        indicatorContainer.addView(indicatorLayout, ildp);
        // The adapter starts empty; items arrive only through addItem.
        adapter = new BannerAdapter(new ArrayList<CarouselElement>(3));
        pager.setAdapter(adapter);
        pageChangeListener = new PageChangeListener();
        pager.setOnPageChangeListener(pageChangeListener);
    }

    public void setIndicatorBackground(boolean show) {
        if (show) {
            indicatorContainer.setBackgroundResource(R.color.banner_bottom_bg);
        } else {
            // View.setBackground exists only from API 16, so on older systems the background stays
            // as it was.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                indicatorContainer.setBackground(null);
            }
        }
    }

    public int getCurrentItem() {
        // Returns the pager page, which counts clone pages when looping, not the item index.
        return pager == null ? -1 : pager.getCurrentItem();
    }

    /**
     * The real item index is turned into a page by showPage and passed as-is to updateIndicators.
     */
    public void setCurrentItem(CarouselElement element) {
        if (adapter != null && adapter.getCount() > 0) {
            int ix = adapter.items.indexOf(element);
            if (ix >= 0) {
                showPage(ix, false);
                updateIndicators(ix, true);
            }

        }
    }

    public CarouselElement getItem(int position, boolean showHide) {
        if (pager == null || adapter == null || adapter.items.isEmpty()) {
            return null;
        }
        // With showHide true the position is already an item index; otherwise it is a page and is
        // converted. The modulo keeps the result within the item list.
        int ix = showHide ? position : adapter.getRealPosition(position);
        return adapter.items.get(ix % adapter.getRealCount());
    }

    public int getCount() {
        return adapter == null ? 0 : adapter.getRealCount();
    }

    /**
     * Returns 1 if the item was already present (after a refresh), the result of addItemInternal,
     * PENDING, or ITEM_IN_QUEUE.
     */
    public int addItem(CarouselElement item) {
        String str = InitFactory.getPref("bl", item.position);
        // The default is the current interval in seconds. For example, 5000 gives a default of 5,
        // and a stored 8 becomes 8000 ms.
        slideInterval = prefs.getInt(str + "scti", (int) slideInterval / 1000) * 1000;
        // True once more than one interval has passed since the last change, or when the banner
        // does not loop.
        boolean slideFast = System.currentTimeMillis() - lastUpdateTime > slideInterval || !canLoop();
        if (adapter != null && adapter.containsItem(item)) {
            adapter.notifyDataSetChanged();
            if (pageChangeListener != null) {
                pageChangeListener.onPageSelected(getCurrentItem());
            }
            return 1;
        }
        // Direct insertion needs an idle pager, plus either no adapter copying or enough time
        // since the last change.
        if (scrollState == ViewPager.SCROLL_STATE_IDLE && (!cloneOnUpdate || slideFast)) {
            return addItemInternal(item);
        } else {

            if (!pendingItems.contains(item)) {
                pendingItems.add(item);
                if (!canLoop()) {
                    // For example, with a 5000 ms interval the queued item is flushed after 2500
                    // ms by message 1.
                    handler.sendEmptyMessageDelayed(1, slideInterval / 2);
                }
                return PENDING;
            } else {
                return ITEM_IN_QUEUE;
            }

        }
    }

    /**
     * With cloneOnUpdate the whole batch goes into one copy, which replaces the adapter once.
     * Otherwise each item is added to the live adapter and the given list is emptied.
     */
    private synchronized int addItems(List<CarouselElement> carouselElements) {
        if (cloneOnUpdate) {
            BannerAdapter oldadpt = adapter;
            adapter = adapter.copy();
            for (int i = 0; i < carouselElements.size(); i++) {
                adapter.addItem(carouselElements.get(i));
            }
            pager.setAdapter(adapter);
            // The copy took its own clone of the list, so clearing the old adapter's list leaves
            // the new one intact.
            oldadpt.items.clear();
        } else {
            for (int i = 0; i < carouselElements.size(); i++) {
                addItemInternal(carouselElements.get(i));
            }
            carouselElements.clear();
        }
        if (updateListener != null) {
            updateListener.update();
        }
        lastUpdateTime = System.currentTimeMillis();
        return 1;
    }

    /**
     * 仅仅保留分享item
     */
    public void keepOnlyShareItem() {
        // Every item is scanned, so if several share items exist the last one found is kept. With
        // one item left the banner stops looping and its single dot is hidden.
        try {
            if(adapter != null) {
                CarouselElement shareItem = null;
                for (CarouselElement element : adapter.items) {
                    if(element == null) {
                        continue;
                    }
                    // A share item is recognised by the first entry of its values matching the
                    // ic_share string.
                    SparseArray array = element.values;
                    if (array != null) {
                        String shareStr = context.getResources().getString(
                                R.string.ic_share);
                        Object data = null;
                        if (array.size() > 0) {
                            data = array.get(0);
                            if (data != null
                                    && data.toString().equals(shareStr)) {
                                shareItem = element;
                            }
                        }
                    }
                }

                if(shareItem != null) {
                    adapter.items.clear();
                    adapter.imageCache.clear();
                    adapter.items.add(shareItem);
                    if(indicatorLayout != null) {
                        indicatorLayout.removeAllViews();
                        indicatorLayout.addView(adapter.createIndicator(context));
                        indicatorLayout.setVisibility(View.GONE);
                    }
                    adapter.notifyDataSetChanged();
                    requestLayout();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 清理全部
     */
    public void clearItems() {
        try {
            if (adapter != null) {
                adapter.items.clear();
                adapter.imageCache.clear();
                if (indicatorLayout != null)
                    indicatorLayout.removeAllViews();

                adapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 去掉分享界面
     */
    public void removeShareItemView() {
        try {
            if (adapter != null) {
                // The share item is removed only if some item at position 1 has an ad_source above
                // 0.
                boolean adexist = false;
                for (CarouselElement mShareBeanView : adapter.items) {
                    if (mShareBeanView == null) continue;
                    if (
                            mShareBeanView.position == 1) {
                        if (mShareBeanView.getAd_source() > 0) {
                            adexist = true;
                        }
                    }
                }
                if (!adexist)
                    return;
                for (CarouselElement item : adapter.items) {
                    if(item == null) {
                        continue;
                    }
                    SparseArray array = item.values;
                    if (array != null) {
                        String shareStr = context.getResources().getString(
                                R.string.ic_share);
                        Object data = null;
                        if (array.size() > 0) {
                            data = array.get(0);
                            if (data != null
                                    && data.toString().equals(shareStr)) {
                                // The loop breaks right after this removal, so the for-each
                                // iterator is not advanced over the changed list. One dot is
                                // dropped so the dot count stays equal to the item count.
                                adapter.items.remove(item);
                                adapter.imageCache.remove(item.view);
                                indicatorLayout.removeView(indicatorLayout.getChildAt(0));
                                // When auto-hiding is configured, a single remaining dot hides the
                                // strip.
                                if(GlobalConfigManager.shouldAutoHideIndicator(context)){
                                    int childCount = indicatorLayout.getChildCount();
                                    Log.d("CarouselBanner", "clearShare: childCount = " + childCount);
                                    if(childCount == 1) {
                                        indicatorLayout.setVisibility(View.GONE);
                                    } else {
                                        indicatorLayout.setVisibility(View.VISIBLE);
                                    }
                                }
                                adapter.notifyDataSetChanged();
                                break;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 回收资源
     */
    public void release() {
        // Besides dropping the items and dots, the pager and strip are taken out of this layout,
        // so nothing is shown afterwards.
        try {
            if(adapter != null && adapter.items != null){
                adapter.items.clear();
                adapter.imageCache.clear();
                if (indicatorLayout != null)
                    indicatorLayout.removeAllViews();

                pager.setAdapter(null);
                removeView(indicatorContainer);
                removeView(pager);
                requestLayout();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean hasMultipleItems() {
        return adapter.items.size() > 1;
    }

    /**
     * Returns 0 for a new item, -1 for one already present, -2 without an adapter, or 1 after
     * adding into a copied adapter.
     */
    private synchronized int addItemInternal(CarouselElement item) {
        int ix = -2;
        if (cloneOnUpdate) {
            adapter = adapter.copy();
            adapter.addItem(item);
            pager.setAdapter(adapter);
            ix = 1;
        } else {
            ix = adapter == null ? -2 : adapter.addItem(item);
        }
        if (updateListener != null) {
            updateListener.update();
        }
        lastUpdateTime = System.currentTimeMillis();
        return ix;
    }

    /**
     * Takes an item index and returns the page shown. When looping, 1 is added for the leading
     * clone page: with 3 items, index 2 shows page 3.
     */
    public int showPage(int position, boolean smoothScroll) {
        if (adapter.canLoop()) {
            ++position;
            position %= adapter.getCount();
        }

        pager.setCurrentItem(position, smoothScroll);
        adapter.loadBitmap();
        return position;
    }

    public void setPagerChangeListener(ViewPager.OnPageChangeListener listener) {
        pagerChangeListener = listener;
    }

    //开始自动切换
    public void startAutoScroll(long interval, Object obj) {
        // An interval of 0 turns automatic paging off; the obj argument only tags the message.
        if (interval == 0L) {
            return;
        }

        // Only one turn is queued until it fires or paging is paused; calls made meanwhile are
        // ignored.
        if (scrollReady) {
            scrollReady = false;
            handler.removeMessages(0);
            Message msg = handler.obtainMessage(0);
            msg.obj = obj;
            running = true;
            handler.sendMessageDelayed(msg, interval);
        }
    }

    //暂停自动切换
    public void pauseAutoScroll() {
        running = false;
        scrollReady = true;
        handler.removeMessages(0);
    }

    public boolean canLoop() {
        return adapter != null ? adapter.canLoop() : false;
    }

    private synchronized void flushPending() {
        if (!pendingItems.isEmpty()) {
            updating = true;
            synchronized (pendingItems) {
                // The pending list is locked while it is merged and then emptied.
                getItem(pager.getCurrentItem(), false);
                addItems(pendingItems);
                pendingItems.clear();
            }
            updating = false;
        }
    }


    private int selectIndicator(int position) {
        return updateIndicators(position, false);
    }

    public int updateIndicators(int position, boolean showHide) {
        // Exactly one dot, the one at the resolved item index, is enabled; all others are
        // disabled.
        int count = adapter.getRealCount();
        int index = showHide || adapter == null ? position : adapter.getRealPosition(position);

        for (int i = 0; i < count; i++) {
            ImageView indicator = (ImageView) indicatorLayout.getChildAt(i);
            if (indicator != null) {
                if (index == i) {
                    indicator.setEnabled(true);
                } else {
                    indicator.setEnabled(false);
                }
            }
        }

        return index;
    }

    public FlagHolder getCarouseUtil() {
        return carouselUtil;
    }

    public RelativeLayout getIndicatorContainer() {
        return indicatorContainer;
    }


    class PageChangeListener implements ViewPager.OnPageChangeListener {
        /**
         * Turned off before a silent jump from a clone page; the onPageSelected caused by that
         * jump is not forwarded and turns it back on.
         */
        boolean notifyEnabled = true;
        String shareStr;

        @Override
        public void onPageScrolled(int position, float positionOffsetRatio, int positionOffsetPixels) {
            if (notifyEnabled && pagerChangeListener != null) {
                pagerChangeListener.onPageScrolled(position, positionOffsetRatio, positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // The outer listener receives item indices, not pager pages.
            position = selectIndicator(position);
            if (notifyEnabled && pagerChangeListener != null) {
                pagerChangeListener.onPageSelected(position);
            } else if (!notifyEnabled) {
                notifyEnabled = true;
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            scrollState = state;
            switch (state) {
                case ViewPager.SCROLL_STATE_IDLE:
                    adapter.loadBitmap();
                    int position = pager.getCurrentItem();

                    // handle pending ads
                    if (System.currentTimeMillis() - lastUpdateTime >= slideInterval) {
                        flushPending();
                    }

                    long delay = slideInterval;
                    if (canLoop()) {
                        // 跳到克隆页前先禁掉通知
                        if (position == 0) {
                            notifyEnabled = false;
                            position = adapter.getRealCount();
                            pager.setCurrentItem(adapter.getRealCount(), false);
                        } else if (position == adapter.getCount() - 1) {
                            notifyEnabled = false;
                            pager.setCurrentItem(1, false);
                            position = 1;
                        }
                        if (position < adapter.getRealCount() + 1) {
                            CarouselElement item = getItem(position, false);
                            if (item != null && item.values != null && item.values.size() > 0) {
                                if (shareStr == null) {
                                    shareStr = context.getResources().getString(
                                            R.string.ic_share);
                                }
                                // The first value is cast to String, so this check expects a
                                // String there.
                                String mObjName = (String) item.values.get(0);
                                //分享页停留3秒
                                if (shareStr != null && shareStr.equals(mObjName)) {
                                    // A share page stays 3 seconds instead of the normal interval.
                                    delay = 3000L;
                                }
                            }
                        }
                        // Automatic paging restarts from each idle state, but only while the
                        // banner loops.
                        startAutoScroll(delay, "SCROLL_STATE_IDLE");
                    }
                    break;
                case ViewPager.SCROLL_STATE_DRAGGING:
                    // Dragging stops automatic paging; the idle state that follows starts it
                    // again.
                    pauseAutoScroll();
                    break;

            }
            if (notifyEnabled && pagerChangeListener != null) {
                pagerChangeListener.onPageScrollStateChanged(state);
            }
        }

    }

    public interface UpdateListener {
        public void update();
    }

    /**
     * Maps items to pager pages. With fewer than two items each item is one page; otherwise one
     * clone page is added at each end.
     */
    public class BannerAdapter extends PagerAdapter {

        private ArrayList<CarouselElement> items;
        private int minLoopCount = 2;
        /**
         * Keys are item views and values hold ImageView snapshots of them. With exactly two items
         * the snapshots are shown on the clone pages.
         */
        public Map<View, SoftReference<View>> imageCache = new LinkedHashMap<View, SoftReference<View>>(2);

        @Override
        public Object clone() throws CloneNotSupportedException {
            return copy();
        }

        public BannerAdapter(ArrayList<CarouselElement> items) {
            // The list is cloned, so copies made by copy() do not share one list.
            this.items = (ArrayList<CarouselElement>) items.clone();
        }

        public boolean canLoop() {
            return items.size() >= minLoopCount;
        }

        @Override
        public void notifyDataSetChanged() {
            try {
                super.notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A count above 1 means at least two items, so while the holder's flag is set the
            // share item is dropped after each refresh.
            if (getCarouseUtil().flag && getCount() > 1) {
                removeShareItemView();
            }
        }

        @Override
        public int getCount() {
            // For example, 1 item gives 1 page, 2 items give 4 and 3 items give 5.
            return items.size() < minLoopCount ? items.size() : items.size() + 2;
        }

        public int getRealCount() {
            return items.size();
        }

        public int getRealPosition(int position) {
            // With 3 items, page 0 gives item 2, page 1 gives item 0 and page 4 gives item 0
            // again.
            return canLoop() ? (position + getRealCount() - 1) % getRealCount() : position;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // In looping mode views are not removed here; instantiateItem detaches a view from its
            // old parent before adding it again.
            if (items.size() < minLoopCount) {
                container.removeView((View) object);
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View adView = items.get(getRealPosition(position)).view;
            int itemCount = getRealCount();
            int pgCount = getCount();
            // With two items each clone page lies next to the real page of the same item. One View
            // can have only one parent, so the cached snapshot stands in for it when one exists.
            if (itemCount == 2 && pgCount != itemCount && canLoop()) {
                if (position == 0 || position == pgCount - 1) {
                    if (imageCache.get(adView) != null && imageCache.get(adView).get() != null) {
                        adView = imageCache.get(adView).get();
                    }
                }
            }

            if (adView != null && adView.getParent() != null) {
                ((ViewGroup) adView.getParent()).removeView(adView);
            }

            if (adView == null) {
                return null;
            }
            container.addView(adView);
            return adView;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager rebuild every page on each notifyDataSetChanged.
            return POSITION_NONE;
        }

        private void loadBitmap() {
            // Snapshots are taken only for 1 or 2 items, and only for the current item when it is
            // first or last in the list.
            if (items.size() < 1 || items.size() > 2) return;
            CarouselElement element = getItem(getCurrentItem(), false);
            int ix = items.indexOf(element);
            if (ix == 0 || ix != -1 && items.size() - 1 == ix) {
                if (imageCache.get(element.view) == null || imageCache.get(element.view).get() == null) {
                    ImageView view = new ImageView(context);
                    Bitmap bitmap = ViewSnapshotUtil.getBitmap(element.view);
                    if (bitmap != null) {
                        imageCache.put(element.view, new SoftReference<>(view));
                        VmCapFlagBase.setViewBackground(view, new BitmapDrawable(context.getResources(), bitmap), "next");
                        // Once two snapshots exist, a refresh lets the clone pages switch to them.
                        if (imageCache.size() >= 2 && minLoopCount == 2) {
                            notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        /**
         * The copy gets its own list clone and the same minLoopCount; the snapshot cache is not
         * carried over.
         */
        public BannerAdapter copy() {
            BannerAdapter cloned = new BannerAdapter(items);
            cloned.minLoopCount = minLoopCount;
            return cloned;
        }

        public int addItem(CarouselElement item) {

            SharedPreferences mSharedPreferences = context.getSharedPreferences("adSwitcher", Context.MODE_PRIVATE);
            SharedPreferences timeSharedPreferences = context.getSharedPreferences("adSwitcherTime", Context.MODE_PRIVATE);
            // A missing time gives an elapsed time of 0; the delay defaults to 1000 ms.
            long lastTime = timeSharedPreferences.getLong("BannerLastTime", System.currentTimeMillis());
            long subValue = System.currentTimeMillis() - lastTime;
            long finalLongValue = mSharedPreferences.getLong("bdBannerDelayTime", 1000);
            if (firstLoad && items.size() > 0) {
                firstLoad = false;
                // For example, with a 1000 ms delay and 300 ms elapsed, message 2 fires after 700
                // ms and shows the first page unless adFirst is set.
                long time = finalLongValue - subValue;
                if (time > 0)
                    handler.sendEmptyMessageDelayed(2, time);
            }

            boolean forceShowBDBanner = false;
            boolean isBl = false;
            // Within the delay only a position 1 item is forced to the front; once the delay has
            // passed, isBl allows any item whose ad_source is not 3.
            if (subValue < finalLongValue) {
                if (item.position == 1) {
                    forceShowBDBanner = true;
                }
            } else {
                isBl = true;
            }
            CarouselElement mCurrentBean = getItem(pager.getCurrentItem(), false);
            // If the current item has ad_source -1 and the new item qualifies, the new item
            // becomes the one to show after insertion, and adFirst is set.
            if (!adFirst && mCurrentBean != null && mCurrentBean.getAd_source() == -1) {
                if ((item.getAd_source() == 3 && item.position == 1) || (item.getAd_source() != 3 && forceShowBDBanner) || (item.getAd_source() != 3 && isBl)) {
                    adFirst = true;
                    mCurrentBean = item;
                }
            }
            if (items.size() > 0)
                loadBitmap();
            String str = InitFactory.getPref("bl", item.position);
            slideInterval = prefs.getInt(str + "scti", (int) slideInterval / 1000) * 1000;
            // The insert index is worked out before the duplicate check, but it is used only for a
            // new item.
            int index = item.findInsertIndex(items);
            if (!containsItem(item)) {
                items.add(index, item);

                indicatorLayout.addView(createIndicator(item.view.getContext()));
                // A single dot is hidden; two or more show the strip.
                if(indicatorLayout.getChildCount() == 1) {
                    indicatorLayout.setVisibility(View.GONE);
                } else {
                    indicatorLayout.setVisibility(View.VISIBLE);
                }
                notifyDataSetChanged();
                // Inserting shifts pages, so the pager is moved back to the remembered item, or to
                // the new ad.
                CarouselBanner.this.setCurrentItem(mCurrentBean);

                if (canLoop()) {
                    startAutoScroll(slideInterval, "addCarouselement");
                }
                return 0;
            } else {
                notifyDataSetChanged();
                return -1;
            }
        }

        /**
         * Each dot starts disabled with an 8dp left margin; updateIndicators enables the selected
         * one.
         */
        private ImageView createIndicator(Context context){
            ImageView indicator = new ImageView(context);
            LinearLayout.LayoutParams ildp1 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            ildp1.setMargins(DensityUtil.dpToPx(context, 8), 0, 0, 0);
            indicator.setLayoutParams(ildp1);
            indicator.setBackgroundResource(R.drawable.img_indicater_select);
            indicator.setEnabled(false);
            return indicator;
        }

        public boolean containsItem(CarouselElement item) {
            return items.contains(item);
        }
    }
}
