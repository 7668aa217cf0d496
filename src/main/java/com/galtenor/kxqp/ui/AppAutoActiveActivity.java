/*
 * Settings screen for automatic app wake-up: a toggle stores the switch state under
 * "switch_status" in the "global_config_from_server" preferences and starts or closes the wake-up
 * service through ActiveAppUtil, and a row opens a dialog for choosing the wake-up period. The
 * period is kept under "active_app_peroid" with 20 as the default, shown in mPeriodText, and
 * written back only when the dialog's confirm view is tapped. The dialog builds one PeriodItem per
 * entry of PERIOD_OPTIONS and hands them to a PeriodAdapter, and the confirm handler reads the
 * selected item from that adapter. Creating and destroying the screen each send a
 * StatisticsManager2 event with primary key 78000, with secondary key 1 on create and 2 on
 * destroy.
 */
package com.galtenor.kxqp.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galtenor.kxqp.res.R;
import com.galtenor.kxqp.common.PrefsHelper;
import com.galtenor.kxqp.sdk.StatisticsManager2;
import com.galtenor.kxqp.util.ActiveAppUtil;
import com.galtenor.kxqp.util.NoticeDialogUtil;
import com.galtenor.kxqp.widget.CustomToggleButton;

import java.util.ArrayList;
import java.util.List;

