/*
 * Runs an information-center screen: on start it stores any message carried in by a
 * push-notification intent, then loads push items, turns each into an InfoItemBean and shows them
 * in a ListView through an InfoAdapter. An edit mode slides the list right and raises a bottom bar
 * whose read and delete actions act on checked items. The integer fields readState and
 * deleteState, set by refreshStatus and animateBottomBar, drive both the bar's look
 * (updateReadButton, updateDeleteColor) and what onReadClick and onDeleteClick do. The edit
 * button's visibility is the real mode flag read by toggleEditMode, onBack and exitPage.
 * Subclasses supply list setup, the load hook, the detail screen class and message display.
 */
package com.galtenor.kxqp.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.android.spush.PushDbHelper;
import com.android.spush.PushItem;
import com.android.spush.PushItemLoader;
import com.android.spush.bean.BaseBean;
import com.galtenor.kxqp.adapter.InfoAdapter;
import com.galtenor.kxqp.bean.InfoItemBean;
import com.galtenor.kxqp.push.listener.PushMessageListener;
import com.galtenor.kxqp.util.DensityUtil;
import com.galtenor.kxqp.util.style.StatusBarStyleUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives clicks for the views tagged in bindViews and for list rows; initActivity must run
 * first, since every other method uses activity, rootView and the bound views.
 */
