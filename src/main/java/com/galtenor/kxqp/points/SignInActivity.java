/*
 * Shows a daily sign-in screen with a row of seven day cells, the user's coin balance, and two
 * task lists (new-user and everyday) whose buttons claim coin rewards. Each onResume decides
 * whether to post refreshData. refreshData fills the user header, creates the two TaskAdapter
 * instances once, and, when the network is up, fetches the sign-in config, the task config and the
 * balance. If the sign-in config says today is not signed yet, the screen signs in automatically
 * and shows a dialog that onDestroy dismisses. The activity and its adapters share the clickTimes
 * debounce array and the needRefresh flag, and task clicks set that flag to steer the next
 * onResume.
 */
package com.galtenor.kxqp.points;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.galtenor.kxqp.avds.AvdRewardCallBack;
import com.galtenor.kxqp.avds.AvdsFactory;
import com.galtenor.kxqp.avds.Avds_TongjiData;
import com.galtenor.kxqp.avds.InitFactory;
import com.galtenor.kxqp.info.PhoneInfoUser;
import com.galtenor.kxqp.model.ResponseData;
import com.galtenor.kxqp.net.http.UrlBuilder;
import com.galtenor.kxqp.photo_selector.bitmap.CustomImageUtil;
import com.galtenor.kxqp.points.bean.SignConfig;
import com.galtenor.kxqp.points.bean.SignTask;
import com.galtenor.kxqp.res.R;
import com.galtenor.kxqp.sdk.StatisticsManager2;
import com.galtenor.kxqp.ui.BaseActivity;
import com.galtenor.kxqp.user.LoginActivity;
import com.galtenor.kxqp.user.UserInfoEditActivity;
import com.galtenor.kxqp.util.CommonData;
import com.galtenor.kxqp.util.DebugLog;
import com.galtenor.kxqp.util.HttpRequestHelper;
import com.galtenor.kxqp.util.RewardAdManager2;
import com.galtenor.kxqp.util.SpAesUtil;
import com.galtenor.kxqp.util.ToastUtil;
import com.galtenor.kxqp.widget.CustomListView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 每日签到的页面
 */
