/*
 * Shows the result of a junk scan as a two-level checklist and deletes the files of the groups the
 * user ticks. onCreate builds the views and starts a CleanScanController scan. When the scan
 * finishes, buildCleanList turns the CleanManager cache into parent items with child groups, which
 * are shown no sooner than three seconds after the scan started. CleanAdapter holds a flat list of
 * parents followed by their groups plus a checked map, and setItemChecked keeps each parent's size
 * equal to its checked groups, which updateCleanSize sums for the button. startClean deletes files
 * on an IO thread, reports progress through the handler, then opens DeepCleanGuideActivity with
 * the cleaned size and finishes; an empty scan opens that guide at once.
 */
package com.galtenor.kxqp.cleanmaster.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galtenor.kxqp.res.R;
import com.galtenor.kxqp.cleanmaster.CleanScanController;
import com.galtenor.kxqp.cleanmaster.JunkSummarizer;
import com.galtenor.kxqp.cleanmaster.ScanListener;
import com.galtenor.kxqp.cleanmaster.BaseAppUselessModel;
import com.galtenor.kxqp.cleanmaster.manager.CleanManager;
import com.galtenor.kxqp.cleanmaster.model.CleanGroup;
import com.galtenor.kxqp.cleanmaster.model.CleanItem;
import com.galtenor.kxqp.cleanmaster.view.SearchView;
import com.galtenor.kxqp.sdk.StatisticsManager2;
import com.galtenor.kxqp.ui.BaseActivity;
import com.galtenor.kxqp.util.FlavorUtil;
import com.galtenor.kxqp.util.ThreadPoolManager;
import com.galtenor.kxqp.util.VmCapFlagBase;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class NormalCleanActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "NormalCleanActivity";

    private Context context;
    private TextView cleanableMemoryText;
    private ListView listView;
    private Button cleanButton;
    private TextView stateText;
    /**
     * Supplies size formatting, the scan cache, the statistics source and the double-click guard;
     * the scan itself runs in the CleanScanController held by the field below.
     */
    private CleanManager cleanHelper;
    private CleanScanController cleanManager;

    private long startTime;
    /**
     * Set while a deletion pass runs so a second click on the clean button cannot start another
     * pass over the same lists.
     */
    private boolean isCleaning;
    /**
     * The checked total last computed by updateCleanSize, passed to the guide screen as the
     * cleaned amount.
     */
    private long cleanedMemory;
    private CleanAdapter adapter;
    /**
     * These ids are compile-time constants, so onClick can use them as switch labels against the
     * Integer tags set by bindClickTag.
     */
    private final int backButtonId = 1;
    private final int cleanButtonId = 2;
    /**
     * Created on the main thread during activity construction, so its messages and posted
     * runnables run there and may touch views; startClean's worker thread only sends messages or
     * posts to it.
     */
    private Handler handler = new Handler() {

        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Progress during deletion: obj holds the remaining checked size of the parent
                // being cleaned, as a Long.
                case 1:
                    long remain = (Long) msg.obj;
                    if (remain < 0) {
                        remain = 0;
                    }
                    cleanableMemoryText.setText(cleanHelper.formatSize(remain));
                    break;
                // Sent after a deletion pass has replaced the adapter items, so the list and the
                // button total are refreshed from the remaining rows.
                case 2:
                    stateText.setText(R.string.wechat_clean_cleanable_memory);
                    adapter.notifyDataSetChanged();
                    updateCleanSize();
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Makes the list-shown statistics report fire once per activity instance.
     */
    public boolean isFirstShow = true;
    private RelativeLayout searchLayout;
    private SearchView searchView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_normal_clean);
        cleanHelper = CleanManager.getInstance();
        initViews();
        // The scan starts only after initViews, because its completion callback writes to the
        // state text, list and search views found there.
        startScan();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    private void initViews() {
        TextView tvTitle = findViewById(R.id.tv_title);
        tvTitle.setText(R.string.wechat_clean_title);
        bindClickTag(findViewById(R.id.iv_back), backButtonId);
        LinearLayout llTop = findViewById(R.id.ll_top);
        llTop.setBackgroundColor(FlavorUtil.getColor(context, "add_title_bg"));

        cleanButton = findViewById(R.id.btn_sure);
        String format = context.getString(R.string.wechat_clean_clean_btn_text);
        // The button label is formatted with an empty size until results are listed; it stays
        // disabled until updateCleanSize finds a non-zero checked total.
        cleanButton.setText(String.format(format, ""));
        VmCapFlagBase.setBackground(cleanButton, FlavorUtil.getDrawable(context, "bg_big_btn_round4"), "btnSure");
        cleanButton.setEnabled(false);
        bindClickTag(cleanButton, cleanButtonId);

        cleanableMemoryText = findViewById(R.id.tv_cleanable_memory);
        stateText = findViewById(R.id.tv_state);
        listView = findViewById(R.id.listView);

        searchView = findViewById(R.id.searchView);
        searchLayout = findViewById(R.id.rl_searchView);

        TextView tvNotice = findViewById(R.id.tv_cleaning_notice);

        searchLayout.setBackgroundColor(FlavorUtil.getColor(context, "add_title_bg"));
        tvNotice.setTextColor(FlavorUtil.getColor(context, "add_title_bg"));

        // The search view runs during the scan and is stopped when results are listed or the
        // activity is destroyed.
        searchView.start();

    }

    /**
     * Every clickable view shares this activity as listener; the integer tag is what onClick
     * switches on to tell them apart.
     */
    private void bindClickTag(View view, int i) {
        view.setOnClickListener(this);
        view.setTag(i);
    }


    private void startScan() {
        cleanManager = new CleanScanController(context);
        // Saved so onScanFinished can work out how much of the three-second minimum display time
        // is left.
        startTime = System.currentTimeMillis();
        //记录当前时间
        scanFiles();
    }

    private void scanFiles() {
        cleanManager.startScan(new ScanListener() {
            @Override
            public void onSizeChanged(String category, long totalSize, int resultType, boolean isCanClean) {

            }

            @Override
            public void onScanFinished() {
                JunkSummarizer cache = cleanHelper.getCache();
                // A missing cache starts a fresh scan with a new listener, so this callback can
                // run again before any list is built.
                if (cache == null) {
                    //缓存数据未就绪时重新扫描
                    scanFiles();
                } else {
                    ArrayList<CleanItem> items = buildCleanList(cache);
                    long scanTime = System.currentTimeMillis();//扫描结束时刻
                    // For example, a scan that took 1200 ms gives 3000 - 1200 = 1800 ms of delay;
                    // a scan over three seconds gives a negative delay, which the handler runs as
                    // soon as it can.
                    long time = TimeUnit.SECONDS.toMillis(3) - (scanTime - startTime);//还需等待多少毫秒 最少3秒
                    // Posted on the handler so onClick, onBackPressed and onDestroy can drop it
                    // with removeCallbacksAndMessages before it opens a screen or touches views.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // An empty list opens the guide screen, which finishes this activity,
                            // so no adapter is ever set in that case.
                            if (items.isEmpty()) {
                                stateText.setText(R.string.wechat_clean_no_clean_file);
                                openDeepCleanGuide();
                            } else {
                                if (isFirstShow) {
                                    isFirstShow = false;
                                    StatisticsManager2.getInstance().getBuilder().setDescription("微信专清通常清理界面展示").setPriKey1(74000).setPriKey2(7).setSource(CleanManager.getInstance().getStatisticsSource()).build().report(context);

                                }
                                adapter = new CleanAdapter();
                                adapter.setItems(items);
                                listView.setAdapter(adapter);

                                // Every row starts unchecked, so this sets the button to disabled
                                // and the total to zero.
                                updateCleanSize();
                                searchLayout.setVisibility(View.GONE);

                                searchView.stop();
                            }
                        }
                    }, time);
                }
            }

            @Override
            public void onPathFound(String s) {

            }

            @Override
            public void onItemFound(String s, BaseAppUselessModel baseAppUselessModel) {
            }

            @Override
            public void onProgress() {

            }

            @Override
            public void onCancelled() {

            }
        });
    }

    /**
     * Each key of each map in groupedCaches becomes one parent item, and each named cache entry
     * under it becomes a child group linked back to that parent. Entries with zero size or no
     * paths are skipped, and a parent left with no groups is dropped; for example, a key whose
     * only entries have size 0 produces no row. The parent's size is left as is while its shown
     * size is formatted from zero.
     */
    private ArrayList<CleanItem> buildCleanList(JunkSummarizer cache) {
        ArrayList<CleanItem> items = new ArrayList<>();
        for (Map<String, List<Map<String, JunkSummarizer.CacheEntry>>> map : cache.groupedCaches) {
            Iterator<String> it = map.keySet().iterator();
            while (it.hasNext()) {
                String key = it.next();
                CleanItem cleanItem = new CleanItem();
                cleanItem.setName(key);
                cleanItem.setFormatSize(cleanHelper.formatSize(0));
                List<Map<String, JunkSummarizer.CacheEntry>> entries = map.get(key);
                ArrayList<CleanGroup> cleanGroups = new ArrayList<>();
                for (Map<String, JunkSummarizer.CacheEntry> entry : entries) {
                    for (String groupName : entry.keySet()) {
                        JunkSummarizer.CacheEntry cacheEntry = entry.get(groupName);
                        if (cacheEntry.size == 0 || cacheEntry.paths.isEmpty()) {
                            continue;
                        }
                        CleanGroup group = new CleanGroup();
                        group.setName(groupName);
                        group.setSize(cacheEntry.size);
                        group.setFormatSize(cacheEntry.formatSize);
                        group.setPaths(cacheEntry.paths);
                        group.setParent(cleanItem);
                        cleanGroups.add(group);
                    }
                }
                if (!cleanGroups.isEmpty()) {
                    cleanItem.setChildren(cleanGroups);
                    items.add(cleanItem);
                }
            }
        }
        return items;
    }


    //更新清理大小
    private void updateCleanSize() {
        ArrayList<CleanItem> items = adapter.getItems();
        long checkedSize = 0L;
        for (CleanItem item : items) {
            if (!(item instanceof CleanGroup)) {
                checkedSize += item.getSize();
            }
        }
        cleanedMemory = checkedSize;
        String size = cleanHelper.formatSize(checkedSize);
        // A zero total leaves nothing to clean, so the button is disabled.
        cleanButton.setEnabled(checkedSize != 0);
        String strCleanBtn = context.getString(R.string.wechat_clean_clean_btn_text);
        cleanButton.setText(String.format(strCleanBtn, "(" + size + ")"));
        cleanableMemoryText.setText(size);
    }


    @Override
    public void onClick(View v) {
        // A click that CleanManager judges too soon after the previous one is dropped.
        if (CleanManager.isFastDoubleClick()) {
            return;
        }
        switch ((Integer) v.getTag()) {
            case backButtonId:
                // Pending delayed results and progress messages are dropped first, so the delayed
                // list display cannot open the guide screen after this activity finishes.
                handler.removeCallbacksAndMessages(null);
                cleanManager.cancelScan();
                finish();
                break;
            case cleanButtonId:
                StatisticsManager2.getInstance().getBuilder().setDescription("微信专清通常清理界面 清理选中文件点击").setPriKey1(74000).setPriKey2(8).setSource(CleanManager.getInstance().getStatisticsSource()).build().report(context);
                startClean();
                break;
        }
    }

    /**
     * Works on a copy of each parent so the rows still shown are untouched while files are
     * deleted. Only parent entries of the flat list are visited and their groups read from
     * getChildren. Checked groups have their files deleted and their size taken off the copy;
     * unchecked groups are kept on it, and a copy with any kept group goes into the new list.
     */
    private void startClean() {
        if (!isCleaning) {
            isCleaning = true;
            stateText.setText(R.string.wechat_clean_cleaning);
            // The file deletion runs off the main thread. UI updates go back through the handler.
            ThreadPoolManager.executeIo(new Runnable() {
                @Override
                public void run() {
                    ArrayList<CleanItem> remainItems = new ArrayList<>();
                    LinkedHashMap<CleanItem, Boolean> checkedMap = adapter.getCheckedMap();
                    ArrayList<CleanItem> items = adapter.getItems();
                    for (CleanItem cleanItem : items) {
                        CleanItem parentItem = cleanItem.copy();
                        if (!(cleanItem instanceof CleanGroup)) {
                            ArrayList<CleanGroup> subList = new ArrayList<>();
                            List<CleanGroup> children = cleanItem.getChildren();
                            for (CleanGroup group : children) {
                                Boolean checked = checkedMap.get(group);
                                // Every group has an entry in the checked map from setItems, so
                                // this unboxing reads false for groups never clicked.
                                if (checked) {
                                    List<String> paths = group.getPaths();
                                    for (String path : paths) {
                                        File file = new File(path);
                                        // Only regular files are deleted; paths that are gone or
                                        // are directories are passed over without error.
                                        if (file.exists() && file.isFile()) {
                                            file.delete();
                                        }
                                    }
                                    // The copy starts at the parent's checked total. For example,
                                    // checked groups of 10 and 30 give 40, then 30 after the first
                                    // deletion and 0 after the second.
                                    long remainSize = parentItem.getSize() - group.getSize();
                                    parentItem.setSize(remainSize);
                                    // Only the newest pending progress message is kept, and the 50
                                    // ms delay spaces out the on-screen updates while many groups
                                    // are deleted.
                                    handler.removeMessages(1);
                                    Message message = handler.obtainMessage(1);
                                    // The size is sent as a Long in the message. Case 1 of the
                                    // handler shows negative values as zero.
                                    message.obj = remainSize;
                                    handler.sendMessageDelayed(message, 50);
                                } else {
                                    subList.add(group);
                                }
                            }
                            if (!subList.isEmpty()) {
                                parentItem.setChildren(subList);
                                remainItems.add(parentItem);
                            }
                        }
                    }
                    // Runs on the main thread after every checked file is handled; the guide opens
                    // with the cleaned total that updateCleanSize last stored.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            openDeepCleanGuide();
                            adapter.setItems(remainItems);
                            handler.sendEmptyMessage(2);
                            // Cleared only after the whole pass, so clicks during deletion start
                            // nothing.
                            isCleaning = false;
                        }
                    });
                }
            });
        }
    }


    /**
     * Rows are indexed by position in one flat list where each parent is followed by its groups,
     * and checkedMap holds a state for every row object; both are replaced only through setItems.
     */
    class CleanAdapter extends BaseAdapter {
        private final String normalTypeName;
        private LinkedHashMap<CleanItem, Boolean> checkedMap = new LinkedHashMap<>();
        private ArrayList<CleanItem> items = new ArrayList<>();

        public CleanAdapter() {
            // The list selector is made transparent here, so the adapter must be built after
            // initViews has found the list view.
            listView.setSelector(new ColorDrawable(Color.TRANSPARENT));
            normalTypeName = context.getString(R.string.wechat_chat_data_type_normal);
        }

        public ArrayList<CleanItem> getItems() {
            return items;

        }

        public LinkedHashMap<CleanItem, Boolean> getCheckedMap() {
            return checkedMap;
        }

        /**
         * Flattens parents and their groups into rows in order, marking each parent's last group
         * as its end so getView can draw a gap after it. Both lists are cleared first, so every
         * row starts unchecked; for example, a parent with two groups adds three rows, the third
         * marked as end.
         */
        public void setItems(ArrayList<CleanItem> items) {
            this.items.clear();
            this.checkedMap.clear();
            for (CleanItem item : items) {
                this.items.add(item);
                this.checkedMap.put(item, false);
                List<CleanGroup> children = item.getChildren();
                for (int i = 0; i < children.size(); i++) {
                    CleanGroup group = children.get(i);
                    if (i == children.size() - 1) {
                        group.setEnd(true);
                    }
                    this.items.add(group);
                    checkedMap.put(group, false);
                }
            }
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Reuses a recycled row only when its tag is a ViewHolder, otherwise inflates a new one.
         * Group rows hide the icon and show divider lines unless they end their parent, where a
         * gap is shown except on the final row of the list; parent rows pick an icon by whether
         * their name equals the normal data type string.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null || convertView.getTag() == null || !(convertView.getTag() instanceof ViewHolder)) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_clean_file_list, null);
                ViewHolder newHolder = new ViewHolder();
                newHolder.rootLayout = convertView.findViewById(R.id.rl_root);
                newHolder.rootLayout.setBackgroundColor(Color.WHITE);
                newHolder.nameText = convertView.findViewById(R.id.tv_file_class_name);
                newHolder.iconView = convertView.findViewById(R.id.iv_icon);
                newHolder.checkBox = convertView.findViewById(R.id.item_checkbox);
                newHolder.sizeText = convertView.findViewById(R.id.tv_size);
                newHolder.gapView = convertView.findViewById(R.id.v_gap);
                newHolder.splitLine1 = convertView.findViewById(R.id.v_split_line1);
                newHolder.splitLine2 = convertView.findViewById(R.id.v_split_line2);
                convertView.setTag(newHolder);
            }
            final ViewHolder holder = (ViewHolder) convertView.getTag();
            final CleanItem item = items.get(position);
            if (item instanceof CleanGroup) {
                holder.iconView.setVisibility(View.INVISIBLE);
                if (((CleanGroup) item).isEnd()) {
                    if (position == items.size() - 1) {
                        holder.gapView.setVisibility(View.GONE);
                    } else {
                        holder.gapView.setVisibility(View.VISIBLE);
                    }
                    holder.splitLine1.setVisibility(View.GONE);
                    holder.splitLine2.setVisibility(View.GONE);
                } else {
                    holder.gapView.setVisibility(View.GONE);
                    holder.splitLine1.setVisibility(View.INVISIBLE);
                    holder.splitLine2.setVisibility(View.VISIBLE);
                }
            } else {
                if (normalTypeName.equals(item.getName())) {
                    holder.iconView.setImageResource(R.drawable.rb_file);
                } else {
                    holder.iconView.setImageResource(R.drawable.wx_cache);
                }
                holder.iconView.setVisibility(View.VISIBLE);
                holder.gapView.setVisibility(View.GONE);
                holder.splitLine1.setVisibility(View.VISIBLE);
                holder.splitLine2.setVisibility(View.VISIBLE);
            }
            holder.nameText.setText(item.getName());
            holder.sizeText.setText(item.getFormatSize());
            Boolean ch = checkedMap.get(item);
            // The checkbox only shows state; it is made unclickable so every tap reaches the row
            // listener below.
            holder.checkBox.setChecked(ch);
            holder.checkBox.setClickable(false);
            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The new state is the inverse of what the checkbox shows, which getView set
                    // from checkedMap.
                    boolean checked = !holder.checkBox.isChecked();
                    setItemChecked(item, checked);
                    notifyDataSetChanged();
                    updateCleanSize();
                }
            });
            return convertView;
        }

        /**
         * Checking a group adds its size to the parent and checks the parent once every sibling is
         * checked; unchecking a group unchecks the parent and subtracts the group size. Checking a
         * parent checks all its groups and sets its size to their sum, and unchecking sets it to
         * zero. For example, groups of 10 and 30: checking the parent gives 40, then unchecking
         * the 30 group gives 10 with the parent unchecked.
         */
        public void setItemChecked(CleanItem item, boolean checked) {
            checkedMap.put(item, checked);
            if (item instanceof CleanGroup) {
                //更新选中组数据状态
                CleanItem parent = ((CleanGroup) item).getParent();
                long displaySize = parent.getSize();
                if (checked) {
                    boolean allChildChecked = true;
                    List<CleanGroup> children = parent.getChildren();
                    for (CleanGroup child : children) {
                        Boolean childChecked = checkedMap.get(child);
                        if (!childChecked) {
                            allChildChecked = false;
                            break;
                        }
                    }
                    if (allChildChecked) {
                        checkedMap.put(parent, checked);
                    }
                    displaySize += item.getSize();
                } else {
                    checkedMap.put(parent, checked);
                    displaySize -= item.getSize();
                }
                parent.setSize(displaySize);
                parent.setFormatSize(cleanHelper.formatSize(displaySize));
                notifyDataSetChanged();
            } else {
                //更新选中组数据状态
                List<CleanGroup> children = item.getChildren();
                long displaySize = 0;
                for (CleanGroup child : children) {
                    displaySize += child.getSize();
                    checkedMap.put(child, checked);
                }
                if (!checked) {
                    displaySize = 0;
                }
                item.setSize(displaySize);
                item.setFormatSize(cleanHelper.formatSize(displaySize));
            }
        }

    }


    /**
     * Caches the row's subviews in the row tag so recycled rows skip repeated lookups.
     */
    private class ViewHolder {
        RelativeLayout rootLayout;
        public TextView nameText;
        public ImageView iconView;
        public CheckBox checkBox;
        public TextView sizeText;
        public View gapView;
        public View splitLine1;
        public View splitLine2;
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Same cleanup as the back button: pending display and progress work is dropped and the
        // scan is cancelled.
        handler.removeCallbacksAndMessages(null);
        cleanManager.cancelScan();
    }


    /**
     * Opens the guide with the stored cleaned size and finishes at once; the zero transition
     * removes the switch animation.
     */
    private void openDeepCleanGuide() {
        Intent intent = new Intent(context, DeepCleanGuideActivity.class);
        intent.putExtra("cleaned_memory", cleanedMemory);
        startActivity(intent);
        finish();
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops anything still queued, such as the delayed list display, so nothing touches the
        // views of a destroyed activity.
        handler.removeCallbacksAndMessages(null);
        searchView.stop();
    }


}
