package com.galtenor.kxqp.yingyongbao.ui.imp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.aspsine.swipetoloadlayout.SwipeToLoadLayout;
import com.aspsine.swipetoloadlayout.OnRefreshListener;
import com.galtenor.app.BaseBean;
import com.galtenor.app.ReportReceiver;
import com.galtenor.kxqp.info.PhoneInfoUser;
import com.galtenor.kxqp.platforms.GaltenorAppInfo;
import com.galtenor.kxqp.sdk.StatisticsManager2;
import com.galtenor.kxqp.swipe.GlobalConfigManager;
import com.galtenor.kxqp.ui.InitialData;
import com.galtenor.kxqp.ui.LazyLoadFragment;
import com.galtenor.kxqp.util.DefaultUtils;
import com.galtenor.kxqp.util.FlavorUtil;
import com.galtenor.kxqp.util.ImageLoaderUtil;
import com.galtenor.kxqp.util.VmCapFlagBase;
import com.galtenor.kxqp.yingyongbao.BaseRequest;
import com.galtenor.kxqp.yingyongbao.BaseResponse;
import com.galtenor.kxqp.yingyongbao.ClickReport;
import com.galtenor.kxqp.yingyongbao.bean.RankingItem;
import com.galtenor.kxqp.yingyongbao.ui.util.FeedbackIdChecker;
import com.galtenor.kxqp.yingyongbao.ui.view.DownProgress;
import com.mcxtzhang.swipemenulib.SwipeMenuLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 排行榜列表, 一个下拉下载列表
 */