public abstract class InformationCenterActivityHelper implements View.OnClickListener, AdapterView
        .OnItemClickListener {
    /**
     * The hosting screen, used for resources, the push database and finishing; set only by
     * initActivity.
     */
    public Activity activity;


    public View backButton;
    public View editButton;
    public View cancelButton;
    public View noInfoView;
    public View listView;
    public View bottomBar;
    public View hasReadText;
    public View deleteText;
    public View switchView;
    public View scrollView;

    /**
     * Replaced with a new list on each loadData call and handed to the adapter, so after a load it
     * is the adapter's item list.
     */
    public List<InfoItemBean> infos;

    public InfoAdapter adapter;

    /**
     * Set by toggleEditMode; it decides in onItemClick whether a tap toggles a checkbox or opens
     * the message.
     */
    public boolean isEditMode;
    /**
     * True only while the bottom-bar animator runs, so a second toggle during the 300 ms slide is
     * ignored.
     */
    public boolean isAnimating;

    /**
     * 0 shows "all_has_read" and a tap marks everything read, 1 shows "has_read" and a tap marks
     * checked items read, 2 shows a gray "has_read" and a tap does nothing.
     */
    public int readState = 0;
    /**
     * 0 draws delete gray and ignores taps; 1 draws it red and lets onDeleteClick delete the
     * checked items.
     */
    public int deleteState = 0;
    public ObjectAnimator listAnimator;
    public ObjectAnimator bottomBarAnimator;
    public View rootView;
    PushMessageListener pushCallback;
    Listener listener;
    /**
     * Created on the thread that builds this helper and used only to delay the actual deletion
     * until the row animations finish.
     */
    public Handler handler = new Handler();

    public void setPushCallback(PushMessageListener pushCallback) {
        this.pushCallback = pushCallback;
    }

    public void setListener(
            Listener listener) {
        this.listener = listener;
    }

    /**
     * Inflates the layout by name and makes it the screen's content; if inflation yields null, no
     * views are bound and nothing is loaded.
     */
    public void initActivity(Activity activity) {
        this.activity = activity;
        rootView = DensityUtil.inflateLayout(this.activity, "activity_information_center");
        activity.setContentView(rootView);

        // Runs before loadData so that a message stored from the intent is already in the database
        // when the items are read.
        handlePushIntent(activity.getIntent());

        if (rootView != null) {
            bindViews();
            loadData();
        }
    }

    // A message opened from a push notification is stored and marked as read and shown
    void handlePushIntent(Intent intent) {
        if (intent != null) {
            // Only intents whose "from" extra equals "pushJar" are stored; any other intent is
            // ignored.
            if ("pushJar".equals(intent.getStringExtra("from"))) {
                String title = intent.getStringExtra("title");
                String content = intent.getStringExtra("content");

                try {
                    JSONArray jsonArray = new JSONArray();
                    JSONObject message = new JSONObject();
                    message.put("title", title);
                    message.put("content", content);
                    JSONObject obj = new JSONObject();
                    obj.put("msg", message);
                    // Builds data in the form [{"msg":{"title":..,"content":..}}], the same shape
                    // the PUSH_JAR_TYPE branch of parseMessage reads back.
                    jsonArray.put(0, obj);

                    // The current time in seconds is both the row index and, through formatDate,
                    // the shown date; for example 1700000000 becomes "1700000000000" milliseconds
                    // there.
                    int index = (int) (System.currentTimeMillis() / 1000);
                    PushItem pushItem = new PushItem(index, jsonArray, PushItem
                            .PUSH_JAR_TYPE);
                    PushDbHelper pushDbHelper = PushDbHelper.getInstance(activity);
                    pushDbHelper.insertPushItem(pushItem);
                    // Both flags are set to 1 right after insertion so the message opened from the
                    // notification does not count as unread.
                    pushDbHelper.updateShowOrReadByType(PushItem.PUSH_JAR_TYPE, index, "read", 1);
                    pushDbHelper.updateShowOrReadByType(PushItem.PUSH_JAR_TYPE, index, "show", 1);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }
    }

    /**
     * Recomputes the bottom-bar states from the checked items after a checkbox changes; nothing
     * happens while no adapter exists.
     */
    void refreshStatus() {
        if (adapter != null) {

            //read
            readState = 0;

            //delete
            deleteState = 0;

            //get list
            List<InfoItemBean> list = getVisibleInfos();
            // Only null when the adapter is missing, which the outer check already excludes.
            if (list == null) {
                return;
            }

            //empty
            if (list.size() == 0) {
                // With nothing checked, readState stays 0 ("mark all read") and delete stays gray
                // and disabled.
                updateReadButton(readState);
                updateDeleteColor(deleteState);
                return;
            }

            //delete
            deleteState = 1;

            // For example, three checked items of which one is unread give unreadCount 1 and
            // readState 1; three read ones give readState 2.
            int unreadCount = 0;
            for (int i = 0; i < list.size(); i++) {
                Log.d("InformationCenter", "i = " + i + ", status = " + list.get(i)
                        .isReadStatus());
                if (!list.get(i).isReadStatus()) {
                    unreadCount++;
                }
            }

            if (unreadCount == 0) {
                readState = 2;
            } else if (unreadCount > 0) {
                readState = 1;
            }

            updateReadButton(readState);
            updateDeleteColor(deleteState);

        }
    }

    /**
     * Despite its name, returns a new list holding only the adapter's items whose check flag is
     * set, or null when no adapter exists.
     */
    List<InfoItemBean> getVisibleInfos() {
        if (adapter == null) {
            return null;
        }

        List<InfoItemBean> list = adapter.getInfos();
        List<InfoItemBean> result = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).isCheckStatus()) {
                result.add(list.get(i));
            }
        }

        return result;
    }

    /**
     * Wires the list's row clicks to this helper and loads push items asynchronously; reload calls
     * it again to rebuild the list.
     */
    void loadData() {
        if (listView != null) {

            initList();

            ((ListView) listView).setOnItemClickListener(this);

            // A fresh list each time, so items from an earlier load are not kept.
            infos = new ArrayList<>();
            PushItemLoader.getInstance().loadPushItems(activity, new PushItemLoader
                    .LoadCallback() {
                @Override
                public void onLoaded(List<BaseBean> dataList) {
                    // An empty or null result leaves the existing adapter, if any, and the "no
                    // info" view untouched and only runs the onLoaded hook.
                    if (dataList != null && dataList.size() > 0) {
                        for (int i = 0; i < dataList.size(); i++) {

                            BaseBean bean = dataList.get(i);
                            // Items of THIRD_APP_TYPE are never shown.
                            if (!TextUtils.equals(bean.getType(), PushItem.THIRD_APP_TYPE)) {
                                InfoItemBean informationBean = parseMessage(bean);
                                // Items whose parsing failed or whose type is unknown end up
                                // without a title and are dropped here.
                                if (!TextUtils.isEmpty(informationBean.getTitle())) {
                                    infos.add(informationBean);
                                }
                            }

                        }

                        // A new adapter is built on every non-empty load rather than refreshing
                        // the old one.
                        adapter = new InfoAdapter(activity, infos);
                        ((ListView) listView).setAdapter(adapter);

                        // The empty view is hidden only when at least one item survived filtering;
                        // deleteSelected shows it again when the list becomes empty.
                        if (infos.size() > 0 && noInfoView != null && scrollView != null) {
                            noInfoView.setVisibility(View.GONE);
                            scrollView.setVisibility(View.VISIBLE);
                        }

                        // The subclass hook runs on both branches, after the adapter, if any, is
                        // in place.
                        InformationCenterActivityHelper.this.onLoaded();

                    } else {
                        InformationCenterActivityHelper.this.onLoaded();
                    }
                }
            });
        }
    }

    protected abstract void initList();

    protected abstract void onLoaded();

    /**
     * Reads the first element of the JSON array in the item's data and picks fields by type; read
     * status, sort order, date and index are filled for every type.
     */
    protected InfoItemBean parseMessage(BaseBean bean) {
        InfoItemBean informationBean = new InfoItemBean();
        // Only a stored value of 1 counts as read; any other value is unread.
        informationBean.setReadStatus((bean.getRead() == 1 ? true : false));
        informationBean.setType(bean.getType());
        int sortOrder = bean.getOrder();


        String data = bean.getData();
        Log.d("InformationCenter", "data = " + data + ",type = " + bean.getType());
        // Empty data skips parsing, leaving the bean with no title so loadData drops it.
        if (!TextUtils.isEmpty(data)) {

            try {
                // If an expected object such as "msg" is missing, optJSONObject yields null and
                // the next call throws; the catch below swallows it and the bean keeps only the
                // common fields.
                if (TextUtils.equals(bean.getType(), PushItem.VIP_TYPE)) {
                    JSONArray array = new JSONArray(data);
                    JSONObject jsonObject = array.getJSONObject(0);
                    Log.d("InformationCenter", "jsonObject = " + jsonObject.toString());
                    String due = jsonObject.optString("memberShipDue");
                    JSONObject msg = jsonObject.optJSONObject("msg");
                    String title = msg.optString("title");
                    String content = msg.optString("content");

                    informationBean.setExtra(jsonObject);
                    informationBean.setTitle(title);
                    // The content is followed by the "remain_time" string resource formatted with
                    // the membership due value.
                    informationBean.setContent(content + String.format(
                            DensityUtil.getString(activity,
                                    "remain_time"), due));
                } else if (TextUtils.equals(bean.getType(), PushItem.ACTIVITY_TYPE)) {
                    JSONArray array = new JSONArray(data);
                    JSONObject object = array.getJSONObject(0);
                    String url = object.optString("url");
                    JSONObject msg = object.optJSONObject("msg");
                    String title = msg.optString("title");
                    String content = msg.optString("content");

                    informationBean.setExtra(object);
                    informationBean.setTitle(title);
                    informationBean.setContent(content);
                    informationBean.setUrl(url);

                    String targetActivity = object.optString("targetActivity");
                    Log.d("InformationCenter", "targetActivity = " + targetActivity);
                    informationBean.setTargetActivity(targetActivity);
                } else if (TextUtils.equals(bean.getType(), PushItem.UPDATE_TYPE)) {
                    JSONArray array = new JSONArray(data);
                    JSONObject object = array.getJSONObject(0);
                    String url = object.optString("url");
                    String size = object.optString("size");
                    String md5 = object.optString("md5");
                    String verCode = object.optString("verCode");
                    String verName = object.optString("verName");

                    informationBean.setExtra(object);
                    informationBean.setUrl(url);
                    informationBean.setSize(size);
                    informationBean.setMd5(md5);
                    informationBean.setVerCode(verCode);
                    informationBean.setVerName(verName);


                    JSONObject msg = object.optJSONObject("msg");
                    String title = msg.optString("title");
                    String content = msg.optString("content");

                    informationBean.setTitle(title);
                    informationBean.setContent(content);
                } else if (TextUtils.equals(bean.getType(), PushItem.NEWS_TYPE)) {
                    JSONArray array = new JSONArray(data);
                    JSONObject object = array.getJSONObject(0);
                    String url = object.optString("url");
                    JSONObject msg = object.optJSONObject("msg");
                    String title = msg.optString("title");
                    String content = msg.optString("content");

                    informationBean.setExtra(object);
                    informationBean.setTitle(title);
                    informationBean.setContent(content);
                    informationBean.setUrl(url);
                } else if (TextUtils.equals(bean.getType(), PushItem.TARGET_TYPE) || TextUtils
                        .equals(bean.getType(), PushItem.BATCH_TYPE)) {
                    JSONArray array = new JSONArray(data);
                    JSONObject object = array.getJSONObject(0);
                    JSONObject msg = object.optJSONObject("msg");
                    String title = msg.optString("title");
                    String content = msg.optString("content");
                    String tail = msg.optString("tail");

                    informationBean.setExtra(object);
                    informationBean.setTitle(title);
                    informationBean.setContent(content);
                    informationBean.setTail(tail);
                } else if (TextUtils.equals(bean.getType(), PushItem.SKIP_TARGET_TYPE)) {
                    JSONArray array = new JSONArray(data);
                    JSONObject object = array.getJSONObject(0);
                    JSONObject msg = object.optJSONObject("msg");
                    String title = msg.optString("title");
                    String content = msg.optString("content");

                    String targetActivity = object.optString("targetActivity");
                    Log.d("InformationCenter", "targetActivity = " + targetActivity);


                    informationBean.setExtra(object);
                    informationBean.setTargetActivity(targetActivity);
                    informationBean.setTitle(title);
                    informationBean.setContent(content);
                } else if(TextUtils.equals(bean.getType(), PushItem.PUSH_JAR_TYPE)){
                    JSONArray array = new JSONArray(data);
                    JSONObject object = array.getJSONObject(0);
                    JSONObject msg = object.optJSONObject("msg");
                    String title = msg.optString("title");
                    String content = msg.optString("content");

                    informationBean.setExtra(object);
                    informationBean.setTitle(title);
                    informationBean.setContent(content);
                    // Messages stored from a notification are always shown as read, whatever the
                    // database flag says.
                    informationBean.setReadStatus(true);
                } else if(TextUtils.equals(bean.getType(), PushItem.MULTI_TARGET_TYPE)){
                    JSONArray array = new JSONArray(data);
                    JSONObject object = array.getJSONObject(0);
                    JSONObject msg = object.optJSONObject("msg");
                    String title = msg.optString("title");
                    String content = msg.optString("content");

                    String targetActivity = object.optString("targetActivity");
                    informationBean.setExtra(object);
                    informationBean.setTargetActivity(targetActivity);
                    informationBean.setTitle(title);
                    informationBean.setContent(content);
                } else {
                    // Unknown types are only logged; no title is set for them.
                    Log.d("InformationCenter", "type = " + bean.getType());
                }
            } catch (Exception e) {
                // Catches JSON and null errors alike, so one bad item never stops the rest of the
                // list from loading.
                e.printStackTrace();
            }
        }

        // Set after the try block so these fields are filled even when parsing failed.
        informationBean.setSortOrder(sortOrder);
        informationBean.setTime(formatDate(bean.getIndex() + ""));
        informationBean.setIndex(bean.getIndex());
        return informationBean;
    }



    // time is given in seconds; appending "000" turns it into milliseconds
    String formatDate(String time) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd");
        // A non-numeric time makes parseLong throw NumberFormatException, which is not caught
        // here.
        String date = format.format(new Date(Long.parseLong(time + "000")));
        return date;
    }

    // the tag string given with each click listener is read back in onClick
    void bindViews() {
        // Views are looked up by resource name; any of them may be null if the layout lacks that
        // name.
        backButton = StatusBarStyleUtil.findViewByName("iv_back", rootView);
        // Tags 1, 4, 5 and 6 are handled in onClick; the bottom bar's tag 7 has no case, so taps
        // on it do nothing.
        StatusBarStyleUtil.setClickTag(backButton, this, "1");

        editButton = StatusBarStyleUtil.findViewByName("iv_edit", rootView);

        cancelButton = StatusBarStyleUtil.findViewByName("tv_cancel", rootView);

        noInfoView = StatusBarStyleUtil.findViewByName("ll_no_info", rootView);

        listView = StatusBarStyleUtil.findViewByName("lv_info", rootView);

        hasReadText = StatusBarStyleUtil.findViewByName("tv_has_read", rootView);
        StatusBarStyleUtil.setClickTag(hasReadText, this, "4");

        deleteText = StatusBarStyleUtil.findViewByName("tv_delete", rootView);
        StatusBarStyleUtil.setClickTag(deleteText, this, "5");

        switchView = StatusBarStyleUtil.findViewByName("fl_switch", rootView);
        StatusBarStyleUtil.setClickTag(switchView, this, "6");

        bottomBar = StatusBarStyleUtil.findViewByName("rl_bottom_bar", rootView);
        StatusBarStyleUtil.setClickTag(bottomBar, this, "7");


        // The scroll container is swapped with the "no info" view when the list gains or loses all
        // its items.
        scrollView = StatusBarStyleUtil.findViewByName("sl_view", rootView);
    }

    @Override
    public void onClick(View v) {
        int id = 0;
        // A view without the tag, or with a non-numeric tag, makes this line throw.
        id = Integer.parseInt(v.getTag(StatusBarStyleUtil.getTagKey()).toString());
        switch (id) {
            case 1:
                Intent intent = activity.getIntent();
                onBack();
                break;
            case 4:
                onReadClick();
                break;
            case 5:
                onDeleteClick();
                break;
            case 6:
                // Edit mode is refused with a message only when the loaded list is empty; before
                // any load, infos is null and the toggle proceeds.
                if (infos != null) {
                    if (infos.size() == 0) {
                        showMessage(activity, DensityUtil.getString(activity,
                                "current_no_informations_for_edit"));
                        return;
                    }
                }
                toggleEditMode();
                break;
        }
    }

    /**
     * Each call flips the mode: the list slides 40 dp and the bottom bar 45 dp, both starting from
     * their current translation so repeated toggles return to the same place.
     */
    void toggleEditMode() {
        if (isAnimating) {
            return;
        }

        float startBottom = bottomBar.getTranslationY();
        float startList = listView.getTranslationX();

        float endBottom = 0;
        float endList = 0;
        // The edit button is visible only outside edit mode, so its visibility decides the
        // direction.
        if (editButton.getVisibility() == View.VISIBLE) {
            isEditMode = true;
            endBottom = startBottom - DensityUtil.dip2px(activity, 45.0F);
            endList = startList + DensityUtil.dip2px(activity, 40.0F);

            animateSwitch(editButton, cancelButton);
        } else {
            isEditMode = false;
            // Leaving edit mode clears every checkbox so the next session starts with nothing
            // selected.
            if (adapter != null) {
                adapter.uncheckAll();
            }

            endBottom = startBottom + DensityUtil.dip2px(activity, 45.0F);
            endList = startList - DensityUtil.dip2px(activity, 40.0F);

            animateSwitch(cancelButton, editButton);
        }

        // Both animations run 300 ms together; only the bottom bar's animator sets isAnimating.
        animateListTranslation(startList, endList);

        animateBottomBar(startBottom, endBottom);

    }


    /**
     * The animator is created once and reused, only its start and end values changing per call.
     */
    void animateListTranslation(float start, float end) {
        if (listAnimator == null) {
            listAnimator = ObjectAnimator.ofFloat(listView, "translationX", start, end);
        } else {
            listAnimator.setFloatValues(start, end);
        }
        listAnimator.setDuration(300).start();
    }

    /**
     * Before sliding, resets the bar states: read shows "mark all read" if any item at all is
     * unread and gray otherwise, and delete is disabled until something is checked.
     */
    void animateBottomBar(float start, float end) {
        //read
        if (adapter != null) {
            int unreadCount = 0;
            for (int i = 0; i < adapter.getInfos().size(); i++) {
                if (!adapter.getInfos().get(i).isReadStatus()) {
                    unreadCount++;
                }
            }

            if (unreadCount > 0) {
                readState = 0;
            } else {
                readState = 2;
            }
        }

        //delete
        deleteState = 0;


        updateReadButton(readState);
        updateDeleteColor(deleteState);

        // Created on first use and reused, so the isAnimating listener is attached just once.
        if (bottomBarAnimator == null) {
            bottomBarAnimator = ObjectAnimator.ofFloat(bottomBar, "translationY", start, end);
            // A single listener is added when the animator is created; it only toggles
            // isAnimating.
            bottomBarAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    isAnimating = true;
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    isAnimating = false;
                }
            });
        } else {
            bottomBarAnimator.setFloatValues(start, end);
        }
        bottomBarAnimator.setDuration(300).start();
    }

    /**
     * Shrinks the switch view to 20% in 150 ms, swaps which child is visible, then grows it back
     * in 150 ms, so the swap happens out of sight.
     */
    void animateSwitch(final View hideView, final View showView) {

        // Scaling is applied to the switch container, not to the two buttons themselves.
        ObjectAnimator animationXStop = ObjectAnimator.ofFloat(switchView, "scaleX", 1, 0.2f);
        ObjectAnimator animationYStop = ObjectAnimator.ofFloat(switchView, "scaleY", 1, 0.2f);
        AnimatorSet stopAnimation = new AnimatorSet();
        stopAnimation.play(animationXStop).with(animationYStop);
        stopAnimation.setDuration(150).start();
        stopAnimation.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                // The visibility change happens 150 ms after toggleEditMode starts, so the mode
                // check based on the edit button's visibility changes only then.
                hideView.setVisibility(View.GONE);
                showView.setVisibility(View.VISIBLE);

                ObjectAnimator animationX = ObjectAnimator.ofFloat(switchView, "scaleX", 0.2f, 1);
                ObjectAnimator animationY = ObjectAnimator.ofFloat(switchView, "scaleY", 0.2f, 1);
                AnimatorSet startAnimation = new AnimatorSet();
                startAnimation.play(animationX).with(animationY);
                startAnimation.setDuration(150).start();
                startAnimation.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);

                    }
                });
            }
        });
    }

    /**
     * Any state other than 0 or 1 leaves the color as it was.
     */
    void updateDeleteColor(int state) {
        switch (state) {
            case 0:
                if (deleteText != null) {
                    ((TextView) deleteText).setTextColor(DensityUtil.getColor(activity,
                            "notice_center_bottom_delete_gray"));
                }
                break;
            case 1:

                if (deleteText != null) {
                    ((TextView) deleteText).setTextColor(DensityUtil.getColor(activity,
                            "notice_center_bottom_delete_red"));
                }

                break;
        }
    }

    /**
     * Only state 1 deletes; state 0 ignores the tap. The state is reset first so a quick second
     * tap cannot start another delete.
     */
    public void onDeleteClick() {
        switch (deleteState) {
            case 1:
                deleteState = 0;
                deleteSelected();
                break;
        }
    }

    /**
     * States 1 and 2 show the same label and differ only in color; 2 is the case where every
     * checked item is already read.
     */
    void updateReadButton(int state) {
        switch (state) {
            case 0:
                if (hasReadText != null) {
                    ((TextView) hasReadText).setText(DensityUtil.getString(activity,
                            "all_has_read"));
                    ((TextView) hasReadText).setTextColor(DensityUtil.getColor(activity,
                            "notice_center_bottom_read"));
                }

                break;
            case 1:

                if (hasReadText != null) {
                    ((TextView) hasReadText).setText(DensityUtil.getString(activity,
                            "has_read"));
                    ((TextView) hasReadText).setTextColor(DensityUtil.getColor(activity,
                            "notice_center_bottom_read"));
                }

                break;
            case 2:
                if (hasReadText != null) {
                    ((TextView) hasReadText).setText(DensityUtil.getString(activity,
                            "has_read"));
                    ((TextView) hasReadText).setTextColor(DensityUtil.getColor(activity,
                            "notice_center_bottom_delete_gray"));
                }
                break;
        }
    }

    /**
     * Both actions leave edit mode afterwards; readState 2 matches no case, so the tap neither
     * marks anything nor leaves edit mode.
     */
    void onReadClick() {

        switch (readState) {
            case 0:
                if (adapter != null) {
                    adapter.markAllRead();
                }
                toggleEditMode();
                break;
            case 1:
                if (adapter != null) {
                    adapter.markCheckedRead();
                }
                toggleEditMode();
                break;
        }
    }

    /**
     * Animates the checked rows that are on screen, then after 400 ms asks the adapter to delete
     * the checked items, leaves edit mode and notifies the listener.
     */
    void deleteSelected() {

        if (adapter != null) {

            if (listView == null) {
                return;
            }


            // Only rows between these positions have child views; checked items scrolled off
            // screen are not animated.
            int firstVisibleItem = ((ListView) listView).getFirstVisiblePosition();
            int lastVisibleItem = ((ListView) listView).getLastVisiblePosition();
            Log.d("InformationCenter", "first = " + firstVisibleItem + ", last = " +
                    lastVisibleItem);
            List<InfoItemBean> list = adapter.getInfos();
            for (int i = 0; i < list.size(); i++) {
                Log.d("InformationCenter", "list = " + i + ", __" + list.get(i).isCheckStatus());
                if (i >= firstVisibleItem && i <= lastVisibleItem) {
                    if (list.get(i).isCheckStatus()) {
                        Log.d("InformationCenter", "first = " + firstVisibleItem + ", last = " +
                                lastVisibleItem + ", i = " + i);
                        // Child views are numbered from the first visible row, so item 7 with
                        // first visible 5 is child 2.
                        View v = ((ListView) listView).getChildAt(i - firstVisibleItem);
                        if (v != null && v.getVisibility() == View.VISIBLE) {
                            animateRemoveItem(v);
                        }
                    }
                }
            }

            if (adapter != null) {
                // The 400 ms delay matches the row removal animation, so rows vanish before the
                // data changes.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        adapter.deleteChecked();
                        toggleEditMode();

                        if (listener != null) {
                            listener.onChange();
                        }

                        // Once the list is empty the "no info" view replaces the scroll view.
                        if (adapter.getInfos().size() == 0 && noInfoView != null && scrollView !=
                                null) {
                            noInfoView.setVisibility(View.VISIBLE);
                            scrollView.setVisibility(View.GONE);
                        }
                    }
                }, 400);

            }

        }
    }

    /**
     * Back from a screen opened by a "pushJar" notification while the app was not in the
     * foreground, and outside edit mode, first opens the class from getDetailClass, then exits.
     */
    public void onBack() {
        Intent intent = activity.getIntent();
        if (intent != null) {
            // The third part is true when the edit button is not gone, that is, outside edit mode.
            if ("pushJar".equals(intent.getStringExtra("from")) && !intent
                    .getBooleanExtra("foreground", false) && !(editButton != null
                    && editButton.getVisibility() == View.GONE)) {
                Intent dIntent = new Intent(activity, getDetailClass());
                activity.startActivity(dIntent);
                exitPage();
            } else {
                exitPage();
            }
        } else {
            exitPage();
        }
    }

    protected abstract Class getDetailClass();

    /**
     * In edit mode, back leaves edit mode instead of closing the screen.
     */
    void exitPage() {
        if (editButton != null && editButton.getVisibility() == View.GONE) {
            toggleEditMode();
            return;
        }

        activity.finish();
    }

    /**
     * Slides the row left by its own width while shrinking its height scale and fading it over 400
     * ms.
     */
    void animateRemoveItem(final View item) {
        if (item != null && item.getVisibility() == View.VISIBLE) {

            ObjectAnimator animationX = ObjectAnimator.ofFloat(item, "translationX", item
                    .getTranslationX(), item.getTranslationX() - item.getWidth());
            ObjectAnimator animationY = ObjectAnimator.ofFloat(item, "scaleY", 1, 0.0f);
            ObjectAnimator animationA = ObjectAnimator.ofFloat(item, "alpha", 1, 0.0f);
            AnimatorSet set = new AnimatorSet();
            set
                    .play(animationX)
                    .with(animationY)
                    .with(animationA);
            set.setDuration(400).start();

            set.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);

                    // Right after the removal animation, the row is put back at once with a
                    // zero-length animation, so the view is normal again when the list reuses it
                    // for another item.
                    ObjectAnimator animationXX = ObjectAnimator.ofFloat(item, "translationX", item
                            .getTranslationX(), item.getTranslationX() + item.getWidth());
                    ObjectAnimator animationYY = ObjectAnimator.ofFloat(item, "scaleY", 0.0f, 1);
                    ObjectAnimator animationAA = ObjectAnimator.ofFloat(item, "alpha", 0.0f, 1);
                    AnimatorSet setSet = new AnimatorSet();
                    setSet
                            .play(animationXX)
                            .with(animationYY)
                            .with(animationAA);
                    setSet.setDuration(0).start();
                }
            });

        }
    }

    /**
     * In edit mode a tap flips the row's checkbox; otherwise it reports the message and marks it
     * read.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (isEditMode) {
            if (adapter != null) {
                // The checkbox is set to the opposite of the item's current check flag;
                // refreshStatus then reads the flags from the adapter's items.
                View v = view.findViewById(DensityUtil.getId(activity, "cb_box"));
                ((CheckBox) v).setChecked(!adapter.getInfos().get(position).isCheckStatus());
                refreshStatus();
            }
        } else {
            if (adapter != null) {
                List<InfoItemBean> list = adapter.getInfos();
                // Guards against a position beyond the adapter's list.
                if (position < list.size()) {

                    InfoItemBean bean = list.get(position);
                    notifyItemSelected(bean);

                    // The selection is reported before the item is marked read.
                    adapter.markRead(bean);
                }
            }
        }
    }

    /**
     * Does nothing when no push callback was set.
     */
    protected void notifyItemSelected(InfoItemBean bean) {
        if (pushCallback != null){
            pushCallback.onMessageClick(bean);
        }

    }

    /**
     * Told after a deletion finishes, so the owner can react to the shrunken list.
     */
    public interface Listener {
        public void onChange();
    }

    public abstract void showMessage(Context activity, String message);

    /**
     * Handles a new intent on an already open screen: stores any notification message, then
     * reloads the whole list.
     */
    public void reload(Intent intent) {
        handlePushIntent(intent);
        loadData();
    }
}
