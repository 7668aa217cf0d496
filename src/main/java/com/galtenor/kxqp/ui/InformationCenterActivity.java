/*
 * Hosts the message list and decides what happens when a push-message item is opened. The list
 * itself is managed by an InformationCenterActivityHelperImpl subclass created in an instance
 * initializer, which shows a loading dialog while the list loads and shows or hides the clear
 * button by whether the list is empty. Item clicks go through a chain of PushItemHandler objects,
 * each built for one PushItem type and linked in onCreate, and each routes the item to one of the
 * private open or check methods. Every route reports a statistics event through reportPushEvent
 * with its own action code, which is replaced by 9 for manufacturer pushes.
 */
package com.galtenor.kxqp.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.android.spush.PushItem;
import com.galtenor.kxqp.res.R;
import com.galtenor.app.AppUtils;
import com.galtenor.kxqp.bean.InfoItemBean;
import com.galtenor.kxqp.bean.InfoItemBeanChild;
import com.galtenor.kxqp.info.DualaidApkInfoUser;
import com.galtenor.kxqp.info.PhoneInfoUser;
import com.galtenor.kxqp.pay.ali.NewPayVipActivity;
import com.galtenor.kxqp.push.PushLoader;
import com.galtenor.kxqp.push.handler.PushItemHandler;
import com.galtenor.kxqp.sdk.StatisticsManager2;
import com.galtenor.kxqp.swipe.GlobalConfigManager;
import com.galtenor.kxqp.util.CommonData;
import com.galtenor.kxqp.util.ApkUpdateUtils;
import com.galtenor.kxqp.util.PayPathManager;
import com.galtenor.kxqp.util.ProgressDialogHelper;
import com.galtenor.kxqp.util.SpAesUtil;
import com.galtenor.kxqp.util.ToastUtil;
import com.galtenor.kxqp.util.VersionInfo.ChannelInfo;

import java.io.File;
import java.util.List;

/**
 * <p> 通知主页面</p>
 */
public class InformationCenterActivity extends BaseActivity {
    Context context;
    private InformationCenterActivityHelper listController;

