/*
 * Lets the user pick one of the alternative launcher icons listed by CustomAppIconUtil and
 * previews it on a mock home-screen grid before applying it. initData builds two lists: the
 * choosable icons, and a preview list of six fixed icons plus one trailing slot for the currently
 * selected icon. Tapping a grid item clears every checked flag, writes the tapped icon into that
 * trailing preview slot, and enables the confirm button only when the tapped icon's component is
 * not already enabled. Confirming opens a dialog whose handler passes the adapter's items to
 * setLauncherIcon and then reruns initData to rebuild both grids.
 */
package com.galtenor.kxqp.ui;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.galtenor.kxqp.res.R;
import com.galtenor.kxqp.common.PrefsHelper;
import com.galtenor.kxqp.util.CustomAppIconUtil;
import com.galtenor.kxqp.util.style.StatusBarStyleUtil;
import com.galtenor.kxqp.util.NoticeDialogUtil;
import com.galtenor.kxqp.util.ToastUtil;
import com.galtenor.kxqp.widget.adapter.BaseRecyclerAdapter;
import com.galtenor.kxqp.widget.adapter.CommonViewHolder;

import java.util.ArrayList;
import java.util.List;

public class ChangeAppIconActivity extends BaseActivity implements View.OnClickListener {

    private RecyclerView appIconRecycler;
    private RecyclerView previewRecycler;
    private TextView sureButton;

