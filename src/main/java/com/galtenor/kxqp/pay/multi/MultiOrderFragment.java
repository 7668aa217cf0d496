/*
 * Shows the purchase page for one engine slot. The arguments bundle supplies a plan-list JSON, an
 * engine-info JSON and a tab index, and these are parsed into a list of plans and an optional
 * engine record when the view is created. If an engine record is present, the slot counts as
 * bought: the page shows its end date, a renew label and, when needed, a download or update hint.
 * Otherwise it shows a buy label. The plan list drives a single-selection adapter. The pay text
 * and the download button share one click handler that branches on integer view tags and hands the
 * work to the hosting PayMultiAppsActivity.
 */
package com.galtenor.kxqp.pay.multi;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.galtenor.app.AppUtils;
import com.galtenor.kxqp.common.PrefsHelper;
import com.galtenor.kxqp.res.R;
import com.galtenor.kxqp.sdk.StatisticsManager2;
import com.galtenor.kxqp.util.ApkDownloader;
import com.galtenor.kxqp.util.DensityUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class MultiOrderFragment extends Fragment implements View.OnClickListener {
    private Context activity;
    private View rootView;
    private ListView orderListView;
    private RelativeLayout endDateLayout;
    private TextView endDateText;
    private TextView payOrRenewText;
    private String priceJson;
    private String engineJson;
    /**
     * Stays 0 when there are no arguments and becomes -1 when the bundle lacks the key; -1 blocks
     * new purchases in onClick and shows x in the notice.
     */
    private int tab;
    /**
     * initData replaces this with the parsed list, which may be null. The adapter and onClick read
     * this field directly, so they always see the current list.
     */
    private ArrayList<OrderItemNewBean> orderBeans = new ArrayList<>();
    private OrderAdapter adapter;
    /**
     * Null means the slot is not yet bought; non-null switches the page to renew mode and enables
     * the download hint.
     */
    private MultiInfoBean engineInfo;
    private RelativeLayout downloadHintLayout;
    private TextView downloadHintText;
    private Button downloadButton;
    private TextView noticeText;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Arguments are read here, before onCreateView, so initData has the JSON strings to parse.
        Bundle arguments = getArguments();
        if (arguments != null) {
            priceJson = arguments.getString("price_json");
            engineJson = arguments.getString("engine_json");
            tab = arguments.getInt("tab", -1);
        }
        Log.d("MultiOrderFragment", "onAttach: tab=" + tab
                + ", orderInfo = " + priceJson + "\n"
                + ", mEngineInfo=" + engineJson);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("MultiOrderFragment", "onCreate: ");
        // Used for string and package lookups, and cast to PayMultiAppsActivity in onClick, so the
        // host must be that activity.
        activity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("MultiOrderFragment", "onCreateView: ");
        rootView = LayoutInflater.from(getContext()).inflate(R.layout.ly_multi_fragment, null);
        // bindViews must run before initData, because initData writes into the views it looks up.
        bindViews();
        initData();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on each resume so the hint reflects installs or updates made while the page was
        // hidden.
        refreshDownloadHint();
    }

    private void refreshDownloadHint() {
        //已经购买的情况下才需要对应的显示
        if (engineInfo != null) {
            // The sparse array maps an engine position id to a package name; the entry for this
            // engine decides its install state and installed version.
            SparseArray<String> multiEngineSparse = AppUtils.getMultiEngineSparse(activity, false);
            //查询到对应的包名信息了
            String cpkg = multiEngineSparse.get(engineInfo.getPosId());
            int installedVersionCode = AppUtils.getInstalledVersionCode(activity, cpkg);
            //最新的版本
            int newVc = PrefsHelper.getInt(activity, "ext_pay_app_info", "multi_engine_new_vc", 0);
            //没有安装，提示安装，点击去下载
            if (!AppUtils.isAppInstalled(activity, cpkg)) {
                downloadHintLayout.setVisibility(View.VISIBLE);
                // Tag 0 sends the button to the download branch of onClick; tag 1 sends it to the
                // update branch.
                downloadButton.setTag(0);
                // Position ids are zero-based, so id 0 is shown as engine 1.
                downloadHintText.setText(String.format(activity.getString(R.string.download_multi_hint), (engineInfo.getPosId() + 1)));
                downloadButton.setText(DensityUtil.getString(activity, "download_now"));
            } else if (installedVersionCode < newVc) {
                downloadHintLayout.setVisibility(View.VISIBLE);
                //需要更新操作
                downloadButton.setTag(1);
                downloadHintText.setText(String.format(activity.getString(R.string.update_multi_engine_hint), (engineInfo.getPosId() + 1)));
                downloadButton.setText(DensityUtil.getString(activity, "update_now"));
            } else {
                // Installed and at least as new as the stored version code, so no hint is shown.
                downloadHintLayout.setVisibility(View.GONE);

            }
        }
    }

    @Override
    public void setArguments(@Nullable Bundle args) {
        Log.d("MultiOrderFragment", "setArguments: ");
        super.setArguments(args);
        Log.d("MultiOrderFragment", "setArguments: " + args.getString("price_json") + "\n"
                + ", mEngineInfo=" + args.getString("engine_json"));
    }

    /**
     * 绑定相关的控件id
     */
    private void bindViews() {
        orderListView = (ListView) rootView.findViewById(R.id.multi_order_layout);
        endDateLayout = (RelativeLayout) rootView.findViewById(R.id.end_date_layout);
        endDateText = (TextView) rootView.findViewById(R.id.end_date_text);
        payOrRenewText = (TextView) rootView.findViewById(R.id.pay_or_renew);
        //下载提示相关的布局
        downloadHintLayout = (RelativeLayout) rootView.findViewById(R.id.download_multi_hint);
        downloadHintText = (TextView) rootView.findViewById(R.id.download_multi_tips);
        downloadButton = (Button) rootView.findViewById(R.id.download_multi_btn);
        //提示信息
        noticeText = (TextView) rootView.findViewById(R.id.notice_tips);
        // Hidden until initData knows whether an engine record exists.
        endDateLayout.setVisibility(View.GONE);
        downloadButton.setOnClickListener(this);
        // Both views use this fragment as their listener; tag 2 on the pay text sends it to the
        // purchase branch.
        payOrRenewText.setOnClickListener(this);
        //立即购买或者是续费
        payOrRenewText.setTag(2);
    }

    /**
     * 使用json数据设置对应的界面
     */
    private void initData() {
        Log.d("MultiOrderFragment", "initData: " + "mOrderInfo=" + priceJson);
        //解析orderBean对象list
        orderBeans = MultiPayUtil.parseOrderPreventList(priceJson);
        //解析engine的info对象
        engineInfo = MultiPayUtil.parseMultiInfo(engineJson);
        // A failure while updating these views is only printed, so the notice and list setup below
        // still run.
        try {
            //已经购买
            if (engineInfo != null) {
                //显示余下天数
                endDateLayout.setVisibility(View.VISIBLE);
                payOrRenewText.setText(activity.getString(R.string.pay_again));
                endDateText.setText(engineInfo.getEndDate());
                //进行下一个版本的判断
                refreshDownloadHint();
            } else {
                //未购买
                endDateLayout.setVisibility(View.GONE);
                payOrRenewText.setText(activity.getString(R.string.pay_now));
                downloadHintLayout.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Without a tab index, all three placeholders of the notice show x; with tab 3, each shows
        // 3.
        String tabName = "x";
        if (tab != -1) {
            tabName = String.valueOf(tab);
        }
        String format = String.format(activity.getString(R.string.note_for_pay_multi), tabName, tabName, tabName);
        noticeText.setText(format);
        // If parsing gives null, the list gets no adapter.
        if (orderBeans != null) {
            Log.d("MultiOrderFragment", "initData: multiOrderBeans=" + orderBeans);
            // Preselects the first plan when the parsed list has one.
            if (!orderBeans.isEmpty()) {
                orderBeans.get(0).setSelected(true);
            }
            adapter = new OrderAdapter();
            orderListView.setAdapter(adapter);
        }
    }

    /**
     * Single-selection list over orderBeans. Each row shows a label and a price, and the selected
     * plan also gets a tick and a red outline.
     */
    class OrderAdapter extends BaseAdapter {
        @Override
        public Object getItem(int position) {
            return getOrderItem(position);
        }

        @Override
        public int getCount() {
            return orderBeans.size();
        }

        public OrderItemNewBean getOrderItem(int position) {
            return orderBeans.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            OrderItemNewBean orderItemNewBean = orderBeans.get(position);
            Log.d("MultiOrderFragment", "position = " + position + ", " + orderItemNewBean);

            // Rows are recycled. A new view stores a ViewHolder as its tag, a reused view gets its
            // holder back from the tag, and every field is rebound below.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(activity).inflate(R.layout.item_multi_order_layout, null);
                holder.labelText = (TextView) convertView.findViewById(R.id.order_label_text);
                holder.priceText = (TextView) convertView.findViewById(R.id.order_price_text);
                holder.tickIcon = (ImageView) convertView.findViewById(R.id.red_tick);
                holder.actionLayout = (RelativeLayout) convertView.findViewById(R.id.pay_action_item);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.labelText.setText(orderItemNewBean.getOrderLabel());
            holder.priceText.setText(orderItemNewBean.getOrderPrice());
            holder.tickIcon.setVisibility(orderItemNewBean.getSelected() ? View.VISIBLE : View.GONE);
            if (orderItemNewBean.getSelected()) {
                holder.actionLayout.setBackgroundResource(R.drawable.red_outline);
            } else {
                // Unselected rows drop any outline left over from recycling. setBackground exists
                // only from API 16, so older devices keep the previous background.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    holder.actionLayout.setBackground(null);
                }
            }
            // A new listener is attached on every bind and captures the current position, so a
            // recycled row selects the item it now shows.
            holder.actionLayout.setOnClickListener(new View.OnClickListener() {
                //点击后只选中当前条目
                @Override
                public void onClick(View v) {
                    // Clears every flag and then sets this row's flag, so exactly one plan is
                    // selected before the list redraws.
                    ArrayList<OrderItemNewBean> orderBeans1 = orderBeans;
                    for (int i = 0, orderBeansSize = orderBeans1.size(); i < orderBeansSize; i++) {
                        orderBeans1.get(i).setSelected(false);
                    }
                    orderBeans1.get(position).setSelected(true);
                    //刷新页面
                    notifyDataSetChanged();
                }
            });
            return convertView;
        }
    }

    class ViewHolder {
        TextView priceText;
        TextView labelText;
        ImageView tickIcon;
        RelativeLayout actionLayout;
    }

    @Override
    public void onClick(View v) {
        // Each view registered with this listener must carry an Integer tag, because the tag is
        // unboxed and switched on.
        int tag = (int) v.getTag();
        switch (tag) {
            case 2:
                OrderItemNewBean orderItem = null;
                // If several plans were marked, the last one wins; if none is marked, the click is
                // ignored.
                for (int i = 0; i < orderBeans.size(); i++) {
                    if (orderBeans.get(i).getSelected()) {
                        orderItem = orderBeans.get(i);
                    }
                }
                if (orderItem != null) {
                    Map<String, String> payExtend = new HashMap<>();
                    // Both amounts are the plan's price, so the dialog gets no discount.
                    payExtend.put("needPayMoney", orderItem.getOrderPrice());
                    payExtend.put("originMoney", orderItem.getOrderPrice());
                    StatisticsManager2.getInstance().getEvent().setDesc("FFH引擎购买页面,立即购买或续费按钮的点击数")
                            .setEventId(54000)
                            .setType(8).build().report(activity);
                    // The flag is the plan vid, then a mode digit, then a three-digit zero-padded
                    // index. For example, vid v9 renewing position 4 gives v92004, and buying on
                    // tab 3 gives v91002 because the tab is reduced by one.
                    boolean asNewPurchase = true;
                    String vid = orderItem.getOrderVid();
                    String flag;
                    if (engineInfo != null) {
                        //续费：2 + 三位数的引擎id
                        flag = vid + "2" + String.format(Locale.getDefault(), "%03d", engineInfo.getPosId());
                        asNewPurchase = false;
                    } else {
                        //购买：1 + 三位数的tab下标
                        if (tab == -1) {
                            // Without a tab index no purchase flag can be built, so the click does
                            // nothing.
                            return;
                        }
                        flag = vid + "1" + String.format(Locale.getDefault(), "%03d", tab - 1);
                    }
                    Log.d("MultiOrderFragment", "onClick: flag=" + flag);
                    ((PayMultiAppsActivity) activity).showPayDialog(payExtend, orderItem, flag, asNewPurchase);
                }
                break;
            case 1:
                //需要更新
                if (engineInfo != null) {
                    // Sets a shared static flag on ApkDownloader, then asks the host to download
                    // for the engine's mapped package.
                    ApkDownloader.isMultiPayForced = true;
                    SparseArray<String> multiEngineSparse = AppUtils.getMultiEngineSparse(activity, false);
                    String cpkg = multiEngineSparse.get(engineInfo.getPosId());
                    //开始下载
                    PayMultiAppsActivity a = (PayMultiAppsActivity) getActivity();
                    // Passes the mapped package name as both arguments, whereas the download
                    // branch passes the engine's getDurl and getMpkg values.
                    a.downloadMultiApk(cpkg, cpkg);
                }
                break;
            case 0:
                //需要下载
                if (engineInfo != null) {
                    PayMultiAppsActivity a = (PayMultiAppsActivity) getActivity();
                    a.downloadMultiApk(engineInfo.getDurl(), engineInfo.getMpkg());
                }
                break;
        }
    }
}