    {
        // Created in an instance initializer so listController exists before onCreate uses it; the
        // anonymous subclass supplies the loading dialog, the toast and the detail class.
        listController = new InformationCenterActivityHelperImpl() {
            ProgressDialogHelper progressHelper;

            @Override
            protected void initList() {
                // The dialog is only created when none is held, so repeated initList calls before
                // onLoaded show a single dialog.
                if (progressHelper == null) {
                    progressHelper = ProgressDialogHelper.getInstance();
                    progressHelper.setContext(activity);
                    progressHelper.showProgressDialog("loading3");
                }
            }

            @Override
            protected void onLoaded() {
                // Dismissing and nulling the helper lets the next initList show a fresh dialog.
                if (progressHelper != null) {
                    progressHelper.dismissProgressDialog();
                    progressHelper = null;
                }
                // The clear button (the helper's switchView) is hidden for an empty list and shown
                // otherwise, and only when AppStateHelper is enabled and both list and button
                // exist; onChange below repeats the same rule after deletions.
                if (AppStateHelper.isEnabled()) {
                    List list = listController.infos;
                    Log.d("InformationCenter", "onResume: list=" + list);
                    View clearButton = listController.switchView;
                    if (list != null && clearButton != null) {
                        if (list.isEmpty()) {
                            clearButton.setVisibility(View.GONE);
                        } else {
                            clearButton.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }

            @Override
            public void showMessage(Context context, String msg) {
                ToastUtil.showToast(context, msg);
            }

            @Override
            protected Class getDetailClass() {
                return MainActivity.class;
            }
        };
    }

    /**
     * Field names do not match what the handlers do: this one serves VIP_TYPE and opens the pay
     * page.
     */
    PushItemHandler targetListener =
            new PushItemHandler(PushItem.VIP_TYPE) {
                @Override
                public void handle(InfoItemBean item) {
                    openPayPage(item.getIndex());
                }
            };

    /**
     * Serves ACTIVITY_TYPE and routes to handleOfficialActivity, which picks a destination by
     * sub-type.
     */
    PushItemHandler contentListener =
            new PushItemHandler(PushItem.ACTIVITY_TYPE) {
                @Override
                public void handle(InfoItemBean item) {
                    handleOfficialActivity(item);
                }
            };

    PushItemHandler versionListener =
            new PushItemHandler(PushItem.UPDATE_TYPE) {
                @Override
                public void handle(InfoItemBean item) {
                    checkVersionUpdate(item);
                }
            };

    /**
     * Serves NEWS_TYPE and opens the content page.
     */
    PushItemHandler officialListener =
            new PushItemHandler(PushItem.NEWS_TYPE) {
                @Override
                public void handle(InfoItemBean item) {
                    openContentPage(item);
                }
            };

    /**
     * Batch and target messages both open the detail page, reporting 5 and 6 respectively before
     * opening.
     */
    PushItemHandler infoDetailListener =
            new PushItemHandler(PushItem.BATCH_TYPE) {
                @Override
                public void handle(InfoItemBean item) {
                    reportPushEvent(5, item.getIndex());
                    openInfoDetail(item);
                }
            };

    PushItemHandler messageListener =
            new PushItemHandler(PushItem.TARGET_TYPE) {
                @Override
                public void handle(InfoItemBean item) {
                    reportPushEvent(6, item.getIndex());
                    openInfoDetail(item);
                }
            };

    PushItemHandler jumpListener =
            new PushItemHandler(PushItem.SKIP_TARGET_TYPE) {
                @Override
                public void handle(InfoItemBean item) {
                    openTargetActivity(item);
                }
            };


    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        context = this;
        Log.d("InformationCenter", "onCreate: ");
        // The handlers are linked with setNext in this order and the head, targetListener, is the
        // one given to the helper, so an item is offered to the chain starting from the VIP
        // handler.
        targetListener.setNext(contentListener)
                .setNext(versionListener)
                .setNext(officialListener)
                .setNext(infoDetailListener)
                .setNext(messageListener)
                .setNext(jumpListener);
        listController.setPushCallback(targetListener);
        // The callback is set before initActivity, and the change listener right after it.
        listController.initActivity(this);
        listController.setListener(new InformationCenterActivityHelper.Listener() {
            @Override
            public void onChange() {
                if (AppStateHelper.isEnabled()) {
                    List list = listController.infos;
                    Log.d("InformationCenter", "deleteInfoItemsCallBack: list=" + list);
                    View clearButton = listController.switchView;
                    if (list != null && clearButton != null) {
                        if (list.isEmpty()) {
                            clearButton.setVisibility(View.GONE);
                        } else {
                            clearButton.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent reaching this existing instance reloads the list from that intent instead
        // of creating another activity.
        listController.reload(intent);
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        // Back handling is left entirely to the helper; super.onBackPressed is not called here.
        listController.onBack();
    }


    /**
     * 为Intent消息打开目标Activity
     */
    private void openTargetActivity(InfoItemBean item) {
        Log.d("InformationCenter", "targetActivity = " + item.getTargetActivity());
        // The event is reported before the empty check, so an item without a target activity is
        // still counted as action 7.
        reportPushEvent(7, item.getIndex());
        if (TextUtils.isEmpty(item.getTargetActivity())) {
            return;
        }

        try {
            Intent intent = new Intent();
            // The target is a class name inside this package; a name that does not resolve throws
            // on startActivity, which the catch below prints and ignores.
            intent.setComponent(new ComponentName(getPackageName(), item.getTargetActivity()));
            startActivity(intent);
            overridePendingTransition(R.anim.slide_left_in,
                    R.anim.slide_left_out);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 打开信息详情页面
     */
    private void openInfoDetail(InfoItemBean item) {
        Intent intent = new Intent();
        // The title, content and tail extras match the keys InfoDetailActivity reads; no
        // notification extra is passed, so that page does not report a notification click.
        intent.setComponent(new ComponentName(getPackageName(), "com.galtenor.kxqp.ui.InfoDetailActivity"));
        intent.putExtra("message_title", item.getTitle());
        intent.putExtra("message_content", item.getContent());
        intent.putExtra("message_tail", item.getTail());
        startActivity(intent);
        overridePendingTransition(R.anim.slide_left_in,
                R.anim.slide_left_out);
    }

    /**
     * 打开内容更新页面
     */
    private void openContentPage(InfoItemBean item) {
        reportPushEvent(4, item.getIndex());

        Intent intent = new Intent();
        // With a URL the item opens in the web view page; without one it opens the
        // JrttContentActivity class by name.
        if (!TextUtils.isEmpty(item.getUrl())) {
            intent.setComponent(new ComponentName(getPackageName(), "com.galtenor.kxqp.ui.PayWebViewActivity"));
            intent.putExtra("click_url", item.getUrl());
        } else {
            intent.setComponent(new ComponentName(getPackageName(), "com.galtenor.kxqp.stream.JrttContentActivity"));
        }
        startActivity(intent);
        overridePendingTransition(R.anim.slide_left_in,
                R.anim.slide_left_out);
    }

    private boolean checkVersionUpdate(InfoItemBean item) {
        int apkVersion = DualaidApkInfoUser.getApkVersion(context);
        // A verCode that cannot be parsed leaves this at 0, so any installed version counts as
        // current: for example "abc" gives 0 and the toast below is shown.
        int newestVersion = 0;
        String verCode = item.getVerCode();
        try {
            newestVersion = Integer.parseInt(verCode);
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        // For example, installed 120 and verCode "125" continue to the download check, while 125
        // and "125" stop here with the already-latest toast and return true.
        if (apkVersion >= newestVersion) {
            ToastUtil.showToast(context, context.getString(R.string.now_is_the_last_version));
            return true;
        }
        reportPushEvent(2, item.getIndex());

        //检查是否已经下载新版本
        String pkgDir = null;
        // Downloaded packages are looked for in the public Downloads directory when external
        // storage is mounted, otherwise in the app's data directory.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            pkgDir = Environment.getExternalStorageDirectory().getPath() +
                    "/" + Environment.DIRECTORY_DOWNLOADS + "/";
        } else {
            pkgDir = context.getApplicationInfo().dataDir + "/";
        }
        Log.d("InformationCenter", "pkgDir = " + pkgDir);
        // The expected file name is the item's MD5 in lowercase plus ".apk".
        File file = new File(pkgDir + item.getMd5().toLowerCase() + ".apk");
        if (file.exists()) {
            String fileMd5 = AppUtils.getInstance().getFileMd5(file.getAbsolutePath());
            Log.d("InformationCenter", "fileMd5 = " + fileMd5);
            // The comparison ignores case on both sides; only a matching file is installed, and a
            // mismatch falls through to the web page as if nothing were downloaded.
            if (TextUtils.equals(fileMd5.toLowerCase(), item.getMd5().toLowerCase())) {
                ApkUpdateUtils.startInstall(context, file);
                return true;
            }
        }

        Intent intent2 = new Intent();
        intent2.setComponent(new ComponentName(getPackageName(), "com.galtenor.kxqp.ui.PayWebViewActivity"));
        // When no check-version URL is configured nothing is opened, and false is still returned;
        // the handler ignores the return value.
        if (!TextUtils.isEmpty(CommonData.CHECK_VERSION_URL)) {
            intent2.putExtra("click_url", CommonData.CHECK_VERSION_URL);
            intent2.putExtra("check_version", true);
            intent2.putExtra("from", "new_version");
            startActivity(intent2);
            overridePendingTransition(R.anim.slide_left_in,
                    R.anim.slide_left_out);
        }
        return false;
    }

    /**
     * 消息跳转
     */
    private void handleOfficialActivity(InfoItemBean item) {
        reportPushEvent(3, item.getIndex());
        String type = item.getTargetActivity();
        Log.d("InformationCenter", "officalActivityHandle: subType = " + type);
        Intent intent = null;
        // The sub-type is carried in the item's target-activity field: "1" opens the encourage web
        // page, "2" the pay page, "3" the ad award page, and anything else goes to the account or
        // URL handling below.
        if ("1".equals(type)) {
            //跳转到激励页面
            if (!TextUtils.isEmpty(item.getUrl())) {
                // Without a URL, sub-type "1" builds no intent.
                intent = new Intent(context, PayWebViewActivity.class);
                // Channel ids are appended with "?", or with "&" when the URL already carries a
                // query string.
                String url = item.getUrl() + (item.getUrl().contains("?") ? "&" : "?") +
                        "chid=" + ChannelInfo.getApkMainCh(context) +
                        "&subchid=" + ChannelInfo.getApkSubCh(context);
                intent.putExtra("from", "encourage");
                intent.putExtra("click_url", url);
            }
        } else if ("2".equals(type)) {
            //跳转到付费页面
            if (GlobalConfigManager.isNewPayVipEnabled(context)) {
                // Both branches open NewPayVipActivity, either by component name or by class,
                // depending on the global config flag.
                intent = new Intent();
                intent.setComponent(new ComponentName(context, "com.galtenor.kxqp.pay.ali.NewPayVipActivity"));
            } else {
                intent = new Intent(context, NewPayVipActivity.class);
            }

            //保存索引
            PayPathManager.getInstance().setPayIndex(context, item.getIndex());
        } else if ("3".equals(type)) {
            // Without a network the user gets a toast and nothing is launched.
            if (!PhoneInfoUser.isNetworkAvailable(context)) {
                ToastUtil.showToast(context,
                        context.getString(R.string.network_unavailable));
                return;
            }

            //跳转到广告奖励页面
            intent = new Intent(context, AdAwardActivity.class);
        } else {
            //跳转赠送公众号、或者跳到浏览器界面
            Log.d("InformationCenter", "officalActivityHandle: " + item.toString());
            // Only InfoItemBeanChild items carry the wx and web flags; other items reach the
            // launch step with no intent built.
            if (item instanceof InfoItemBeanChild) {
                InfoItemBeanChild firstItem = (InfoItemBeanChild) item;
                if (firstItem.getWx() == 1) {
                    int result = OfficalAccountManagerActivity.checkWechat(context);
                    Log.d("InformationCenter", "handle: result = " + result);
                    // A negative checkWechat result or an empty URL ends with a toast instead of
                    // opening the account page.
                    if (result < 0 || TextUtils.isEmpty(firstItem.getUrl())) {
                        ToastUtil.showToast(context, context.getString(
                                R.string.jump_to_wechat_offical_account));
                        return;
                    }
                    intent = new Intent(context, OfficalAccountManagerActivity.class);
                    intent.putExtra("url", firstItem.getUrl());
                } else {
                    if (!TextUtils.isEmpty(firstItem.getUrl())) {
                        // web == 1 hands the URL to any app that handles ACTION_VIEW; otherwise it
                        // opens in the in-app web view together with the stored user id.
                        if (firstItem.getWeb() == 1) {
                            intent = new Intent("android.intent.action.VIEW");
                            Uri content_url = Uri.parse(firstItem.getUrl());
                            intent.setData(content_url);
                        } else {
                            intent = new Intent(context, PayWebViewActivity.class);
                            intent.putExtra("click_url", firstItem.getUrl());
                            intent.putExtra("uid", SpAesUtil.getInstance().getUserId(context));
                        }
                    }
                }
            }
        }

        // Launch failures are caught and printed, so a failed launch leaves the user on the list.
        try {
            startActivity(intent);
            overridePendingTransition(R.anim.slide_left_in,
                    R.anim.slide_left_out);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void openPayPage(int index) {
        // The pay path 2 and item index are stored before the pay page starts.
        PayPathManager.getInstance().setPayPath(context, 2);
        PayPathManager.getInstance().setPayIndex(context, index);
        Intent intent = new Intent();
        if (GlobalConfigManager.isNewPayVipEnabled(context)) {
            intent.setComponent(new ComponentName(context, "com.galtenor.kxqp.pay.ali.NewPayVipActivity"));
        } else {
            intent.setClass(context, NewPayVipActivity.class);
        }
        startActivity(intent);
        // Besides the push report (action 1), a separate event with action 64000 and value 2 is
        // sent without a category.
        reportPushEvent(1, index);
        StatisticsManager2.getInstance().newBuilder()
                .setAction(64000)
                .setValue(2)
                .build()
                .send(context);
    }

    private void reportPushEvent(int action, int index) {
        // Manufacturer pushes override the caller's action: for example, a content page open (4)
        // for such an index is reported as 9.
        if (PushLoader.checkIsManufacturerPush(context, index)) {
            action = 9;
        }

        // All push reports use category 106 with the item index as the value.
        StatisticsManager2.getInstance().newBuilder()
                .setCategory(106)
                .setAction(action)
                .setValue(index)
                .build()
                .send(context);
    }
}