public class RankingListFragment extends LazyLoadFragment implements View.OnClickListener
        , OnRefreshListener {


    // 已展示条目待上报的数据
    public JSONArray clickedData = new JSONArray();
    public ArrayList<String> seenNames = new ArrayList<>();
    private SwipeToLoadLayout swipeLayout;
    public boolean debugEnabled = false;
    private ListView listView;
    private RankingAdapter adapter;
    private ArrayList<RankingItem> apps = new ArrayList<>();
    private JSONArray rankingData;
    private int rankType = 1;
    private String receiverTag;
    private boolean needRefresh = true;
    public List<RankingItem> reported = new ArrayList<>();

    int pendingCount = 0;
    public ArrayList<RankingItem> pending = new ArrayList<>();
    private BroadcastReceiver progressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null) {
                String action = intent.getAction();
                String filename = intent.getStringExtra("filename");
                String pkg = intent.getStringExtra("pkg");
                String urlpath = intent.getStringExtra("urlpath");
                String gameid = intent.getStringExtra("gameid");
                int progress = intent.getIntExtra("progress", 0);
                if (adapter == null
                        || apps == null) {
                    return;
                }

                for (RankingItem item : apps) {
                    if (!TextUtils.equals(item.getDownloadUrl(), urlpath)
                            && (FeedbackIdChecker.isInvalid(pkg)
                            || !TextUtils.equals(item.getPackageName(), pkg))) {
                        continue;
                    }
                    item.setDownloadProgress(progress);
                    if (TextUtils.equals(action, hostContext.getPackageName() + ".download.progress")) {
                        item.setDownloadStatus(progress >= 100 ? 1 : 2);
                        adapter.notifyDataSetChanged();
                        if (debugEnabled) {
                            Log.v("RankingListFragment", "ProgressReceiver url:" + urlpath);
                        }
                        break;
                    } else if (TextUtils.equals(action, hostContext.getPackageName() + ".download.finished")
                            || TextUtils.equals(action, hostContext.getPackageName() + ".action.installed")) {
                        item.setDownloadProgress(100);
                        if (RankingItem.isVersionInstalled(context, item.getPackageName(), item.getVersion())) {
                            item.setDownloadStatus(5);
                        } else {
                            item.setDownloadStatus(1);
                        }
                        adapter.notifyDataSetChanged();
                        break;
                    } else {
                        break;
                    }
                }
            }
        }
    };
    private BaseResponse loader;
    private BaseRequest groupConfig;
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0x00) {
                if (swipeLayout.isRefreshing()) {
                    swipeLayout.setRefreshing(false);
                }

                if (adapter != null) {
                    needRefresh = true;
                    adapter.notifyDataSetChanged();
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    protected boolean isReadyToLoad() {
        boolean readyToLoad = super.isReadyToLoad();
        if (readyToLoad) {
            dispatchVisible();
        }
        return readyToLoad;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (view != null) {
            swipeLayout = (SwipeToLoadLayout) VmCapFlagBase.findViewByName("swipeToLoad", view);
            swipeLayout.setOnRefreshListener(this);
            listView = (ListView) VmCapFlagBase.findViewByName("swipe_target", view);

            Bundle arguments = getArguments();
            String data = arguments.getString("data");
            int key = arguments.getInt("key");
            rankType = key != 1 ? 2 : 1;

            try {
                rankingData = new JSONArray(data == null ? "[]" : data);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            groupConfig = RankingGroupFragment.Factory.createRequest(key);
            loader = RankingGroupFragment.Factory.createResponse(key);
            loadRankingData();
            adapter = new RankingAdapter();
            listView.setAdapter(adapter);

            // 滚动停止后的发起逻辑
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView absListView, int i) {
                    if (i == SCROLL_STATE_IDLE) {
                        isReadyToLoad();


                    }
                }

                @Override
                public void onScroll(AbsListView absListView, int i, int i1, int i2) {

                }
            });

            // 布局相关的发起逻辑
            listView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    if (needRefresh) {
                        isReadyToLoad();
                    }
                }
            });
            receiverTag = "ddd";
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(hostContext.getPackageName() + ".download.progress");
            intentFilter.addAction(hostContext.getPackageName() + ".download.finished");
            intentFilter.addAction(hostContext.getPackageName() + ".action.installed");
            hostContext.registerReceiver(progressReceiver, intentFilter);
        }
    }

    private void dispatchVisible() {
        if (clickedData.length() == 0) {
            return;
        }
        final JSONArray array = clickedData;
        new Thread() {
            @Override
            public void run() {
                BaseResponse.requestWithRetry(hostContext, loader, groupConfig, groupConfig.createExposeReport(), array, new BaseResponse.RetryCallback() {
                    @Override
                    public void onSuccess() {
                        if (needRefresh) {
                            needRefresh = false;
                        }
                        int length = array.length();
                        for (int i = 0; i < length; i++) {
                            StatisticsManager2.getInstance().newEvent().setCode(129).setRankType(rankType).setCount(1).setSuccess().send(hostContext);
                        }
                    }

                    @Override
                    public void onFailure() {
                        int length = array.length();
                        for (int i = 0; i < length; i++) {
                            StatisticsManager2.getInstance().newEvent().setCode(129).setRankType(rankType).setCount(1).setFailure().send(hostContext);
                        }
                    }
                });
            }
        }.start();
        clickedData = new JSONArray();
    }

    /**
     * 点击上报
     */
    private void reportClick(final RankingItem item) {
        if (item.data == null) {
            Log.e("RankingListFragment", "reportClick: null data");
            return;
        }

        final JSONArray array = new JSONArray();
        try {
            item.data.put(ClickReport.KEY_CLICK_TYPE, 900);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        array.put(item.data);
        Log.d("RankingListFragment", "reportClick: " + array.length() + "\t" + array);

        new Thread() {
            @Override
            public void run() {
                BaseResponse.requestWithRetry(hostContext, loader, groupConfig, groupConfig.createClickReport(), array, new BaseResponse.RetryCallback() {
                    @Override
                    public void onSuccess() {
                        StatisticsManager2.getInstance().newEvent().setCode(129).setRankType(rankType).setSuccess().setCount(2).send(hostContext);
                    }

                    @Override
                    public void onFailure() {
                        StatisticsManager2.getInstance().newEvent().setCode(129).setRankType(rankType).setFailure().setCount(2).send(hostContext);
                    }
                });
            }
        }.start();
    }

    private void recordReport(RankingItem item) {
        if (item.data == null) {
            Log.e("RankingListFragment", "reportClick: null data");
            return;
        }
        item.requestCmd = groupConfig.getValue();
        item.requestVer = groupConfig.getKey();
        item.reportInterfaceName = groupConfig.getCacheKey();
        item.source = rankType;
        if (!reported.contains(item)) {
            reported.add(item);
            ReportReceiver.getInstance().saveRecord(hostContext, item);
        }
    }

    private void loadRankingData() {
        new Thread() {
            @Override
            public void run() {

                loader.parse(hostContext, groupConfig);
                setData(loader.getItems());
            }
        }.start();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        handler.removeCallbacksAndMessages(null);
        if (receiverTag != null) {
            hostContext.unregisterReceiver(progressReceiver);
        }
        Log.d("RankingListFragment", "onDestroyView: " + reported.size());
        reported.clear();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return DefaultUtils.getLayout(hostContext, "ranking_list_fragment");
    }

    @Override
    public void onClick(View v) {


    }

    public void setData(JSONArray array) {
        rankingData = array;
        onDataChanged();
    }

    public void onDataChanged() {
        if (rankingData == null) {
            handler.sendEmptyMessage(0x00);
            return;
        }
        new Thread() {
            @Override
            public void run() {
                super.run();
                if (debugEnabled) {
                    Log.d("RankingListFragment", "run: " + rankingData);
                }
                ArrayList<RankingItem> parsed = RankingItem.parseList(hostContext, rankingData, false);
                pending.addAll(parsed);
                takePage();
            }
        }.start();


    }

    private void takePage() {
        final ArrayList<RankingItem> tempApps = new ArrayList<RankingItem>(20);
        for (int i = 0; i < (pending.size() > 20 ? 20 : pending.size()); i++) {
            tempApps.add(pending.get(i));
        }
        try {
            pending.removeAll(tempApps);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!tempApps.isEmpty()) {
            apps = tempApps;
        }
        handler.sendEmptyMessage(0x00);
    }

    @Override
    public void onPause() {
        super.onPause();


    }

    @Override
    public void onRefresh() {
        if (pending.size() >= 20) {
            takePage();
            handler.sendEmptyMessage(0x00);
        } else {
            if (groupConfig.hasNextPage()) {
                Log.d("RankingListFragment", "setData: " + pendingCount);
                loadRankingData();
            } else {
                handler.sendEmptyMessage(0x00);
            }
        }
    }

    public class RankingAdapter extends BaseAdapter {
        int iconId = DefaultUtils.getDrawableId(hostContext, "ic");
        int defaultIconId = DefaultUtils.getMipmapId(hostContext, "default_icon");

        @Override
        public int getCount() {
            return apps != null ? apps.size() : 0;
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }

        @Override
        public Object getItem(int i) {
            return apps.get(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            if (convertView == null) {
                holder = new ViewHolder();
                holder.swipeLayout = (SwipeMenuLayout) DefaultUtils.getLayout(hostContext, "ranking_list_item");
                holder.swipeLayout.setTag(holder);
                holder.longPressView = VmCapFlagBase.findViewByName("contentView", holder.swipeLayout);
                holder.rankView = (TextView) VmCapFlagBase.findViewByName("ranking", holder.swipeLayout);
                holder.iconView = (ImageView) VmCapFlagBase.findViewByName("iv_icon", holder.swipeLayout);
                holder.switchButton = (Button) VmCapFlagBase.findViewByName("bt_switch", holder.swipeLayout);
                holder.shareView = VmCapFlagBase.findViewByName("btn_share", holder.swipeLayout);
                holder.deleteButton = (Button) VmCapFlagBase.findViewByName("btnDel", holder.swipeLayout);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            final SwipeMenuLayout swipeLayout = holder.swipeLayout;

            final RankingItem item = apps.get(position);

            if (!seenNames.contains(item.getPackageName())) {
                seenNames.add(item.getPackageName());
                clickedData.put(item.data);
            }

            if (item.getTagline().toLowerCase().startsWith("http")) {
                ImageLoaderUtil.displayImage(hostContext, item.getTagline(), holder.iconView, null, 0, 0, 0);
            }
            holder.content1Holder = new Content1Holder(holder.swipeLayout);
            holder.content2Holder = new ItemContentHolder(holder.swipeLayout);

            if (position < 3) {
                VmCapFlagBase.setTextColor(holder.rankView, 0xffff2946, "");
            } else {
                VmCapFlagBase.setTextColor(holder.rankView, 0xff223547, "");
            }
            VmCapFlagBase.setText(holder.rankView, "" + (position + 1), "");

            // 2: 下载中, 4: 已暂停, 显示下载进度
            final int status = item.getDownloadStatus();
            if (status == 2 || status == 4) {
                holder.content2Holder.contentView.setVisibility(View.VISIBLE);
                holder.content1Holder.contentView.setVisibility(View.GONE);
                holder.content2Holder.bind(item);
            } else {
                holder.content1Holder.contentView.setVisibility(View.VISIBLE);
                holder.content2Holder.contentView.setVisibility(View.GONE);
                holder.content1Holder.bind(item);
            }
            swipeLayout.setSwipeEnable(false);
            VmCapFlagBase.setText(holder.switchButton, RankingItem.getStatusText(hostContext, item.appInfo), "");

            final ViewHolder finalHolder1 = holder;
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (item.getDownloadStatus() != 0) {
                        sendTouristOperation(2, item.appInfo);
                    } else {
                        Toast.makeText(hostContext, "当前应用未安装！", Toast.LENGTH_SHORT).show();
                    }
                    finalHolder1.swipeLayout.smoothClose();

                }
            });

            final ViewHolder finalHolder = holder;
            holder.switchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    switch (item.getDownloadStatus()) {

                        case 1:
                        case 5:
                        case 8:


                            File file = new File(getDownloadDir(item.getPackageName()) + "apk/", BaseBean.getDownloadFilename(item));
                            if (RankingItem.isVersionInstalled(hostContext, item.getPackageName(), item.getVersion())) {
                                RankingItem.launchApp(hostContext, item.getPackageName());

                                if (file.exists() && file.isFile()) {
                                    if (file.delete()) {
                                        Toast.makeText(hostContext, item.getAppName() + "的下载文件已删除！！", Toast.LENGTH_SHORT).show();
                                    }
                                }

                            } else {
                                if (file.exists() && file.isFile()) {
                                    RankingItem.installApk(hostContext, file);
                                } else {
                                    startDownload(item);
                                }
                            }
                            break;
                        case 0:
                            if (!PhoneInfoUser.isNetworkAvailable(hostContext)) {
                                Toast.makeText(hostContext, "" + DefaultUtils.getString(hostContext, "network_unavailable"), Toast.LENGTH_SHORT).show();
                                return;
                            }
                            recordReport(item);

                            if (!new File(item.getIconPath()).exists()) {
                                new Thread() {
                                    @Override
                                    public void run() {
                                        super.run();

                                        startDownload(item);
                                        String path = RankingItem.cacheIcon(hostContext, item.getTagline(), item.getPackageName(), item.getAppName());
                                        item.setIconPath(path == null ? "" : path);
                                    }
                                }.start();
                            } else {
                                startDownload(item);
                            }

                            item.setDownloadStatus(2);
                            notifyDataSetChanged();
                            GaltenorAppInfo appInfo = InitialData.getInstance(hostContext).findAppInfo(-1, 0, item.getPackageName());
                            if (appInfo != null) {
                                item.setDownloadProgress(appInfo.getDownloadProgress());
                            }

                            VmCapFlagBase.setText(finalHolder.switchButton, RankingItem.getStatusText(hostContext, item.appInfo), "");
                            break;
                        case 4:
                            // 已暂停 继续下载
                            sendTouristOperation(3, item.appInfo);
                            break;
                        default:
                            break;
                    }
                }
            });

            holder.longPressView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return true;
                }
            });

            return swipeLayout;
        }


        public class ViewHolder {
            public Content1Holder content1Holder;
            public ItemContentHolder content2Holder;
            public SwipeMenuLayout swipeLayout;
            public View longPressView;
            public TextView rankView;
            public ImageView iconView;
            public Button switchButton;
            public View shareView;
            public Button deleteButton;
        }

        public class Content1Holder {
            final View contentView;
            final TextView nameView;
            final TextView descView;
            final ImageView[] stars;
            final TextView sizeView;
            final TextView ratingView;


            public Content1Holder(View parent) {
                this.stars = new ImageView[5];
                this.contentView = VmCapFlagBase.findViewByName("ranking_item_content1", parent);
                this.nameView = (TextView) VmCapFlagBase.findViewByName("tv_name", contentView);
                this.descView = (TextView) VmCapFlagBase.findViewByName("tv_desc", contentView);
                this.ratingView = (TextView) VmCapFlagBase.findViewByName("tv_stars", contentView);
                this.sizeView = (TextView) VmCapFlagBase.findViewByName("tv_size", contentView);
                for (int i = 0; i < 5; i++) {
                    stars[i] = (ImageView) VmCapFlagBase.findViewByName("iv_star" + i, contentView);
                }
            }

            public String formatCount(String count) {
                long downloadCount = 0;
                try {
                    downloadCount = Long.parseLong(count);
                } catch (NumberFormatException ignored) {
                }

                if (downloadCount / 100000000 >= 1) {
                    double x = (double) downloadCount / (double) (100000000);
                    return String.format("%1$.2f亿", x);
                } else if (downloadCount / 10000 >= 1) {
                    double x = (double) downloadCount / (double) (10000);
                    return String.format("%1$.2f万", x);
                }
                return count;
            }

            public void bind(RankingItem item) {
                VmCapFlagBase.setText(nameView, item.getAppName(), "");
                VmCapFlagBase.setText(descView, item.getDesc(), "");

                if (item.getStar() > 0) {
                    VmCapFlagBase.setText(ratingView, String.format("%.1f", item.getStar()), "");
                } else {
                    VmCapFlagBase.setText(ratingView, String.format(DefaultUtils.getString(hostContext, "show_download_count"), formatCount(item.getTotalDownloads())), "");
                }

                VmCapFlagBase.setText(sizeView, Formatter.formatFileSize(hostContext, item.getAppSize()), "");

                double star = item.getStar();
                for (int i = 0; i < 5; i++, star -= 1) {
                    if (star >= 0.5) {
                        stars[i].setVisibility(View.VISIBLE);
                        VmCapFlagBase.setImageResource(stars[i], FlavorUtil.getDrawableId(hostContext, "star1"), "");
                    } else if (star > 0) {
                        stars[i].setVisibility(View.VISIBLE);
                        VmCapFlagBase.setImageResource(stars[i], FlavorUtil.getDrawableId(hostContext, "star2"), "");
                    } else {
                        if (stars[i] != null) {
                            stars[i].setVisibility(item.getStar() > 0 ? View.INVISIBLE : View.GONE);
                        }
                    }
                }
            }
        }

        public class ItemContentHolder {
            final TextView nameView;
            private TextView sizeView;
            private TextView stateView;
            final DownProgress progressView;
            final View contentView;

            public ItemContentHolder(View parentView) {
                this.contentView = VmCapFlagBase.findViewByName("ranking_item_content2", parentView);
                this.nameView = (TextView) VmCapFlagBase.findViewByName("tv_name", contentView);
                this.sizeView = (TextView) VmCapFlagBase.findViewByName("tv_size", contentView);
                this.stateView = (TextView) VmCapFlagBase.findViewByName("tv_state", contentView);
                this.progressView = (DownProgress) VmCapFlagBase.findViewByName("downPrg", contentView);
            }

            public void bind(RankingItem item) {
                VmCapFlagBase.setText(nameView, item.getAppName(), "");
                updateProgress(item);
            }

            public String getStateText(RankingItem item) {
                int status = item.getDownloadStatus();
                String content = "";
                switch (status) {
                    case 2:
                        content = DefaultUtils.getString(hostContext, "state_downing1");
                        break;
                    case 4:
                        content = DefaultUtils.getString(hostContext, "state_pause1");
                        break;
                    default:
                        break;
                }
                return content;
            }

            public void updateProgress(RankingItem item) {
                VmCapFlagBase.setText(sizeView,
                        Formatter.formatFileSize(hostContext, item.getAppSize() / 100 * item.getDownloadProgress())
                                + "/" + Formatter.formatFileSize(hostContext, item.getAppSize())
                        , "");
                VmCapFlagBase.setText(stateView, getStateText(item), "");
                progressView.setProgress(100, item.getDownloadProgress());
            }
        }
    }


    private void startDownload(RankingItem item) {
        reportClick(item);
        Intent intent = new Intent(hostContext.getPackageName() + ".action.download");
        String filename = BaseBean.getDownloadFilename(item);
        intent.putExtra("filename", filename);
        intent.putExtra("gameid", item.getPackageName());
        intent.putExtra("isShowUpatePrompt", false);

        String downloadDir = getDownloadDir(hostContext.getPackageName());
        intent.setPackage(hostContext.getPackageName());
        String apkDir = downloadDir + "apk";
        intent.putExtra("filepath", apkDir);
        intent.putExtra("urlpath", item.getDownloadUrl());
        intent.putExtra("type", "apk");
        hostContext.startService(intent);

        File file = new File(apkDir, filename);
        boolean exist = file.isFile();
        Log.d("RankingListFragment", "" + file.getPath() + " is exist:" + exist);
    }

    public static String getDownloadDir(String pkg) {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            return GlobalConfigManager.getInstance().getApplicationInfo().dataDir + "/";
        } else {
            return GlobalConfigManager.getInstance().getApplicationInfo().dataDir + "/";
        }

    }

    private void sendTouristOperation(int act, GaltenorAppInfo item) {
        Intent intent = new Intent(hostContext.getPackageName() + ".operate_tourist_game");
        intent.putExtra("act", act);
        intent.putExtra("pkg", item.getAppPackageName());
        intent.putExtra("path", item.getPath());
        hostContext.sendBroadcast(intent);
        Log.d("RankingListFragment", "operateTouristGame: " + act + "\t" + item.getAppPackageName());
    }

}