public class AppAutoActiveActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Period choices offered in the dialog, in display order; 20 matches the default used when
     * reading the preference and the fallback in getCheckedPeriod.
     */
    private static int[] PERIOD_OPTIONS = {20, 30, 40, 50, 60};
    private Context mContext;
    /**
     * Holds the most recently built period dialog, so a new one can replace it and the confirm
     * handler can dismiss it.
     */
    private Dialog mDialog;
    /**
     * Stays null when the period text id is zero; the confirm handler checks for that before
     * updating it.
     */
    private TextView mPeriodText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Used as the context for preferences, inflation, resources and statistics throughout this
        // class and its inner classes.
        mContext = this;
        setContentView(R.layout.activity_app_auto_active);
        initViews();


        StatisticsManager2.getInstance().builder()
                .setDescription("进入应用自动唤醒设置界面")
                .setPrimaryKey(78000)
                .setSecondaryKey(1)
                .setDefaultValue()
                .send(mContext);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Reads the same preference the toggle writes, defaulting to true, so the event reports
        // the switch state at exit.
        Boolean status = PrefsHelper.getBoolean(mContext, "global_config_from_server", "switch_status", true);


        // Sends "1" when the switch is on and "2" when it is off.
        StatisticsManager2.getInstance().builder()
                .setDescription("离开应用自动唤醒设置界面时的状态")
                .setPrimaryKey(78000)
                .setSecondaryKey(2)
                .setStringValue(!status ? "2" : "1")
                .send(mContext);
    }

    private void initViews() {
        int backId = R.id.iv_back;
        // Each view is looked up and wired only when its resource id is nonzero.
        if (backId != 0) {
            View backView = findViewById(backId);
            // Tags 1 and 2 are what onClick switches on to tell the back view from the period row.
            backView.setTag(1);
            backView.setOnClickListener(this);
        }
        int toggleId = R.id.acitve_toggle;
        if (toggleId != 0) {
            CustomToggleButton toggleButton = (CustomToggleButton) findViewById(toggleId);
            // Shows the stored switch state, or on when nothing is stored, before the listener is
            // attached.
            toggleButton.setToggleIndrect(PrefsHelper.getBoolean
                    (mContext, "global_config_from_server", "switch_status", true));
            toggleButton.setOnSwitchButtonClickListener(new CustomToggleButton.OnSwitchClickListener() {
                @Override
                public void onSwitchClick(CustomToggleButton view, boolean isSpread) {
                    // The new state is stored before the service is started or closed, so
                    // onDestroy and later reads see it.
                    PrefsHelper.putBoolean(mContext, "global_config_from_server",
                            "switch_status", isSpread);
                    if (isSpread) {
                        ActiveAppUtil.startServiceForActive(mContext);
                    } else {
                        ActiveAppUtil.closeActiveApp(mContext, true);
                    }
                }
            });
        }
        int activeAppItemId = R.id.activie_app_item;
        if (activeAppItemId != 0) {
            View activeAppItem = findViewById(activeAppItemId);
            activeAppItem.setTag(2);
            activeAppItem.setOnClickListener(this);
        }
        int periodTextId = R.id.tv_select_peroid;
        if (periodTextId != 0) {
            mPeriodText = (TextView) findViewById(periodTextId);
            // For example, a stored 40 is shown as 40 followed by the unit string; with nothing
            // stored, it shows 20.
            int period = PrefsHelper.getInt(mContext, "global_config_from_server",
                    "active_app_peroid", 20);
            mPeriodText.setText(period
                    + mContext.getResources().getString(R.string.app_auto_active_peroid_unit));
        }
    }

    @Override
    public void onClick(View view) {
        // The tag is turned into text and parsed back to an int; tags 1 and 2 come from initViews,
        // and any other value matches no case and does nothing.
        int tag = Integer.parseInt(String.valueOf(view.getTag()));
        switch (tag) {
            case 1:
                finish();
                break;
            case 2:
                showPeriodDialog();
                break;
        }
    }

    private void showPeriodDialog() {
        View customView = LayoutInflater.from(mContext)
                .inflate(R.layout.dialog_select_peroid_ly, null);
        if (customView == null) {
            return;
        }
        // Dismissing an open dialog before replacing the reference keeps only one period dialog on
        // screen.
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
        int popCustomDialogTheme = R.style.pop_custom_dialog_theme;
        mDialog = new Dialog(mContext, popCustomDialogTheme);
        mDialog.setContentView(customView);
        Window window = mDialog.getWindow();
        int dialogBgColorId = R.color.dialog_bg_color;
        if (window != null) {
            window.setBackgroundDrawableResource(dialogBgColorId);
            // Width starts as MATCH_PARENT, and the attributes pass through
            // NoticeDialogUtil.adjustDialogWidth before height and gravity are set and applied.
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            NoticeDialogUtil.adjustDialogWidth(mContext, lp);
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            lp.gravity = Gravity.CENTER;
            window.setAttributes(lp);
        }
        ListView listView = (ListView) customView.findViewById(R.id.list_view);
        List<PeriodItem> items = new ArrayList<>();
        // Marks the option equal to the stored period; if the stored value is not among
        // PERIOD_OPTIONS, such as 25, no item starts selected.
        int currentActivePeriod = PrefsHelper.getInt(mContext, "global_config_from_server",
                "active_app_peroid", 20);
        for (int i = 0; i < PERIOD_OPTIONS.length; i++) {
            PeriodItem item = new PeriodItem();
            item.setPeriod(PERIOD_OPTIONS[i]);
            String unit = mContext.getResources().getString(R.string.app_auto_active_peroid_unit);
            item.setText(PERIOD_OPTIONS[i] + unit);
            if (currentActivePeriod == PERIOD_OPTIONS[i]) {
                item.setSelected(true);
            } else {
                item.setSelected(false);
            }
            items.add(item);
        }
        final PeriodAdapter adapter = new PeriodAdapter();
        adapter.setItems(items);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Log.d("AppAutoActiveActivity", "onItemClick: " + i);
                // Clears every item and then selects only the tapped one, so at most one item is
                // selected for getCheckedPeriod to find.
                for (int j = 0; j < items.size(); j++) {
                    items.get(j).setSelected(false);
                }
                items.get(i).setSelected(true);
                // The adapter holds the same PeriodItem objects, so copying the list and calling
                // notifyDataSetChanged redraws the checkboxes with the new selection.
                adapter.setItems(items);
                adapter.notifyDataSetChanged();
            }
        });
        View sureView = customView.findViewById(R.id.tv_sure);
        sureView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping rows only changes the in-memory selection; the period is saved and the
                // label updated only here.
                int checkPeriod = adapter.getCheckedPeriod();
                Log.d("AppAutoActiveActivity", "onClick: checkPeroid = " + checkPeriod);
                PrefsHelper.putInt(mContext, "global_config_from_server", "active_app_peroid", checkPeriod);
                if (mPeriodText != null) {
                    mPeriodText.setText(checkPeriod
                            + mContext.getResources().getString(R.string.app_auto_active_peroid_unit));
                }
                if (mDialog != null && mDialog.isShowing()) {
                    mDialog.dismiss();
                }
            }
        });
        mDialog.show();
    }

    /**
     * One row of the period dialog: the numeric period, its label with the unit appended, and
     * whether its checkbox is ticked.
     */
    class PeriodItem {
        private int period;
        private String text;
        private boolean selected;

        public int getPeriod() {
            return period;
        }

        public void setPeriod(int period) {
            this.period = period;
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

        public boolean isSelected() {
            return selected;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }
    }

    class PeriodAdapter extends BaseAdapter {
        /**
         * The adapter's own list, filled by setItems with references to the caller's items.
         */
        private List<PeriodItem> items = new ArrayList<>();

        @Override
        public Object getItem(int i) {
            return getItemAt(i);
        }

        public void setItems(List<PeriodItem> items) {
            // Clearing first and then copying replaces the contents; this works because the dialog
            // passes a different list, and the PeriodItem objects stay shared with it.
            this.items.clear();
            this.items.addAll(items);
        }

        // Falls back to the default period when nothing is selected
        public int getCheckedPeriod() {
            // Returns the period of the first ticked item in list order; with a stored 25 and no
            // tap, nothing is ticked and the result is 20.
            for (PeriodItem item : items) {
                if (item.isSelected()) {
                    return item.getPeriod();
                }
            }
            return 20;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        public PeriodItem getItemAt(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            // A row is inflated only when no recycled view is given; a recycled row carries its
            // ViewHolder in its tag, which avoids repeated findViewById calls.
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext)
                        .inflate(R.layout.item_active_app_ly, null);
                viewHolder = new ViewHolder();
                viewHolder.root = (RelativeLayout) convertView.findViewById(R.id.root);
                viewHolder.periodText = (TextView) convertView.findViewById(R.id.tv_peroid);
                viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.item_checkbox);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // The checkbox and text are set on every call, so a recycled row never keeps the state
            // of the item it showed before.
            viewHolder.checkBox.setChecked(items.get(i).isSelected());
            viewHolder.periodText.setText(items.get(i).getText());
            return convertView;
        }

    }

    /**
     * Caches a row's views so getView can reuse them through the row's tag.
     */
    class ViewHolder {
        RelativeLayout root;
        TextView periodText;
        CheckBox checkBox;
    }
}
