package com.galtenor.kxqp.ui.minify.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.galtenor.app.AppConfig;
import com.galtenor.kxqp.res.R;
import com.galtenor.app.AppUtils;
import com.galtenor.app.VersionManager;
import com.galtenor.kxqp.pay.multi.MultiPayUtil;
import com.galtenor.kxqp.platforms.AppListAdapter;
import com.galtenor.kxqp.platforms.GaltenorAppInfo;
import com.galtenor.kxqp.sdk.ImageLoader;
import com.galtenor.kxqp.ui.CustomPopupWindow;
import com.galtenor.kxqp.ui.InitialData;
import com.galtenor.kxqp.ui.MainActivity;
import com.galtenor.kxqp.ui.MainFragment;
import com.galtenor.kxqp.ui.ToastUtil;
import com.galtenor.kxqp.ui.minify.listener.DebouncedClickListener;
import com.galtenor.kxqp.ui.minify.listener.DragListener;
import com.galtenor.kxqp.ui.minify.callback.MinifyActionListener;
import com.galtenor.kxqp.ui.minify.listener.MinifyCallback;
import com.galtenor.kxqp.ui.minify.model.FolderInfo;
import com.galtenor.kxqp.util.AdAwardUtil;
import com.galtenor.kxqp.util.DebugLog;
import com.galtenor.kxqp.util.FlavorUtil;
import com.galtenor.kxqp.util.Helpers;
import com.galtenor.kxqp.util.NoticeDialogUtil;
import com.galtenor.kxqp.util.StoreUtil;
import com.galtenor.kxqp.util.VmCapFlagBase;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 显示精简模式下的首页应用列表
 */
public class OuterGridView extends MoveGradleView implements DragListener, InnerCellView.CellListener, MinifyRoofController.RoofListener {

    public boolean inDeleteMode = false;
    CustomPopupWindow actionMenu;
    Context context;
    private Map<Integer, View> viewMap = new HashMap<>();
    private SparseArray<List<GaltenorAppInfo>> groupedApps = new SparseArray<>();

    private GridAdapter adapter;

    private ArrayList<FolderInfo> adapterList = new ArrayList<>();
    private ArrayList<Set> setList = new ArrayList<>();

    private String packageName = null;
    private MinifyCallback minifyCallback;
    private GaltenorAppInfo currentApp;

    private int measuredWidth = 0;

    private int headerOffset = 0;

    private boolean isSwipeStyle;

    int outerStatus;
    private boolean needsWeChatCheck = false;

    public int displayMode = 0;//0-- 清单 1--精简

    List<GaltenorAppInfo> appList = new ArrayList<>();
    private ArrayList<GaltenorAppInfo> extraAppList2 = new ArrayList<>();
    private boolean isAutoScrolling = false;

    private interface ViewCallback {
        void onView(View view);
    }

    private class AppViewHolder {
        ImageView appIcon;
        TextView nameText;
        ImageView badgeImage;
        RelativeLayout clickArea;
        ImageView arrowView;
        ImageView cornerIcon;
        ImageView guardFree;
        ImageView freeGuardFlash;
    }

    private class FolderViewHolder {
        LinearLayout rootLayout;
        FrameLayout frame;
        TextView appName;
        ImageView appIcon;
        ImageView flagIcon;
        ImageView deleteIcon;
    }

    private class PreviewViewHolder {
        RelativeLayout root;
        FrameLayout frame;
        TextView titleText;
        PreviewImageView previewImage;
        ImageView badgeIcon;
        ImageView cornerIcon;
        TextView subtitleText;
        ImageView badgeView;
    }

    private class CompactViewHolder {
        RelativeLayout itemLayout;
        ImageView badgeImage;
        PreviewImageView previewImage;
        TextView titleText;
        ImageView hintPoint;
    }

