/*
 * Shows the signed-in user's coin balance and a paged list of coin records, loading the next page
 * when the list is scrolled to its end. onPause saves the current user id, and onResume compares
 * it with the stored id; when they differ, refreshBalance clears the list, requests page 1 and
 * fetches the balance, or shows a login hint if no user is signed in. loadPage parses the JSON
 * reply with Gson into CoinsDetailBean items and appends them to CoinsAdapter. The isLoading and
 * allLoaded flags, shared with the scroll listener, keep requests from overlapping and stop
 * requests past the last page.
 */
package com.galtenor.kxqp.points;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.galtenor.kxqp.info.PhoneInfoUser;
import com.galtenor.kxqp.model.ResponseData;
import com.galtenor.kxqp.net.http.UrlBuilder;
import com.galtenor.kxqp.points.bean.CoinsDetailBean;
import com.galtenor.kxqp.res.R;
import com.galtenor.kxqp.ui.BaseActivity;
import com.galtenor.kxqp.user.LoginActivity;
import com.galtenor.kxqp.util.CommonData;
import com.galtenor.kxqp.util.HttpRequestHelper;
import com.galtenor.kxqp.util.SpAesUtil;
import com.galtenor.kxqp.util.ToastUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class CoinsDetailActivity extends BaseActivity {
    private Context context;
    private View footerView;
    private ImageView loadingImage;
    private TextView loadingText;
    private CoinsAdapter adapter;
    private Dialog rulesDialog;
    private TextView pointsAmountView;
    private LinearLayout loginHintLayout;
    /**
     * onScroll overwrites these counts. lastVisibleIndex equals totalItemCount only when the last
     * row, including the footer, is on screen.
     */
    int lastVisibleIndex = -1;
    int totalItemCount = -1;
    private ListView listView;
    /**
     * Holds the last page requested, so loadNextPage asks for the page after it.
     */
    int pageNumber = 0;
    /**
     * isLoading is true while a page request is in flight. allLoaded is set once a page comes back
     * empty and cleared whenever page 1 is requested.
     */
    private boolean isLoading;
    private boolean allLoaded;
    /**
     * The user id saved in onPause, which onResume compares to decide whether to reload.
     */
    private String lastUserState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setTitleBarEnabled(false);
        setApplyTitleBg(false);
        setContentView(R.layout.activity_coins_detail);
        initViews();
    }

    private void loadPage(final int page) {
        // The common request parameters plus the page number are turned into a query URL for the
        // coin log.
        Map params = SignInUtils.buildCommonParams(context);
        params.put("page", page);
        // The page number is stored before the request returns. If the request fails it is
        // stepped back so the next scroll load asks for the same page again.
        pageNumber = page;
        isLoading = true;
        // A request for page 1 starts the list over, so earlier end-of-data state must not block
        // later pages.
        if (page == 1) {
            allLoaded = false;
        }
        final String requestUrl = UrlBuilder.build(CommonData.COINS_LOG_URL, params);
        Log.d("CoinsDetailActivity", "onCreate: requestUrl=" + requestUrl);
        HttpRequestHelper requestHelper = HttpRequestHelper.getInstance();
        requestHelper.fetch(requestUrl, new HttpRequestHelper.ResultCallback() {
            @Override
            public void onSuccess(String response) {
                Log.d("CoinsDetailActivity", "onSuccess: response=" + response);
                try {
                    Gson gson = new Gson();
                    Type type = new TypeToken<ResponseData<List<CoinsDetailBean>>>() {
                    }.getType();
                    ResponseData<List<CoinsDetailBean>> responseData = gson.fromJson(response, type);
                    // Only code 1 adds rows. An empty or null data list marks the end, so the
                    // scroll listener stops asking for more pages.
                    if (responseData.code == 1) {
                        List<CoinsDetailBean> list = responseData.data;
                        Log.d("CoinsDetailActivity", "onSuccess: data=" + list);
                        if (list == null || list.isEmpty()) {
                            allLoaded = true;
                        }
                        if (adapter != null) {
                            adapter.addItems(list);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // These run after the try block, so the flag is cleared and the footer hidden
                // whether parsing succeeded, returned another code, or threw.
                isLoading = false;
                hideLoadMoreView();
            }

            @Override
            public void onFailure(String info) {
                Log.d("CoinsDetailActivity", "onFailed: info=" + info);
                isLoading = false;
                hideLoadMoreView();
                // The rollback happens only if no newer request has changed pageNumber. For
                // example, if page 3 fails while pageNumber is still 3, it becomes 2, and the next
                // loadNextPage asks for page 3 again.
                if (pageNumber == page) {
                    pageNumber = page - 1;
                }
            }
        });
    }

    private void initViews() {
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.coins_detail_rules).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!PhoneInfoUser.isNetworkConnected(context)) {
                    ToastUtil.showToastNow(context, context.getString(R.string.umcsdk_network_error), false);
                    return;
                }
                // The dialog is kept so onDestroy can dismiss it.
                rulesDialog = SignInUtils.showCoinMallRuleDialog(context, 4);
            }
        });
        listView = (ListView) findViewById(R.id.coin_detail_list);
        pointsAmountView = (TextView) findViewById(R.id.points_amount);
        loginHintLayout = (LinearLayout) findViewById(R.id.hint_to_login_layout);

        findViewById(R.id.hint_to_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(context,LoginActivity.class));
            }
        });

        // The footer is inflated only once and then reused as the load-more indicator.
        if (footerView == null) {
            footerView = LayoutInflater.from(context).inflate(
                    R.layout.stream_lastitem_ly, null);
        }
        loadingText = footerView.findViewById(R.id.tv_lastitem);
        loadingText.setBackgroundColor(0);
        loadingImage = footerView.findViewById(R.id.iv_image);
        // The footer is added before setAdapter, which ListView requires on older platform
        // versions. Passing false makes the footer unselectable.
        listView.addFooterView(footerView, null, false);
        // The footer stays hidden until showLoadMoreView runs.
        footerView.setVisibility(View.GONE);
        if (listView != null) {
            adapter = new CoinsAdapter();
            listView.setAdapter(adapter);
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView absListView, int i) {
                    Log.d("CoinsDetailActivity", "onScrollStateChanged: scrollState=" + i);
                    // A new page is requested only when scrolling has stopped at the bottom, no
                    // request is pending, and an empty page has not yet been seen.
                    if (lastVisibleIndex == totalItemCount && i == SCROLL_STATE_IDLE && !isLoading && !allLoaded) {
                        loadNextPage();
                    }
                }

                @Override
                public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    Log.d("CoinsDetailActivity", "onScroll start " + firstVisibleItem + ", " + visibleItemCount + ", " + totalItemCount);
                    // This is the position just past the last visible row. For example, first 10
                    // and visible 8 give 18, which matches a total of 18 at the bottom.
                    lastVisibleIndex = firstVisibleItem + visibleItemCount;
                    CoinsDetailActivity.this.totalItemCount = totalItemCount;
                }
            });
        }
    }

    /**
     * Shows the spinner footer, then moves to the next page number. For example, after page 1 this
     * requests page 2.
     */
    private void loadNextPage() {
        showLoadMoreView();
        pageNumber++;
        loadPage(pageNumber);
    }

    /**
     * 显示底部加载更多数据的view
     */
    private void showLoadMoreView() {
        Log.d("CoinsDetailActivity", "showLoadMoreView");
        if (null != footerView) {
            footerView.setVisibility(View.VISIBLE);
            loadingImage.setImageResource(R.drawable.icon_wait);
            loadingImage.setVisibility(View.VISIBLE);
            loadingText.setBackgroundColor(0);
            loadingText.setText(R.string.stream_loading);
            // The animation is reloaded each time. Clearing the old one first keeps two spins from
            // overlapping on the image.
            Animation animation = AnimationUtils.loadAnimation(context,
                    R.anim.progress_animator);
            loadingImage.clearAnimation();
            loadingImage.startAnimation(animation);
        }
    }

    /**
     * 隐藏底部加载更多数据的view
     */
    private void hideLoadMoreView() {
        Log.d("CoinsDetailActivity", "hideLoadMoreView");
        if (null != footerView) {
            // The animation is cleared before hiding the image, so the spinner does not keep
            // animating while the view is gone.
            loadingImage.clearAnimation();
            loadingImage.setVisibility(View.GONE);
            footerView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The status bar background is set again on each resume.
        setStatusBarDrawable(context, getResources().getDrawable(R.drawable.bg_sign_in_status_bar));
        if (!PhoneInfoUser.isNetworkConnected(this)) {
            ToastUtil.showToastNow(context, context.getString(R.string.umcsdk_network_error), false);
        }
        // The list and balance reload only when the stored user id differs from the one saved at
        // the last pause, for example after signing in through LoginActivity.
        if (!TextUtils.equals(SpAesUtil.getInstance().getUserId(context), lastUserState)) {
            refreshBalance();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving the id here lets the next onResume tell whether the user changed while the
        // activity was in the background.
        lastUserState = SpAesUtil.getInstance().getUserId(context);
    }

    private void refreshBalance() {
        boolean userStatus = SpAesUtil.getInstance().isUserStatus(context);
        // A signed-in user gets the list and a fresh page 1. Otherwise the list is hidden behind
        // the login hint.
        if (userStatus) {
            if (adapter != null) {
                // clear() does not notify the list, so the list is notified here right away.
                adapter.clear();
                adapter.notifyDataSetChanged();
            }
            loadPage(1);
            loginHintLayout.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        } else {
            loginHintLayout.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }
        // The balance is requested in both branches. The data.coins field is shown as text, and
        // optString yields an empty string when the field is missing.
        SignInUtils.getCoinsBalance(context, new HttpRequestHelper.ResultCallback() {
            @Override
            public void onSuccess(String response) {
                Log.d("CoinsDetailActivity", "getCoinsBalance: response=" + response);
                try {
                    JSONObject responseObj = new JSONObject(response);
                    JSONObject dataObj = responseObj.optJSONObject("data");
                    if (dataObj != null) {
                        String coins = dataObj.optString("coins");
                        if (pointsAmountView != null) {
                            pointsAmountView.setText(coins);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(String info) {
                Log.d("CoinsDetailActivity", "onFailed: info=" + info);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The rules dialog is dismissed so it is not left open after its activity is destroyed.
        if (rulesDialog != null) {
            rulesDialog.dismiss();
        }
    }

    /**
     * Keeps coin records in the order the pages arrive, and the position in that list serves as
     * the item id.
     */
    class CoinsAdapter extends BaseAdapter {
        List<CoinsDetailBean> items = new ArrayList<>();

        /**
         * The new page is appended after the existing rows, and the list is redrawn at once.
         */
        public void addItems(List<CoinsDetailBean> items) {
            this.items.addAll(items);
            notifyDataSetChanged();
        }

        /**
         * Does not call notifyDataSetChanged. The caller notifies the list itself.
         */
        public void clear() {
            this.items.clear();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // A recycled view is reused only when its tag is a ViewHolder. Anything else is
            // inflated again and tagged.
            if (convertView == null || convertView.getTag() == null || !(convertView.getTag() instanceof ViewHolder)) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_coin_detail, null);
                viewHolder.nameView = convertView.findViewById(R.id.coins_detail_name);
                viewHolder.timeView = convertView.findViewById(R.id.coins_detail_time);
                viewHolder.countsView = convertView.findViewById(R.id.coins_detail_counts);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            CoinsDetailBean bean = items.get(position);
            viewHolder.nameView.setText(bean.getName());
            viewHolder.timeView.setText(bean.getCdate());
            // A mark of "1" colours the amount with color_ff6a6a, and any other mark, including
            // null, uses color_35ab5f.
            if (TextUtils.equals(bean.getMark(), "1")) {
                viewHolder.countsView.setTextColor(getResources().getColor(R.color.color_ff6a6a));
            } else {
                viewHolder.countsView.setTextColor(getResources().getColor(R.color.color_35ab5f));
            }
            viewHolder.countsView.setText(bean.getCoins());
            return convertView;
        }
    }

    /**
     * Caches the three text views of one row so getView skips repeated lookups.
     */
    class ViewHolder {
        TextView nameView;
        TextView timeView;
        TextView countsView;
    }
}