    private Context context;
    /**
     * Its items are the objects whose checked flags are handed to setLauncherIcon on confirm, so
     * the flag set by a tap decides which icon gets applied.
     */
    private BaseRecyclerAdapter<CustomAppIconUtil.AppInfo> appIconAdapter;
    /**
     * The last item of this adapter's list is the selected-icon slot; taps overwrite it in place
     * rather than adding items.
     */
    private BaseRecyclerAdapter<CustomAppIconUtil.AppInfo> previewAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = ChangeAppIconActivity.this;
        PrefsHelper.putBoolean(context, "user_phone_info", "guide_calculator_launcher", false);
        setContentView(R.layout.activity_change_app_icon);
        // initViews must run first: initData sets sureButton's state and attaches adapters to the
        // recyclers that initViews looks up.
        initViews();
        initData();
    }

    private void initViews() {
        findViewById(R.id.back).setOnClickListener(this);
        appIconRecycler = findViewById(R.id.app_icon_recycler);
        // Both grids use four columns.
        appIconRecycler.setLayoutManager(new GridLayoutManager(context, 4));
        previewRecycler = findViewById(R.id.preview_app_icon_recycler);
        previewRecycler.setLayoutManager(new GridLayoutManager(context, 4));
        sureButton = findViewById(R.id.sure_commit);
        sureButton.setOnClickListener(this);

        // Glide loads the image asynchronously; onResourceReady runs only once a bitmap arrives,
        // so if the load fails preview_layout keeps the background from its layout.
        Glide.with(context).asBitmap().load("https://cdn.example/app_img/71/1608605073126530.png").into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                StatusBarStyleUtil.setViewBackground(findViewById(R.id.preview_layout), new BitmapDrawable(context.getResources(), resource), "preview_layout");
            }
        });
    }

    private void initData() {
        Log.d("ChangeAppIconActivity", "initData: ");
        // The checked flags in this list mark the icon that is currently applied.
        List<CustomAppIconUtil.AppInfo> iconList = CustomAppIconUtil.getAppIconList(context);
        List<CustomAppIconUtil.AppInfo> previewIconList = new ArrayList<>();
        previewIconList.add(new CustomAppIconUtil.AppInfo(R.drawable.icon_market, getString(R.string.app_market)));
        previewIconList.add(new CustomAppIconUtil.AppInfo(R.drawable.icon_file_manager, getString(R.string.file_manager)));
        previewIconList.add(new CustomAppIconUtil.AppInfo(R.drawable.icon_gallery, getString(R.string.gallery)));
        previewIconList.add(new CustomAppIconUtil.AppInfo(R.drawable.icon_new_user, getString(R.string.new_user_guide)));
        previewIconList.add(new CustomAppIconUtil.AppInfo(R.drawable.icon_wechat, getString(R.string.wx)));
        previewIconList.add(new CustomAppIconUtil.AppInfo(R.drawable.icon_qq, getString(R.string.qq)));
        // hasOpen stays true only when no entry is checked; the loop stops at the first checked
        // entry, greys out confirm because that icon is already applied, and appends it as the
        // seventh preview item.
        boolean hasOpen = true;
        for (CustomAppIconUtil.AppInfo info : iconList) {
            if (info.checked) {
                sureButton.setEnabled(false);
                sureButton.setTextColor(getResources().getColor(R.color.color_555555));
                previewIconList.add(new CustomAppIconUtil.AppInfo(info.icon, info.name));
                hasOpen = false;
                break;
            }
        }
        if (hasOpen){
            // Throws if iconList is empty. In this branch the first entry is appended to
            // previewIconList as the trailing selected icon.
            iconList.get(0).checked = true;
            previewIconList.add(new CustomAppIconUtil.AppInfo(iconList.get(0).icon, iconList.get(0).name));
            // Example: with no checked entry, the preview ends up with seven items, the last being
            // iconList entry 0, and confirm shows white and enabled.
            sureButton.setEnabled(true);
            sureButton.setTextColor(getResources().getColor(R.color.color_ffffff));
        }
        appIconAdapter = new BaseRecyclerAdapter<CustomAppIconUtil.AppInfo>(context, R.layout.item_change_app_icon, iconList) {

            @Override
            public void convert(CommonViewHolder holder, final CustomAppIconUtil.AppInfo appInfo) {
                holder.findView(R.id.item_app_icon).setBackgroundResource(appInfo.icon);
                ((TextView) holder.findView(R.id.item_app_name)).setText(appInfo.name);
                holder.findView(R.id.item_checked).setVisibility(appInfo.checked ? View.VISIBLE : View.GONE);
                ((androidx.recyclerview.widget.RecyclerView.ViewHolder) holder).itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.d("ChangeAppIconActivity", "onBindViewHolder onClick: " + appInfo);
                        // getItems() is the list this adapter was built with, so clearing here
                        // leaves exactly one checked entry once the tapped one is set below.
                        for (CustomAppIconUtil.AppInfo info : getItems()) {
                            info.checked = false;
                        }
                        List<CustomAppIconUtil.AppInfo> list = previewAdapter.getItems();
                        // Overwrites the last preview item, the selected icon appended at load
                        // time, in place with the tapped icon.
                        list.get(list.size() - 1).setIcon(appInfo.icon);
                        list.get(list.size() - 1).setName(appInfo.name);
                        previewAdapter.notifyDataSetChanged();
                        // The loop above has already cleared the tapped entry's flag too, so this
                        // branch sets it and redraws the icon grid.
                        if (!appInfo.checked) {
                            appInfo.checked = true;
                            notifyDataSetChanged();
                        }
                        // Only an explicitly enabled state counts as already applied and greys out
                        // confirm; the default or disabled state enables it.
                        if (getPackageManager().getComponentEnabledSetting(new ComponentName(getPackageName(), appInfo.componentName)) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED){
                            sureButton.setEnabled(false);
                            sureButton.setTextColor(getResources().getColor(R.color.color_555555));
                        } else {
                            sureButton.setEnabled(true);
                            sureButton.setTextColor(getResources().getColor(R.color.color_ffffff));
                        }
                    }
                });
            }
        };
        appIconRecycler.setAdapter(appIconAdapter);

        previewAdapter = new BaseRecyclerAdapter<CustomAppIconUtil.AppInfo>(context, R.layout.item_app_icon_on_desktop, previewIconList) {

            @Override
            public void convert(CommonViewHolder holder, CustomAppIconUtil.AppInfo appInfo) {
                TextView text = (TextView) holder.findView(R.id.preview_app_name);
                ImageView img = (ImageView) holder.findView(R.id.preview_icon_img);
                text.setText(appInfo.name);
                img.setBackgroundResource(appInfo.icon);
            }
        };
        previewRecycler.setAdapter(previewAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.sure_commit){
            // All of the applying work lives in onClickRight; onClickLeft does nothing.
            Dialog dialog = new NoticeDialogUtil.NoticeDialogBuilder()
                    .setSingleButton(true)
                    .setTitle(getString(R.string.app_icon_has_changed))
                    .setMessage(getString(R.string.change_app_icon_dialog))
                    .setCancelable(true)
                    .setButtonBackground(R.drawable.user_button_bg_selector)
                    .setButtonText(getString(R.string.sure))
                    .setClickListener(new NoticeDialogUtil.DialogClickListener() {
                        @Override
                        public void onClickRight(Dialog dialog) {
                            if(dialog != null) {
                                dialog.dismiss();
                            }
                            // The list's checked entry is the one the user tapped last, or the one
                            // preselected by initData.
                            CustomAppIconUtil.setLauncherIcon(context, appIconAdapter.getItems());
                            // Rebuilding creates new adapters from fresh lists, so the checkmark,
                            // the preview slot and the confirm button reflect the icon just
                            // applied.
                            initData();
                            ToastUtil.showToastNow(context, R.string.app_icon_has_changed, false);
                        }

                        @Override
                        public void onClickLeft(Dialog dialog) {

                        }
                    }).build(context);
            // The builder's result is checked for null; in that case nothing is shown and nothing
            // is applied.
            if (dialog != null){
                dialog.show();
            }
        } else if (v.getId() == R.id.back){
            finish();
        }
    }
}