    public class GridAdapter extends AppListAdapter {
        private int lastPosition;
        private View lastConvertView;
        private long lastClickTime;

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View layout = null;
            if (parent != null) {
                // Caches the parent width for getParams. The measured width wins over the laid-out
                // width whenever it is non-zero, so a zero measurement falls back to getWidth.
                if (measuredWidth != parent.getWidth() && parent.getWidth() > 0
                                || parent.getMeasuredWidth() != 0) {
                    measuredWidth = parent.getMeasuredWidth() != 0 ? parent.getMeasuredWidth() : parent.getWidth();
                }
            }
            // Returns the previous view untouched when position 0 is requested again with the same
            // recycled view within 500 ms, so rapid repeated layout passes for the first cell skip
            // a full rebind. Only position 0 qualifies because the check requires lastPosition ==
            // 0.
            if (lastPosition == 0 && position == lastPosition
                    && lastConvertView != null && lastConvertView == convertView
                    && (Math.abs(System.currentTimeMillis() - lastClickTime) <= 500)) {
                return convertView;
            }
            // A recycled view is dropped unless it is exactly the view this adapter last returned
            // for the same position, as recorded in viewMap. When viewMap is empty or holds
            // nothing for this position, every convertView is discarded and a fresh layout is
            // inflated.
            if (convertView != null && ((viewMap.size() > 0 && viewMap.get(position) != null && viewMap.get(position) != convertView)
                    || viewMap.size() == 0 || viewMap.get(position) == null)) {
                DebugLog.logInfo("OuterGridView", "viewMap getView: " + position + "," + viewMap.get(position) + ", " + " \n " + convertView);
                convertView = null;
            }
            // These three fields feed the 500 ms shortcut above. They must be written after the
            // recycle check so the stored view is the one actually reused, or null if it was
            // discarded.
            lastPosition = position;
            lastConvertView = convertView;
            lastClickTime = System.currentTimeMillis();
            switch (displayMode) {
                case 0: {
                    // The list may shrink between notify and redraw. A position past the end
                    // returns whatever convertView was passed in, possibly null, instead of
                    // indexing out of range.
                    if (appList.size() <= position) {
                        return convertView;
                    }
                    final String infoType = appList.get(position).getType();
                    final GaltenorAppInfo info = appList.get(position);
                    int extraSize = extraAppList2.size();
                    int index = appList.size();
                    // Forces a fresh inflate for the last regular entry, the one just before the
                    // trailing extraAppList2 block. For example, with 8 apps of which 2 are
                    // extras, position 5 is always rebuilt. The index >= extraSize guard keeps the
                    // target position from going below -1.
                    if (index >= extraSize && position == index - extraSize - 1 && convertView != null) {
                        convertView = null;
                    }
                    // stays the guard view id unless a flavour drawable is picked below
                    int guardRes = 0;
                    // A view is reused for a plain app (empty type) only if it already carries a
                    // PreviewViewHolder. Any typed entry always enters this branch and is then
                    // inflated again unless it already holds a FolderViewHolder.
                    if (convertView == null
                            || convertView.getTag() == null || !(convertView.getTag() instanceof PreviewViewHolder)
                            || !TextUtils.isEmpty(infoType)) {

                        if (TextUtils.isEmpty(infoType)) {
                            //如果是蓝色版、使用蓝色版的布局
                            if (TextUtils.equals(Helpers.ConfigBase.getFlavorSuffix(), "_blue")) {
                                convertView = LayoutInflater.from(context).inflate(R.layout.icon_category_type_use_outer_blue, null);
                            } else {
                                convertView = LayoutInflater.from(context).inflate(R.layout.icon_category_type_use_outer_purple, null);
                            }
                            PreviewViewHolder preVhf = new PreviewViewHolder();
                            convertView.setLayoutParams(getParams());
                            preVhf.root = (RelativeLayout) convertView.findViewById(R.id.icon_category_type_use_outer);
                            preVhf.badgeIcon = (ImageView) convertView.findViewById(R.id.hint_point);
                            preVhf.frame = (FrameLayout) convertView.findViewById(R.id.item_icon_framelayout);
                            preVhf.titleText = (TextView) convertView.findViewById(R.id.item_app_name);
                            preVhf.previewImage = (PreviewImageView) convertView.findViewById(R.id.item_app_icon);
                            //----------- 游险卫士 -----------
                            guardRes = R.id.iv_guard_Safe;
                            preVhf.badgeView = (ImageView) convertView.findViewById(R.id.iv_guard_Safe);
                            preVhf.subtitleText = (TextView) convertView.findViewById(R.id.tv_item_count);
                            preVhf.cornerIcon = (ImageView) convertView.findViewById(R.id.item_front);

                            setRootBg(preVhf.root);
                            convertView.setTag(preVhf);
                        } else {
                            //当是蓝色版时候布局用蓝色版的
                            if (convertView == null || convertView.getTag() == null || !(convertView.getTag() instanceof FolderViewHolder)) {
                                if (TextUtils.equals(Helpers.ConfigBase.getFlavorSuffix(), "_blue")) {
                                    convertView = LayoutInflater.from(context).inflate(R.layout.icon_category_type_function_outer_blue, null);
                                } else {
                                    convertView = LayoutInflater.from(context).inflate(R.layout.icon_category_type_function_outer_purple, null);
                                }
                                //其他功能(数据搬家等)
                                FolderViewHolder fdFht = new FolderViewHolder();
                                convertView.setLayoutParams(getParams());
                                fdFht.rootLayout = (LinearLayout) convertView.findViewById(R.id.icon_category_type_function_outer);
                                fdFht.flagIcon = (ImageView) convertView.findViewById(R.id.hint_point);
                                fdFht.flagIcon.setVisibility(View.GONE);
                                fdFht.frame = (FrameLayout) convertView.findViewById(R.id.item_icon_framelayout);
                                fdFht.deleteIcon = (ImageView) convertView.findViewById(R.id.item_front);
                                fdFht.deleteIcon.setVisibility(View.GONE);
                                fdFht.appName = (TextView) convertView.findViewById(R.id.item_app_name);
                                fdFht.appIcon = (ImageView) convertView.findViewById(R.id.item_app_icon);
                                setRootBg(fdFht.rootLayout);
                                convertView.setTag(fdFht);
                            }

                        }
                    }
                    if (convertView != null) {
                        convertView.clearAnimation();
                        isAutoScrolling = false;
                        final GaltenorAppInfo galtenorAppInfo = appList.get(position);
                        final int uid = galtenorAppInfo.getUid();
                        if (TextUtils.isEmpty(infoType)) {
                            PreviewViewHolder vHt = (PreviewViewHolder) convertView.getTag();
                            layout = vHt.root;
                            TextView title = vHt.titleText;
                            FrameLayout stubFrame = vHt.frame;
                            PreviewImageView iconView = vHt.previewImage;
                            ImageView cornerIcon = vHt.cornerIcon;
                            iconView.setTag(uid);
                            List<GaltenorAppInfo> iconList = new ArrayList<>();
                            iconList.add(galtenorAppInfo);
                            boolean smalllCornerShown = false;
                            // These sentinel uids are excluded from the small corner marker. Only
                            // a non-sentinel uid whose package is listed in setList at index uid
                            // gets the marker. The setList.size() > uid check keeps get(uid) in
                            // range.
                            if (uid != -2147483647
                                    && uid != -1
                                    && uid != -2147483645
                                    && uid != -2147483644
                                    && uid != -2147483643
                                    && uid != -2147483641) {
                                smalllCornerShown = true;
                            }
                            if (smalllCornerShown && setList.size() > uid && setList.get(uid).contains(galtenorAppInfo.getAppPackageName())) {
                                smalllCornerShown = true;
                            } else {
                                smalllCornerShown = false;

                            }
                            // The corner icon is first shown unconditionally, then hidden below
                            // for every uid except the two sentinels -2147483644 and -2147483643.
                            // The net effect is that only those two uids keep it.
                            vHt.cornerIcon.setVisibility(View.VISIBLE);
                            VmCapFlagBase.applyStyledIcon((View) vHt.cornerIcon, FlavorUtil.getDrawableByName(context, "br_icon_freedom_superscript"), "item_front");
                            GaltenorAppInfo info1 = appList.get(position);
                            if (uid == -2147483644 || uid == -2147483643) {
                                vHt.cornerIcon.setVisibility(View.VISIBLE);
                                VmCapFlagBase.applyStyledIcon((View) vHt.cornerIcon, FlavorUtil.getDrawableByName(context, "br_icon_freedom_superscript"), "item_front");
                            } else {
                                vHt.cornerIcon.setVisibility(View.GONE);
                                if (Build.VERSION.SDK_INT >= 16) {
                                    cornerIcon.setBackground(null);
                                }
                            }
                            //-------- 游险卫士 ---------
                            boolean isMulti = VersionManager.getInstance().isCustomMulti(context, info1.getAppPackageName(), info1.getUid());
                            boolean oldSafe = info1.getSafe();
                            // The safe flag is only ever raised here, never cleared. Once an app
                            // is marked safe it stays safe even if isCustomMulti later returns
                            // false.
                            if (!oldSafe) {
                                info1.setSafe(isMulti);
                            }
                            if (vHt.subtitleText != null) {
                                int count = info1.count;
                                if (count > 0) {
                                    vHt.subtitleText.setVisibility(View.VISIBLE);
                                    vHt.subtitleText.setText(count + "");
                                    // Counts of three or more digits switch to a smaller text size
                                    // so they fit the badge. For example, 100 is shown at size 8
                                    // and 99 at size 10.
                                    if (count >= 100) {
                                        vHt.subtitleText.setTextSize(8);
                                    } else {
                                        vHt.subtitleText.setTextSize(10);
                                    }
                                } else {
                                    vHt.subtitleText.setVisibility(View.GONE);
                                }
                            }

                            if (vHt.badgeView != null) {
                                if (oldSafe || isMulti || info1.getUid() == -2147483645) {
                                    // guardRes holds a view id, not a drawable. It is only
                                    // replaced when the flavour suffix is "_blue" or "_purple", so
                                    // any other flavour passes that id to setBackgroundResource.
                                    int src = guardRes;
                                    if (TextUtils.equals(FlavorUtil.getFlavorSuffix(), "_blue")) {
                                        src = R.drawable.guard_safe_blue;
                                    } else if (TextUtils.equals(FlavorUtil.getFlavorSuffix(), "_purple")) {
                                        src = R.drawable.guard_safe_purple;
                                    }
                                    vHt.badgeView.setBackgroundResource(src);
                                } else {
                                    if (Build.VERSION.SDK_INT >= 16) {
                                        if (vHt.badgeView != null)
                                            vHt.badgeView.setBackground(null);
                                    }
                                }

                                // This only sets a flag for WeChat under uid 0 on a matching
                                // device. No dialog or check is run at this point.
                                if (AppUtils.isDeviceTypeZ(context)
                                        && "com.tencent.mm".equals(info1.getAppPackageName())
                                        && info1.getUid() == 0 && AppUtils.isCompatDevice(context)) {
                                    needsWeChatCheck = true;
                                }
                            }

                            iconView.bindApps(iconList, 0, smalllCornerShown ? 1 : 0);
                            title.setText(galtenorAppInfo.getAppName());
                        } else {
                            final FolderViewHolder vHf = (FolderViewHolder) convertView.getTag();
                            layout = (LinearLayout) vHf.rootLayout;
                            TextView title = vHf.appName;
                            FrameLayout stub = vHf.frame;
                            switch (infoType) {
                                case "5"://数据搬家
                                    title.setText(R.string.data_move_title);
                                    int recId = FlavorUtil.getDrawableResId(context, "data_move_icon_02");
                                    vHf.appIcon.setImageResource(recId);

                                    //强制换标 -----------------------
                                    vHf.deleteIcon.setVisibility(View.VISIBLE);
                                    VmCapFlagBase.applyStyledIcon((View) vHf.deleteIcon, FlavorUtil.getDrawableByName(context, "br_icon_freedom_superscript"), "item_front");

                                    break;
                                case "4":
                                case "3":
                                case "0":
                                case "10":
                                case "6":
                                    title.setText(galtenorAppInfo.getAppName());
                                    String path2 = galtenorAppInfo.getIconPath();
                                    if (path2 != null && path2.toLowerCase().startsWith("http")) {
                                        ImageLoader.getInstance().load(context, path2, vHf.appIcon, true, false);
                                    }
                                    //添加新增标记
                                    int tagRes1 = R.drawable.point_new_red;
                                    vHf.flagIcon.setBackgroundResource(tagRes1);


                                    //-------- 强制换标 -------------
                                    vHf.deleteIcon.setVisibility(View.VISIBLE);
                                    VmCapFlagBase.applyStyledIcon((View) vHf.deleteIcon, FlavorUtil.getDrawableByName(context, "br_icon_activity_foot"), "item_front");

                                    // The red "new" dot stays visible until the game id has been
                                    // recorded as clicked. For type "10", ad availability decides
                                    // visibility instead, overriding that result.
                                    boolean isClick = isActivityNameSaved(galtenorAppInfo.getGameId());
                                    if (isClick) {
                                        vHf.flagIcon.setVisibility(View.GONE);
                                    } else {
                                        vHf.flagIcon.setVisibility(View.VISIBLE);
                                    }
                                    if ("10".equals(infoType)) {
                                        if (AdAwardUtil.shouldShowAd(context)) {
                                            vHf.flagIcon.setVisibility(View.VISIBLE);
                                        } else {
                                            vHf.flagIcon.setVisibility(View.GONE);
                                        }
                                    }
                                    break;
                                // The recommendation box always inflates a new view, discarding
                                // any reused or recycled one. Its holder is bound right away so
                                // the returned view is populated.
                                case "2":
                                    //增加推荐盒子
                                    if (TextUtils.equals(Helpers.ConfigBase.getFlavorSuffix(), "_blue")) {
                                        convertView = LayoutInflater.from(context).inflate(R.layout.icon_category_type_recomm_outer_blue, null);

                                    } else {
                                        convertView = LayoutInflater.from(context).inflate(R.layout.icon_category_type_recomm_outer_purple, null);
                                    }
                                    AppViewHolder vh = new AppViewHolder();
                                    vh.clickArea = (RelativeLayout) convertView.findViewById(R.id.root_relative);
                                    convertView.setLayoutParams(getParams());
                                    // This compares string references, not contents, so the
                                    // background is hidden whenever the suffix object is not the
                                    // same instance as the "" literal.
                                    if (FlavorUtil.getFlavorSuffix() != "") {
                                        View bgColor = convertView.findViewById(R.id.bg_app);
                                        if (bgColor != null) {
                                            bgColor.setVisibility(View.GONE);
                                        }
                                    }
                                    vh.cornerIcon = (ImageView) convertView.findViewById(R.id.item_front);
                                    int front_id = getIconResId("icon_front");
                                    if (front_id != 0) {
                                        vh.cornerIcon.setImageDrawable(context.getResources().getDrawable(front_id));
                                    }
                                    vh.cornerIcon.setVisibility(View.GONE);
                                    vh.nameText = (TextView) convertView.findViewById(R.id.item_app_name);
                                    vh.appIcon = (ImageView) convertView.findViewById(R.id.item_app_icon);
                                    vh.freeGuardFlash = (ImageView) convertView.findViewById(R.id.free_guard_flash);
                                    vh.arrowView = (ImageView) convertView.findViewById(R.id.hint_point);
                                    vh.arrowView.setVisibility(View.GONE);
                                    vh.badgeImage = (ImageView) convertView.findViewById(R.id.delete_item);
                                    vh.guardFree = (ImageView) convertView.findViewById(R.id.guard_free);
                                    vh.guardFree.setVisibility(View.GONE);
                                    setRootBg(vh.clickArea);
                                    convertView.setTag(vh);
                                    bindRecommView((AppViewHolder) convertView.getTag(), position, convertView);

                                    break;
                            }
                        }

                        // The long-click state is reset on every bind, because the same recycled
                        // layout can move between removable entries, locked entries and normal
                        // entries.
                        layout.setLongClickable(false);
                        layout.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (TextUtils.isEmpty(infoType) && uid < 0) {
                                    return;
                                }
                            }
                        });
                        DebugLog.logInfo("OuterGridView", "getView: infoType = " + infoType + ", " + info.canLongClickRemove() + ", " + galtenorAppInfo.getUid() + ", " + galtenorAppInfo.getAppName());
                        // A non-null type excludes plain apps, since their type must be null here
                        // to get the delete dialog. An empty but non-null type still qualifies if
                        // canLongClickRemove is true.
                        if (infoType != null && info.canLongClickRemove()) {
                            layout.setLongClickable(true);
                            layout.setOnLongClickListener(new OnLongClickListener() {
                                @Override
                                public boolean onLongClick(View v) {
                                    if (StoreUtil.isBusy(context)) {
                                        return false;
                                    }
                                    String content = context.getString(R.string.custom_dialog_message_del);
                                    String del = context.getString(R.string.dele);
                                    String cancel = context.getString(R.string.dialog_cancel);
                                    Dialog delDialog = NoticeDialogUtil.createSimpleNoticeDialog(context, content, false, del, cancel, new NoticeDialogUtil.DialogClickListener() {
                                        @Override
                                        public void onClickRight(Dialog dialog) {
                                            if (dialog != null && dialog.isShowing()) {
                                                dialog.dismiss();
                                            }
                                        }

                                        @Override
                                        public void onClickLeft(Dialog dialog) {
                                            // The entry is removed from both lists because extras
                                            // are also mirrored inside appList. The cast assumes
                                            // the context is a MainActivity.
                                            appList.remove(info);
                                            extraAppList2.remove(info);
                                            ((MainFragment) ((MainActivity) context).getMainFragment()).removeActivityIcon(info.getGameId());
                                            GridAdapter.this.notifyDataSetChanged();
                                            if (dialog != null && dialog.isShowing()) {
                                                dialog.dismiss();
                                            }
                                        }
                                    });
                                    if (delDialog != null && !delDialog.isShowing()) {
                                        delDialog.setCanceledOnTouchOutside(false);
                                        delDialog.show();
                                    }
                                    // Returning false does not consume the long press, so a normal
                                    // click may still follow once it is released.
                                    return false;
                                }
                            });
                        } else if (uid >= 0) {
                            // A lock state of -2147483640 disables the action menu. It is checked
                            // again inside the listener because the lock can be set after the view
                            // was bound.
                            if (AppConfig.lockState == -2147483640) {
                                layout.setOnLongClickListener(null);
                            } else {
                                final View cellView = layout;
                                layout.setOnLongClickListener(new OnLongClickListener() {
                                    @Override
                                    public boolean onLongClick(View v) {
                                        DebugLog.logInfo("OuterGridView", "onLongClick: " + AppConfig.lockState);
                                        if (AppConfig.lockState == -2147483640) {
                                            cellView.setOnLongClickListener(null);
                                            return false;
                                        }
                                        MinifyActionListener listener = new MinifyActionListener() {
                                            @Override
                                            public void onPrimaryAction(int op) {
                                                // Mode 0 and mode 2 switches only happen for op 2,
                                                // while the secondary action switches to mode 1 for
                                                // any op.
                                                if (op == 2) {
                                                    switchMode(0);
                                                }
                                            }

                                            @Override
                                            public void onSecondaryAction(int op) {
                                                switchMode(1);
                                            }

                                            @Override
                                            public void onTertiaryAction(int op) {
                                                if (op == 2) {
                                                    switchMode(2);
                                                }
                                            }
                                        };
                                        actionMenu.showPopup(context, v, position, galtenorAppInfo, adapter);
                                        actionMenu.setCallback(listener);
                                        return false;
                                    }
                                });
                            }
                        }
                    }
                    break;
                }
                case 1: {
                    // The last folder cell is always rebuilt from scratch rather than reused.
                    if (position == adapterList.size() - 1 && convertView != null) {
                        convertView = null;
                    }
                    // stays the guard view id unless a flavour drawable is picked below
                    int guardRes = 0;
                    if (convertView != null && convertView.getTag() != null && convertView.getTag() instanceof CompactViewHolder) {
                        convertView.clearAnimation();
                    } else {
                        if (TextUtils.equals(Helpers.ConfigBase.getFlavorSuffix(), "_blue")) {
                            convertView = LayoutInflater.from(context).inflate(R.layout.icon_category_type_use_outer_blue, null);
                        } else {
                            convertView = LayoutInflater.from(context).inflate(R.layout.icon_category_type_use_outer_purple, null);
                        }
                        CompactViewHolder vH = new CompactViewHolder();
                        convertView.setLayoutParams(getParams());
                        vH.itemLayout = (RelativeLayout) convertView.findViewById(R.id.icon_category_type_use_outer);
                        vH.hintPoint = (ImageView) convertView.findViewById(R.id.hint_point);
                        vH.hintPoint.setVisibility(View.GONE);
                        vH.titleText = (TextView) convertView.findViewById(R.id.item_app_name);
                        vH.previewImage = (PreviewImageView) convertView.findViewById(R.id.item_app_icon);
                        guardRes = R.id.iv_guard_Safe;
                        vH.badgeImage = (ImageView) convertView.findViewById(R.id.iv_guard_Safe);
                        convertView.setTag(vH);
                    }


                    if (convertView != null) {
                        convertView.clearAnimation();
                        CompactViewHolder vH = (CompactViewHolder) convertView.getTag();
                        final FolderInfo folder = adapterList.get(position);
                        final int uid = folder.getUid();
                        int status = folder.getStatus();
                        // Folders with no grouped apps get an empty list, not null. In that case
                        // the guard badge is only cleared and no safe state is shown.
                        final List<GaltenorAppInfo> appList = groupedApps.get(uid, new ArrayList<GaltenorAppInfo>());
                        if (Build.VERSION.SDK_INT >= 16) {
                            if (vH.badgeImage != null)
                                vH.badgeImage.setBackground(null);
                        }
                        if (appList != null && appList.size() > 0 && appList.get(0) != null) {
                            GaltenorAppInfo info = appList.get(0);
                            boolean isMulti = VersionManager.getInstance().isCustomMulti(context, info.getAppPackageName(), info.getUid());
                            int src = guardRes;
                            if (TextUtils.equals(FlavorUtil.getFlavorSuffix(), "_blue")) {
                                src = R.drawable.guard_safe_blue;
                            } else if (TextUtils.equals(FlavorUtil.getFlavorSuffix(), "_purple")) {
                                src = R.drawable.guard_safe_purple;
                            }
                            if (vH.badgeImage != null) {
                                if (isMulti) {
                                    vH.badgeImage.setBackgroundResource(src);
                                } else {
                                    if (Build.VERSION.SDK_INT >= 16)
                                        vH.badgeImage.setBackground(null);
                                }
                            }
                        }
                        RelativeLayout root = vH.itemLayout;
                        final TextView title = vH.titleText;
                        PreviewImageView iconView = vH.previewImage;
                        iconView.setTag(uid);
                        title.setText(folder.getName());

                        // Folder status 2 shows icon state 2, status 1 shows icon state 3, and any
                        // other status shows state 0.
                        int iconViewShowingStatus = 0;
                        switch (status) {
                            case 2:
                                iconViewShowingStatus = 2;

                                break;
                            case 1:
                                iconViewShowingStatus = 3;

                                break;
                        }

                        DebugLog.logInfo("OuterGridView", "getView: status = " + status + ", " + "updateStatus = " + iconViewShowingStatus + ", outerStatus = " + outerStatus);
                        iconView.bindFolder(appList, iconViewShowingStatus);
                        root.setLongClickable(false);
                        root.setOnClickListener(new DebouncedClickListener() {
                            @Override
                            public void onDebouncedClick(View v, boolean again) {
                                // A repeated click inside the debounce window is ignored.
                                if (again) {
                                    return;
                                }
                                if (outerStatus == 1) {

                                    int status = folder.getStatus();
                                    // Only a folder in status 1, with a pending app and a
                                    // callback, accepts the drop. It moves both the folder and the
                                    // outer state to 3, so any click afterwards shows toast type
                                    // 1.
                                    if (status == 1 && currentApp != null && minifyCallback != null) {

                                        final GaltenorAppInfo info = currentApp;
                                        folder.setStatus(3);
                                        outerStatus = 3;
                                        info.setUid(uid);
                                        ArrayList<GaltenorAppInfo> infos = InitialData.getInstance(context).getAppList(-1, uid);
                                        if (infos == null || infos.size() == 0) {
                                            folder.setName(info.getAppName());
                                        }
                                        // appList here is the folder's own group list, which
                                        // shadows the field. The outer list is edited through
                                        // OuterGridView.this.appList.
                                        appList.add(info);
                                        // The extra entries are taken out, the new app is
                                        // appended, and then the extras are added back. This keeps
                                        // the extras as the trailing block of the outer list.
                                        if (extraAppList2 != null && extraAppList2.size() > 0) {
                                            for (int i = 0; i < extraAppList2.size(); i++) {
                                                OuterGridView.this.appList.remove(extraAppList2.get(i));
                                            }
                                        }
                                        if (isSwipeStyle) {
                                            addAppIfAbsent(info);
                                        }
                                        OuterGridView.this.appList.add(info);
                                        if (extraAppList2 != null && extraAppList2.size() > 0) {
                                            OuterGridView.this.appList.addAll(extraAppList2);
                                        }
                                        List<Integer> changedList = removePreview(uid);

                                        GridAdapter.this.onItemsChanged(changedList, v);


                                        minifyCallback.onAppAdded(info);
                                    } else {
                                        boolean tipFFh = false;
                                        boolean isContrain = false;
                                        ArrayList<GaltenorAppInfo> infos = InitialData.getInstance(context).getAppList(-1, uid);
                                        if (infos != null && infos.size() > 0) {
                                            for (GaltenorAppInfo info : infos) {
                                                // currentApp is not null-checked on this path. Toast
                                                // type 2, meaning the app is already inside the
                                                // folder, takes priority over type 3, the overdue
                                                // tip. Only the last non-empty Ffh package decides
                                                // tipFFh.
                                                if ((TextUtils.equals(info.getAppPackageName(), currentApp.getAppPackageName()))) {
                                                    isContrain = true;
                                                }
                                                if (!TextUtils.isEmpty(info.getBelongFfhPkg())) {
                                                    tipFFh = MultiPayUtil.isMultiOverdue(context, info.getBelongFfhPkg());
                                                }
                                            }

                                        }
                                        if (isContrain) {
                                            ToastUtil.showToastByType(context, 2);
                                        } else {
                                            if (tipFFh) {
                                                ToastUtil.showToastByType(context, 3);
                                            }

                                        }
                                    }
                                } else if (outerStatus == 3) {
                                    ToastUtil.showToastByType(context, 1);
                                }

                            }
                        });
                    }
                    break;
                }
            }
            // Records the view actually returned, possibly null, so the recycle check above can
            // match it on the next call for this position.
            viewMap.put(position, convertView);
            return convertView;
        }
    }
}