public class SignInActivity extends BaseActivity implements View.OnClickListener {
    private Context context;
    private ImageView avatarView;
    private TextView userNameView;
    private Dialog dialog;
    private SharedPreferences userPrefs;
    /**
     * Bound to the main looper, so runnables posted here (the automatic sign-in and refreshData)
     * run on the UI thread no matter which thread posts them.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Last sign-in config from the server. The automatic sign-in callback changes its day count in
     * place after a successful claim.
     */
    private SignConfig signConfig;
    private TaskAdapter newUserAdapter;
    private CustomListView newUserList;
    private CustomListView everydayTaskList;
    private TaskAdapter everydayAdapter;
    /**
     * The seven day cells in order; updateSignViews maps index i of this list to index i of the
     * server's config list.
     */
    List<TextView> dateViews = new ArrayList<>();
    private TextView signDateView;
    private TextView coinsCountView;
    /**
     * User id saved in onPause. It starts as "0", so the first onResume compares the current id
     * against "0".
     */
    private String pausedRid = "0";
    /**
     * Forces the next onResume to refresh even if the user id has not changed. It starts true so
     * the first resume loads data. Task clicks that open the profile editor set it to true, and
     * closing a reward ad sets it to false.
     */
    private boolean needRefresh = true;
    /**
     * Debounce state: index 1 holds the latest accepted-or-skipped click time and index 0 the one
     * before. Both the activity's onClick and every task button read and write this one array, so
     * a click in either place can block a click in the other within a second.
     */
    private long[] clickTimes = new long[2];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setTitleBarEnabled(false);
        setApplyTitleBg(false);
        setContentView(R.layout.activity_sign_in);
        // The same "USERINFO" preferences are read through SpAesUtil for the profile checks, the
        // phone number and the nickname.
        userPrefs = getSharedPreferences("USERINFO", Context.MODE_PRIVATE);
        // initViews only binds views and listeners. The data requests start later from onResume
        // through refreshData, after the adapters exist.
        initViews();
    }

    private void loadCoinsBalance() {
        // The coins value is read from the response's "data" object and shown with a trailing "
        // >". Parse errors are caught and only printed, so a bad response leaves the previous text
        // on screen.
        SignInUtils.getCoinsBalance(context, new HttpRequestHelper.ResultCallback() {
            @Override
            public void onSuccess(String result) {
                Log.d("SignInActivity", "getCoinsBalance: response=" + result);
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    JSONObject signConfigJson = jsonObject.optJSONObject("data");
                    if (signConfigJson != null) {
                        // optString returns an empty string for a missing key, so a response
                        // without "coins" shows just " >".
                        String coinsStr = signConfigJson.optString("coins");
                        if (coinsCountView != null) {
                            coinsCountView.setText(coinsStr.concat(" >"));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(String info) {
                Log.d("SignInActivity", "onFailed: info=" + info);
            }
        });
    }

    //获取任务的配置
    private void loadTaskConfig() {
        // Builds the request from the shared parameters and the task-config endpoint;
        // loadSignConfig uses the same parameters with a different endpoint.
        final Map signParams = SignInUtils.buildCommonParams(context);
        String requestUrl = UrlBuilder.buildUrl(CommonData.COINS_TASK_CONFIG_URL, signParams);
        Log.d("SignInActivity", "getTaskConfig: requestUrl=" + requestUrl);
        HttpRequestHelper.getInstance().fetch(requestUrl, new HttpRequestHelper.ResultCallback() {
            @Override
            public void onSuccess(String result) {
                Log.d("SignInActivity", "onSuccess: taskConfig response=" + result);
                try {
                    Gson gson = new Gson();
                    ResponseData<SignTask> responseData = gson.fromJson(result, new TypeToken<ResponseData<SignTask>>() {
                    }.getType());
                    Log.d("SignInActivity", "onSuccess: signTask=" + responseData);
                    // Only a response code of 1 updates the lists. Any other code leaves both
                    // adapters showing their previous tasks.
                    if (responseData.code == 1) {
                        SignTask signTask = responseData.data;
                        List<SignTask.TaskBean> newTaskList = signTask.getNewUser();
                        List<SignTask.TaskBean> dayTaskList = signTask.getDay();
                        // Each list is replaced separately, so a response that lacks one list
                        // keeps the old content for that list and still updates the other.
                        if (newUserAdapter != null && newTaskList != null) {
                            newUserAdapter.setTasks(newTaskList);
                        }
                        if (everydayAdapter != null && dayTaskList != null) {
                            everydayAdapter.setTasks(dayTaskList);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(String info) {
                Log.d("SignInActivity", "onFailed: info=" + info);
            }
        });
    }

    //获取签到的配置
    private void loadSignConfig() {
        // Fetches the sign-in config, redraws the day cells from it, and then, if today is still
        // unsigned, claims the sign-in reward.
        final Map signParams = SignInUtils.buildCommonParams(context);
        String requestUrl = UrlBuilder.buildUrl(CommonData.COINS_SIGN_CONFIG_URL, signParams);
        Log.d("SignInActivity", "onCreate: requestUrl=" + requestUrl);
        HttpRequestHelper.getInstance().fetch(requestUrl, new HttpRequestHelper.ResultCallback() {
            @Override
            public void onSuccess(String result) {
                Log.d("SignInActivity", "getSignConfig: response=" + result);
                try {
                    Gson gson = new Gson();
                    ResponseData<SignConfig> responseData = gson.fromJson(result, new TypeToken<ResponseData<SignConfig>>() {
                    }.getType());
                    if (responseData != null) {
                        // The field is replaced even when data is null, which then skips both the
                        // redraw and the automatic sign-in below.
                        signConfig = responseData.data;
                        updateSignViews(signConfig);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // This check runs outside the try, so it also runs after a parse failure, using
                // whatever config an earlier request stored.
                if (signConfig != null && signConfig.getToday() == 0) {
                    // Posting to the main-looper handler makes the claim, and the view updates in
                    // its callback, start from the UI thread.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            //签到
                            SignInUtils.addCoins(context, 4, signConfig.getId(), new HttpRequestHelper.ResultCallback() {
                                @Override
                                public void onSuccess(String result) {
                                    Log.d("SignInActivity", "onSuccess: doTask SIGN_IN_TASK" + signConfig);
                                    // The day count is bumped locally instead of refetching. For
                                    // example, day 2 becomes 3, so updateSignViews marks the first
                                    // three cells as signed.
                                    signConfig.setDay(signConfig.getDay() + 1);
                                    updateSignViews(signConfig);
                                    loadCoinsBalance();
                                    // Keeps the dialog in a field so onDestroy can dismiss it if
                                    // the activity closes while it is showing.
                                    dialog = SignInUtils.showSignInDialog(context, signConfig);
                                }

                                @Override
                                public void onFailure(String info) {
                                    Log.d("SignInActivity", "onFailed: SIGN_IN_TASK info=" + info);
                                }
                            });
                        }
                    });
                }
            }

            @Override
            public void onFailure(String info) {
                Log.d("SignInActivity", "getSignConfig: info=" + info);
            }
        });
    }

    //更新签到的界面显示
    private void updateSignViews(SignConfig signConfig) {
        // Redraws the day cells and the signed-days text. A null config changes nothing.
        if (signConfig != null) {
            Log.d("SignInActivity", "onSuccess: config=" + signConfig.toString());
            List<String> configList = signConfig.getConfig();
            // With no config list, the cells keep their old look, but the signed-days text below
            // is still updated.
            if (configList != null) {
                for (int i = 0; i < dateViews.size(); i++) {
                    TextView dateView = dateViews.get(i);
                    // Cells below the signed-day count get the signed icon and no text. Example:
                    // day = 3 with a seven-entry config gives cells 0–2 as signed and cells 3–6 as
                    // "+" plus config entries 3–6.
                    if (i < signConfig.getDay()) {
                        dateView.setBackgroundResource(R.drawable.icon_signed);
                        dateView.setText(null);
                    } else {
                        dateView.setBackgroundResource(R.drawable.bg_sign_in_coins_date);
                        // If the config list is shorter than seven entries, the trailing unsigned
                        // cells get the unsigned background but keep whatever text they had.
                        if (i < configList.size()) {
                            String coins = "+" + configList.get(i);
                            Log.d("SignInActivity", "onSuccess: text=" + coins);
                            dateView.setText(coins);
                        }
                    }
                }
            }
            if (signDateView != null) {
                // has_signed_date is a format string filled with the signed-day count.
                signDateView.setText(String.format(getString(R.string.has_signed_date), signConfig.getDay()));
            }
        }
    }

    private void initViews() {
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.rules).setOnClickListener(this);
        avatarView = findViewById(R.id.user_avatar_icon);
        userNameView = findViewById(R.id.user_name);
        avatarView.setOnClickListener(this);
        userNameView.setOnClickListener(this);

        signDateView = findViewById(R.id.text_sign_date);
        // The seven cells are added in id order date_1..date_7, and that order is the index used
        // by updateSignViews.
        TextView dateView1 = findViewById(R.id.date_1);
        TextView dateView2 = findViewById(R.id.date_2);
        TextView dateView3 = findViewById(R.id.date_3);
        TextView dateView4 = findViewById(R.id.date_4);
        TextView dateView5 = findViewById(R.id.date_5);
        TextView dateView6 = findViewById(R.id.date_6);
        TextView dateView7 = findViewById(R.id.date_7);
        dateViews.add(dateView1);
        dateViews.add(dateView2);
        dateViews.add(dateView3);
        dateViews.add(dateView4);
        dateViews.add(dateView5);
        dateViews.add(dateView6);
        dateViews.add(dateView7);

        //新用户和每天任务
        newUserList = findViewById(R.id.new_user_task_list);
        everydayTaskList = findViewById(R.id.everyday_task_list);

        //前往金币商城
        LinearLayout coinMallLayout = findViewById(R.id.coin_mall_layout);
        // Sends an exposure event for the coin-mall entry once per onCreate, whether or not it is
        // ever clicked.
        StatisticsManager2.getInstance().builder().setDescription("金币商城入口的展示").setEventId(119000).setActionId(14).build().send(context);
        coinMallLayout.setOnClickListener(this);
        coinsCountView = findViewById(R.id.coins_count);
        coinsCountView.setOnClickListener(this);

        RelativeLayout everydayTaskLayout = findViewById(R.id.everyday_task_layout);
        // A null factory means no reward-ad source, so the everyday task section, which holds the
        // watch-video task, is hidden.
        AvdsFactory adsFactory = InitFactory.initAdFactory(context, 31);
        Log.d("SignInActivity", "getRewardAd: adsFactory = " + adsFactory);
        if (adsFactory == null) {
            everydayTaskLayout.setVisibility(View.GONE);
        } else {
            everydayTaskLayout.setVisibility(View.VISIBLE);
        }
        ImageView goldIcon = findViewById(R.id.gold_mall_icon);
        Glide.with(context).asBitmap().load("https://static.example/app_img/55/1601373696473539.png")
                .placeholder(R.drawable.default_icon)
                .into(goldIcon);
    }

    /**
     * Caches the four child views of a task row so recycled rows skip repeated findViewById calls.
     */
    class TaskViewHolder {
        ImageView icon;
        TextView name;
        TextView reward;
        TextView button;
    }

    /**
     * Renders one task list. type 1 is the new-user list and type 2 the everyday list. The type
     * picks the reward text format and is passed to addCoins when a task is claimed.
     */
    class TaskAdapter extends BaseAdapter {
        /**
         * Starts empty so getCount returns 0 before the first server response.
         */
        List<SignTask.TaskBean> tasks = new ArrayList<>();
        public int type;

        public TaskAdapter(int type) {
            this.type = type;
        }

        /**
         * Replaces the list by reference and clears the newest click time, so the first button tap
         * after a reload is never treated as a fast second click.
         */
        public void setTasks(List<SignTask.TaskBean> tasks) {
            this.tasks = tasks;
            clickTimes[1] = 0;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return tasks.size();
        }

        @Override
        public Object getItem(int i) {
            return tasks.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int i, View convertView, ViewGroup viewGroup) {
            final TaskViewHolder holder;
            View view;
            // A convertView is reused only when its tag is a TaskViewHolder; any other view gets a
            // fresh inflate.
            if (convertView != null && convertView.getTag() != null && (convertView.getTag() instanceof TaskViewHolder)) {
                view = convertView;
                holder = (TaskViewHolder) convertView.getTag();
            } else {
                holder = new TaskViewHolder();
                // Inflated with a null parent, so the row's layout params come from the ListView
                // rather than from the item layout root.
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_sign_task_layout, null);
                holder.icon = view.findViewById(R.id.task_icon);
                holder.name = view.findViewById(R.id.task_name);
                holder.reward = view.findViewById(R.id.task_reward);
                holder.button = view.findViewById(R.id.get_task);
                view.setTag(holder);
            }
            final SignTask.TaskBean task = tasks.get(i);
            Log.d("SignInActivity", "getView: taskBean=" + task);
            holder.name.setText(task.getName());

            String rewardText = String.format(getString(R.string.new_user_task_reward), task.getCoins());
            // Everyday tasks show progress as well. For example, coins "10", use_times 1 and times
            // 3 fill the everyday format with 10, 1 and 3, while new-user rows show only the
            // coins.
            if (type == 2) {//每天任务
                rewardText = String.format(getString(R.string.everyday_task_reward),
                        task.getCoins(), task.getUse_times(), task.getTimes());
            }
            holder.reward.setText(rewardText);

            //判断任务是否已经完成
            final boolean taskComplete = task.getUse_times() >= task.getTimes();
            String url = null;
            // Task ids "1" to "4" each choose their icon and button label. The label is "get it
            // now" only when the reward can be claimed right away, and "go to complete" when a
            // step comes first.
            switch (task.getId()) {
                case "1": //见面礼
                    url = "https://static.example/app_img/54/1601373684956775.png";
                    holder.button.setText(taskComplete ? R.string.has_got_it : R.string.get_it_now);
                    break;
                case "2": //注册绑定
                    //判断手机号绑定的情况
                    boolean hasBind = hasPhoneNumber();
                    if (!taskComplete) {
                        holder.button.setText(hasBind ? R.string.get_it_now : R.string.go_to_complete);
                    } else {
                        holder.button.setText(R.string.has_got_it);
                    }
                    url = "https://static.example/app_img/56/1601373706365649.png";
                    break;
                case "3"://完善资料
                    // For the profile task, isProfileComplete is the condition that lets the user
                    // claim directly.
                    boolean profileComplete = isProfileComplete();
                    if (!taskComplete) {
                        holder.button.setText(profileComplete ? R.string.get_it_now : R.string.go_to_complete);
                    } else {
                        holder.button.setText(R.string.has_got_it);
                    }
                    url = "https://static.example/app_img/53/1601373673166506.png";
                    break;
                case "4"://观看视频
                    if (!taskComplete) {
                        // The watch-video task starts as "go to complete". The click handler
                        // changes it to "get it now" after an ad closes, and that label then means
                        // the reward is claimable.
                        holder.button.setText(R.string.go_to_complete);
                    } else {
                        holder.button.setText(R.string.has_got_it);
                    }
                    url = "https://static.example/app_img/58/1601373731464576.png";
                    break;
                default:
                    break;
            }
            Glide.with(context).asBitmap().load(url).placeholder(R.drawable.default_icon)
                    .into(holder.icon);
            // The selected state lets the button drawable show completed tasks differently.
            holder.button.setSelected(taskComplete);
            holder.button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d("SignInActivity", "onClick: taskComplete=" + taskComplete + ", " + task.getId());
                    if (taskComplete) {
                        return;
                    }
                    // The same debounce as onClick on the shared array. Example: taps at 5000 ms
                    // and 5600 ms differ by 600, so the second is skipped. A skipped tap still
                    // records its time, so rapid tapping keeps being skipped until a one-second
                    // gap.
                    clickTimes[0] = clickTimes[1];
                    clickTimes[1] = System.currentTimeMillis();
                    if (clickTimes[1] - clickTimes[0] < 1000) {
                        DebugLog.logInfo("SignInActivity", "onClick: fast click in 1000ms");
                        return;
                    }
                    // Login state is read once per click and used by the binding and profile
                    // branches.
                    boolean statusOn = SpAesUtil.getInstance().isUserStatus(context);
                    switch (task.getId()) {
                        case "1"://见面礼
                            StatisticsManager2.getInstance().builder().setDescription("见面礼'领取'按钮点击数").setEventId(119000).setActionId(5).build().send(context);
                            // The gift task has no precondition. On success the task list, the
                            // toast and the balance are refreshed so the button turns to "got it".
                            SignInUtils.addCoins(context, type, task.getId(), new HttpRequestHelper.ResultCallback() {
                                @Override
                                public void onSuccess(String result) {
                                    Log.d("SignInActivity", "onSuccess: doTask 1 =" + result);
                                    loadTaskConfig();
                                    ToastUtil.showToastNow(context, "+" + task.getCoins(), false);
                                    loadCoinsBalance();
                                    StatisticsManager2.getInstance().builder().setDescription("见面礼金币领取成功").setEventId(119000).setActionId(6).setIntValue(Integer.parseInt(task.getCoins())).build().send(context);
                                }

                                @Override
                                public void onFailure(String info) {
                                }
                            });
                            break;
                        case "2"://注册绑定
                            // The click event is counted only when the user still has a step to
                            // do, that is, when not logged in or no phone is bound.
                            if (!statusOn || !hasPhoneNumber()) {
                                StatisticsManager2.getInstance().builder().setDescription("注册绑定'去完成'按钮点击数").setEventId(119000).setActionId(7).build().send(context);
                            }
                            if (!statusOn) {//未登录
                                startActivity(new Intent(context, LoginActivity.class));
                                break;
                            }
                            // needRefresh makes the return from the editor reload the lists, so a
                            // newly bound phone turns the button into "get it now".
                            if (!hasPhoneNumber()) {
                                startActivity(new Intent(context, UserInfoEditActivity.class));
                                needRefresh = true;
                                break;
                            }
                            SignInUtils.addCoins(context, type, task.getId(), new HttpRequestHelper.ResultCallback() {
                                @Override
                                public void onSuccess(String result) {
                                    Log.d("SignInActivity", "onSuccess: doTask 1 =" + result);
                                    loadTaskConfig();
                                    ToastUtil.showToastNow(context, "+" + task.getCoins(), false);
                                    loadCoinsBalance();
                                    StatisticsManager2.getInstance().builder().setDescription("注册绑定金币领取成功").setEventId(119000).setActionId(8).setIntValue(Integer.parseInt(task.getCoins())).build().send(context);
                                }

                                @Override
                                public void onFailure(String info) {
                                }
                            });
                            break;
                        case "3"://完善资料
                            // Same flow as the binding task, but the precondition is the full
                            // profile check instead of a phone number.
                            if (!statusOn || !isProfileComplete()) {
                                StatisticsManager2.getInstance().builder().setDescription("完善资料'去完成'按钮点击数").setEventId(119000).setActionId(9).build().send(context);
                            }
                            if (!statusOn) {//未登录
                                startActivity(new Intent(context, LoginActivity.class));
                                break;
                            }
                            if (!isProfileComplete()) {
                                startActivity(new Intent(context, UserInfoEditActivity.class));
                                needRefresh = true;
                                break;
                            }
                            SignInUtils.addCoins(context, type, task.getId(), new HttpRequestHelper.ResultCallback() {
                                @Override
                                public void onSuccess(String result) {
                                    Log.d("SignInActivity", "onSuccess: doTask 1 =" + result);
                                    ToastUtil.showToastNow(context, "+" + task.getCoins(), false);
                                    loadCoinsBalance();
                                    loadTaskConfig();
                                    StatisticsManager2.getInstance().builder().setDescription("完善资料金币领取成功").setEventId(119000).setActionId(10).setIntValue(Integer.parseInt(task.getCoins())).build().send(context);
                                }

                                @Override
                                public void onFailure(String info) {
                                    Log.d("SignInActivity", "onFailed: 4 info=" + info);
                                }
                            });
                            break;
                        case "4"://观看视频
                            // The button's current label carries the state. Any label other than
                            // "get it now" plays a reward ad first, and "get it now" claims the
                            // coins.
                            if (!TextUtils.equals(holder.button.getText(), SignInActivity.this.context.getString(R.string.get_it_now))) {
                                StatisticsManager2.getInstance().builder().setDescription("激励视频'去完成'按钮的点击数").setEventId(119000).setActionId(11).build().send(context);
                                // Requests a reward ad through the shared manager with 8 as its
                                // argument; the activity context is cast to Activity for it.
                                RewardAdManager2.getInstance(context).checkToReward(((Activity) context), 8, new AvdRewardCallBack() {
                                    @Override
                                    public void onAdLoaded(ViewGroup viewGroup, Avds_TongjiData avds_tongjiData) {
                                        Log.d("SignInActivity", "onAdLoaded: ");
                                    }

                                    @Override
                                    public void onError(String s, int i) {

                                    }

                                    @Override
                                    public void onAdShow() {
                                        Log.d("SignInActivity", "onAdShow: ");
                                    }

                                    @Override
                                    public void onAdclick(Avds_TongjiData avds_tongjiData) {

                                    }

                                    @Override
                                    public void onAdClose() {
                                        Log.d("SignInActivity", "onAdClose: " + task.getId());
                                        // Clearing needRefresh stops the next onResume from
                                        // reloading the list, which would redraw this button back
                                        // to "go to complete" before the user could claim.
                                        needRefresh = false;
                                        // Changes only this row's label. If the list redraws
                                        // before the claim, getView resets the label from the task
                                        // data.
                                        holder.button.setText(R.string.get_it_now);
                                        StatisticsManager2.getInstance().builder().setDescription("激励视频成功观看视频次数").setEventId(119000).setActionId(12).build().send(context);
                                    }

                                    @Override
                                    public void onComplete() {
                                        Log.d("SignInActivity", "onComplete: ");
                                    }
                                });
                            } else {//领取激励视频中的金币
                                // Claims the video reward and then reloads the tasks, so the row
                                // shows the new use count or turns to "got it".
                                SignInUtils.addCoins(context, type, task.getId(), new HttpRequestHelper.ResultCallback() {
                                    @Override
                                    public void onSuccess(String result) {
                                        Log.d("SignInActivity", "onSuccess: doTask 1 =" + result);
                                        ToastUtil.showToastNow(context, "+" + task.getCoins(), false);
                                        loadCoinsBalance();
                                        loadTaskConfig();
                                        StatisticsManager2.getInstance().builder().setDescription("激励视频金币领取成功数").setEventId(119000).setActionId(13).setIntValue(Integer.parseInt(task.getCoins())).build().send(context);
                                    }

                                    @Override
                                    public void onFailure(String info) {
                                        Log.d("SignInActivity", "onFailed: info=" + info);
                                    }
                                });
                            }
                            break;
                    }
                }
            });
            return view;
        }

        //判断基本资料是否完善
        private boolean isProfileComplete() {
            // The profile is complete only when birthday, province, city and job are all non-empty
            // and sex is 1 or 2; any other sex value, including an unset default, fails the check.
            String bd = SpAesUtil.getInstance().getString2(userPrefs, CommonData.USER_BIRTHDAY);
            int sex = SpAesUtil.getInstance().getInt2(userPrefs, CommonData.USER_SEX);
            String province = SpAesUtil.getInstance().getString2(userPrefs, CommonData.USER_PROVINCE);
            String city = SpAesUtil.getInstance().getString2(userPrefs, CommonData.USER_CITY);
            String job = SpAesUtil.getInstance().getString2(userPrefs, CommonData.USER_JOB);
            return !TextUtils.isEmpty(bd) && (sex == 1 || sex == 2)
                    && !TextUtils.isEmpty(province) && !TextUtils.isEmpty(city) && !TextUtils.isEmpty(job);
        }

        private boolean hasPhoneNumber() {
            // Binding counts as done when a non-empty phone number is stored locally; the server
            // is not asked.
            return !TextUtils.isEmpty(SpAesUtil.getInstance().getString2(userPrefs, CommonData.USER_PHONENUMBER));
        }
    }

    /**
     * 刷新界面
     */
    private void refreshData() {
        // Logged-out users see the no-login text and the login icon. Logged-in users get their
        // saved avatar and a display name.
        if (!SpAesUtil.getInstance().isUserStatus(context)) {//未登录状态
            userNameView.setText(context.getString(R.string.no_login));
            avatarView.setImageResource(R.drawable.icon_login);
        } else {
            // The avatar is read from a file named "usericon" plus the user id in the user icon
            // folder, sampled to at most 400×400, and then rounded. A missing or unreadable file
            // falls back to the login icon.
            Bitmap bitmap = CustomImageUtil.decodeSampledBitmap(CustomImageUtil.getUserIconPath(context) + "usericon" + SpAesUtil.getInstance().getUserId(context), 400, 400);
            if (bitmap != null) {
                Bitmap bt = CustomImageUtil.createRoundedBitmap(bitmap, 400, 400, 0, 0);
                avatarView.setImageBitmap(bt);
            } else {
                avatarView.setImageResource(R.drawable.icon_login);
            }
            String nick_name = SpAesUtil.getInstance().getString2(userPrefs, CommonData.USER_NICKNAME);
            // Name priority is nickname, then masked phone, then the generic logged-in text.
            if (TextUtils.isEmpty(nick_name)) {
                String phone = SpAesUtil.getInstance().getString2(userPrefs, CommonData.USER_PHONENUMBER);
                if (TextUtils.isEmpty(phone)) {
                    userNameView.setText(R.string.has_login);
                } else {
                    // Keeps the first three digits and everything from index 7 on. For example,
                    // 13812345678 becomes 138****5678.
                    String phoneStr = phone.substring(0, 3) + "****" + phone.substring(7);
                    userNameView.setText(phoneStr);
                }
            } else userNameView.setText(nick_name);
        }
        // Adapters are created once and kept. Later refreshes reuse them, and the three requests
        // below replace their data through setTasks.
        if (newUserList != null && null == newUserAdapter) {
            newUserAdapter = new TaskAdapter(1);
            newUserList.setAdapter(newUserAdapter);
        }
        if (everydayTaskList != null && null == everydayAdapter) {
            everydayAdapter = new TaskAdapter(2);
            everydayTaskList.setAdapter(everydayAdapter);
        }

        // With no network, only a toast is shown and none of the three requests is made, so the
        // screen keeps its previous data.
        if (!PhoneInfoUser.isNetworkAvailable(this)) {
            ToastUtil.showToastNow(context, context.getString(R.string.umcsdk_network_error), false);
        } else {
            loadSignConfig();
            loadTaskConfig();
            loadCoinsBalance();
        }
    }

    @Override
    public void onClick(View view) {
        // Shares clickTimes with the task buttons. A header click within one second of a task tap,
        // or of another header click, is ignored.
        clickTimes[0] = clickTimes[1];
        clickTimes[1] = System.currentTimeMillis();
        if (clickTimes[1] - clickTimes[0] < 1000) {
            DebugLog.logInfo("SignInActivity", "onClick: fast click in 1000ms");
            return;
        }
        int id = view.getId();
        boolean statusOn = SpAesUtil.getInstance().isUserStatus(context);
        if (id == R.id.back) {//关闭
            finish();
        } else if (id == R.id.rules) {//规则
            startActivity(new Intent(context, SignInRulesActivity.class));
        } else if (id == R.id.coin_mall_layout) {
            StatisticsManager2.getInstance().builder().setDescription("金币商城入口的点击").setEventId(119000).setActionId(15).build().send(context);
            startActivity(new Intent(context, CoinsMallActivity.class));
        } else if (id == R.id.user_avatar_icon || id == R.id.user_name) {
            if (statusOn) {
                startActivity(new Intent(context, CoinsDetailActivity.class));
            } else {
                startActivity(new Intent(context, LoginActivity.class));
                SignInActivity.this.overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
            }
        } else if (id == R.id.coins_count) {//点击金币数
            // The balance opens coin details without a login check, unlike the avatar and name.
            startActivity(new Intent(context, CoinsDetailActivity.class));
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The status-bar drawable is set on each resume, so it is applied again whenever the
        // screen returns to the front.
        setStatusBarDrawable(context, getResources().getDrawable(R.drawable.bg_sign_in_status_bar));
        String rid = SpAesUtil.getInstance().getUserId(context);
        DebugLog.logInfo("SignInActivity", "onResume: rid=" + rid + ", currentRid=" + pausedRid + ", " + needRefresh);
        // Refreshes when the user id changed since onPause (login, logout or account switch) or
        // when needRefresh was set. The flag is cleared first, so one trigger causes only one
        // refresh.
        if (!TextUtils.equals(rid, pausedRid) || needRefresh) {
            needRefresh = false;
            // The refresh is posted rather than called directly, so it runs after the current
            // resume work ends.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    refreshData();
                }
            });
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving the id here lets onResume tell whether another screen changed the logged-in user.
        pausedRid = SpAesUtil.getInstance().getUserId(context);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses the sign-in dialog if one was shown, so it does not outlive the activity.
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
