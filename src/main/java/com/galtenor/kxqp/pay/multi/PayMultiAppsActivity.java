/*
 * Shows a paged purchase screen for engine slots: order data is fetched from the server on an IO
 * thread, decoded, and turned into one MultiOrderFragment tab per engine, plus one extra tab when
 * slots remain. A payment selection dialog sends the user to one of several payment backends. Each
 * backend reports back through callbacks that post Messages to the main-thread handler, which
 * shows toasts, records statistics and calls refreshPayData to rebuild the tabs. Fields such as
 * payParams, pendingRefresh, activePay, payFinished and waitingWechatPay carry state between the
 * dialog, the callbacks, onActivityResult and onResume. After a purchase, if the last engine's
 * package is missing, its APK is downloaded and progress broadcasts are passed on to the
 * downloader.
 */
package com.galtenor.kxqp.pay.multi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.galtenor.kxqp.res.R;
import com.galtenor.app.AppUtils;
import com.galtenor.app.VersionManager;
import com.galtenor.kxqp.baseinterface.OppoPayCallBack;
import com.galtenor.kxqp.common.OppoManager;
import com.galtenor.kxqp.common.PrefsHelper;
import com.galtenor.kxqp.info.PhoneInfoUser;
import com.galtenor.kxqp.pay.BasePay;
import com.galtenor.kxqp.pay.PayCallBack;
import com.galtenor.kxqp.pay.PayCallBackImpl;
import com.galtenor.kxqp.pay.PayHandleUtil;
import com.galtenor.kxqp.pay.PaySelectDialogFragment;
import com.galtenor.kxqp.pay.PayType;
import com.galtenor.kxqp.pay.VipManager;
import com.galtenor.kxqp.pay.jd.PayCallbacks;
import com.galtenor.kxqp.pay.jd.PayLauncher;
import com.galtenor.kxqp.pay.jd.PayResponse;
import com.galtenor.kxqp.pay.ali.NewPayVipActivity;
import com.galtenor.kxqp.pay.ali.PayResult;
import com.galtenor.kxqp.pay.ali.PayUtil;
import com.galtenor.kxqp.pay.share.ShareUtil;
import com.galtenor.kxqp.sdk.PageMonitor;
import com.galtenor.kxqp.sdk.StatisticsManager2;
import com.galtenor.kxqp.ui.BaseFragmentActivity;
import com.galtenor.kxqp.ui.MainActivity;
import com.galtenor.kxqp.ui.ToastUtil;
import com.galtenor.kxqp.util.ApkDownloader;
import com.galtenor.kxqp.util.CommonData;
import com.galtenor.kxqp.util.DebugLog;
import com.galtenor.kxqp.util.DefaultUtils;
import com.galtenor.kxqp.util.FlavorUtil;
import com.galtenor.kxqp.util.HttpRequestHelper;
import com.galtenor.kxqp.util.JsonBuilder;
import com.galtenor.kxqp.util.PayPathManager;
import com.galtenor.kxqp.util.PermissionRequester;
import com.galtenor.kxqp.util.SpAesUtil;
import com.galtenor.kxqp.util.ThreadPoolManager;
import com.galtenor.kxqp.util.TouTiaoApiUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PayMultiAppsActivity extends BaseFragmentActivity {

  private static final String TAG = "PayMultiAppsActivity";
  /**
   * Main-looper handler that lets background threads and SDK callbacks touch views and show
   * toasts. It dispatches on msg.what: 1 carries a result map from the PayType 1 backend; 3
   * carries the delayed status query outcome in arg1; 10 carries a PayCallBack result code in
   * arg1; 13 retries toOppoPay; 16 carries a JSON string from PayLauncher.
   */
  Handler handler = new Handler(Looper.getMainLooper()) {
    @Override
    public void handleMessage(Message msg) {
      super.handleMessage(msg);
      switch (msg.what) {
        case 1:
          // msg.obj must be a Map<String, String>, as posted by the type 1 callback in option
          // 1000; any other object fails the cast with ClassCastException.
          PayResult payResult = new PayResult((Map<String, String>) msg.obj);
          String resultStatus = payResult.getResultStatus();
          String sign = payResult.getSign();
          String result = payResult.getResult();
          String orderInfo = payResult.getTimestamp();
          String tradeNo = payResult.getTradeNo();
          String outTradeNo = payResult.getOutTradeNo();
          String status = payResult.getResultStatus();
          Log.d(TAG, "resultStatus = " + resultStatus);
          // 判断resultStatus 为9000则代表支付成功
          if (TextUtils.equals(resultStatus, "9000")) {
            PageMonitor.report(context, 19);//页面埋点
            PayPathManager.getInstance().doStatisticOperationDefault(context);//路径
            StatisticsManager2.getInstance().newBuilder().pageId(132).action(7).event().send(context);//支付埋点统计

            // The success status alone only records statistics. The toast, the expiry reset, the
            // saved trade numbers and the refresh happen only when both sign and result are
            // non-empty.
            if (!TextUtils.isEmpty(sign) && !TextUtils.isEmpty(result)) {
              PayUtil.verifySign(result, sign,
                  "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDDI6d306Q8fIfCOaTXyiUeJHkrIvYISRcc73s3vF1ZT7XN8RNPwJxo8pWaJMmvyTn9N4HQ632qJBVHf8sxHi/fEsraprwCtzvzQETrNRwVxLO5jVmRGi60j8Ue1efIlzPXV9je9mkjzOmdssymZkh2QhUrCmZYI/FCEa3/cNMW0QIDAQAB",
                  "UTF-8");
              int successStringId = R.string.pay_over_success;
              if (successStringId > 0) {
                ToastUtil.showToastRes(context, successStringId, ToastUtil.duration);
              }
              //支付成功后重置hasexpiration的值，hasexpiration是会员是否到期的标志
              userPrefs.edit().putInt(SpAesUtil.getInstance().getUserId(context)
                  + "HASEXPIRATION", 0).commit();
              // The trade number, our order number and the timestamp go to the preferences behind
              // alipayEditor, and each put is committed synchronously before refreshPayData runs.
              alipayEditor.putString("aliTrade", tradeNo).commit();
              alipayEditor.putString("ourTrade", outTradeNo).commit();
              alipayEditor.putString("timestamp", orderInfo).commit();
              refreshPayData();
            }
          } else if (TextUtils.equals(resultStatus, "8000")
              || TextUtils.equals(resultStatus, "6004")) {
            // These two statuses leave the outcome undecided, so a background thread waits 5
            // seconds, asks the server and answers through message 3.
            checkPayStatusDelayed();
          } else {
            PageMonitor.report(context, 20);//页面埋点
            int tipResId;
            // Status 6001 gives the cancel tip and statistics action 8; every other status gives
            // the generic failure tip and action 9.
            if (TextUtils.equals(resultStatus, "6001")) {
              tipResId = R.string.pay_cancel;
              StatisticsManager2.getInstance().newBuilder().pageId(132).action(8).event().send(context);
            } else {
              tipResId = R.string.pay_over_exception1;
              StatisticsManager2.getInstance().newBuilder().pageId(132).action(9).event().send(context);
            }
            if (tipResId > 0) {
              ToastUtil.showToastRes(context, tipResId, ToastUtil.duration);
            }
          }
          break;
        case 3:
          int arg1 = msg.arg1;
          // arg1 3 means the server confirmed a VIP type, as set in checkPayStatusDelayed. Value 4
          // means the query failed or the type was outside 1 to 3. Any other value falls through
          // to the exception3 tip.
          if (arg1 == 3) {
            //服务器已返回支付成功
            PageMonitor.report(context, 19);//页面埋点
            PayPathManager.getInstance().doStatisticOperationDefault(context);//路径
            StatisticsManager2.getInstance().newBuilder().pageId(132).action(7).event().send(context);//支付埋点统计
            showProgress(false);
            int successStringId = R.string.pay_over_success;
            if (successStringId > 0) {
              ToastUtil.showToastRes(context, successStringId, ToastUtil.duration);
            }
            refreshPayData();
          } else {
            if (arg1 == 4) {
              int failedResId = R.string.pay_over_exception1;
              if (failedResId > 0) {
                ToastUtil.showToastRes(context, failedResId, ToastUtil.duration);
              }
            } else {
              int failedResId = R.string.pay_over_exception3;
              if (failedResId > 0) {
                ToastUtil.showToastRes(context, failedResId, ToastUtil.duration);
              }
            }
            StatisticsManager2.getInstance().newBuilder().pageId(132).action(9).event().send(context);
          }
          break;
        case 10:
          String desc = "";
          int result2 = msg.arg1;
          // arg1 0 means success and triggers a refresh, 1 means cancel and 2 means failure. Any
          // other code leaves desc empty, so no toast appears.
          if (result2 == 0) {
            desc = DefaultUtils.getString(context, "pay_over_success");
            PayPathManager.getInstance().doStatisticOperationDefault(context);//路径
            refreshPayData();
          } else if (result2 == 1) {
            desc = DefaultUtils.getString(context, "pay_cancel");
          } else if (result2 == 2) {
            desc = DefaultUtils.getString(context, "pay_over_exception1");
          }
          if (!TextUtils.isEmpty(desc)) {
            com.galtenor.kxqp.util.ToastUtil.showToast(context, desc);
          }
          break;
        case 13:
          // Retry loop: while toOppoPay returns false (empty payFlag or a request OppoManager
          // refuses), message 13 is rescheduled 1 second later. removeMessages comes first so that
          // at most one retry is queued. The progress overlay is hidden only when the request is
          // accepted.
          if (!toOppoPay(price, payItem, payFlag)) {
            handler.removeMessages(13);
            handler.sendEmptyMessageDelayed(13, 1000L);
          } else {
            showProgress(false);
          }
          break;
        case 16:
          showProgress(false);
          // Progress is hidden before parsing, so a JSONException still clears the overlay;
          // jdTipResId then stays 0 and no toast is shown.
          String infoJson = (String) msg.obj;
          int jdTipResId = 0;
          try {
            JSONObject jObject = new JSONObject(infoJson);
            String payStatus = jObject.optString("payStatus");
            // optString returns an empty string when payStatus is missing, which lands in the
            // default branch and shows no tip.
            switch (payStatus) {
              case "JDP_PAY_SUCCESS":
                jdTipResId = R.string.pay_over_success;
                refreshPayData();
                PayPathManager.getInstance().doStatisticForPaySuccessUserStatus(context);
                break;
              case "JDP_PAY_CANCEL":
              case "JDP_PAY_NOTHING":
                jdTipResId = R.string.pay_cancel;
                break;
              case "JDP_PAY_FAIL":
                jdTipResId = R.string.pay_over_exception1;
                break;
              default:
                jdTipResId = 0;
                break;
            }
          } catch (JSONException e) {
            e.printStackTrace();
          }
          if (jdTipResId > 0) {
            ToastUtil.showToastRes(context, jdTipResId, ToastUtil.duration);
          }
          break;
      }
    }
  };

  /**
   * Set to this activity in onCreate before handleIntent runs, because handleIntent and every
   * later helper pass it as the Context.
   */
  Context context;
  private ImageView backButton;
  private TabHorizontalScrollView tabScrollView;
  private RelativeLayout progressLayout;
  private ImageView progressImage;
  private ViewPager viewPager;
  private VersionManager versionManager;
  private SharedPreferences userPrefs;
  private SharedPreferences alipayPrefs;
  private SharedPreferences.Editor alipayEditor;
  private int backWidth;
  private String packageName;
  private int currentIndex;
  /**
   * Payment object returned by PayLauncher.startPay in toJdPay. onActivityResult hands it exactly
   * one result and then clears it.
   */
  com.galtenor.kxqp.pay.BasePay activePay;
  /**
   * Reset to false when an option is picked and set true when the PayCallBack for options
   * 1001/1005 fires; onResume skips its delayed refresh once this is true.
   */
  boolean payFinished;
  private String addPkg;
  /**
   * Intent extra "type", -1 when absent. initPayTabs uses it to pick the first tab: 0 picks the
   * last tab, 1 the engine matching multiPkg, 2 the first engine not installed.
   */
  private int payType;
  private String multiPkg;
  /**
   * Copied from showUi in showPayDialogOptions. The next updateData clears it and, if the last
   * engine's package is missing, starts its download, so each payment triggers at most one
   * download check.
   */
  private boolean pendingRefresh = false;
  private PageFragmentAdapter pagerAdapter;
  /**
   * Pixel offset from the previous onPageScrolled call, compared with the new offset to decide
   * scrollDirection (-1, 0 or 1).
   */
  private int lastPosition = -1;
  private int scrollDirection = 0;
  private String price;
  private String payFlag;
  private OrderItemNewBean payItem;
  /**
   * oppo统一支付参数信息
   */
  Map<String, String> payParams = null;
  /**
   * Package prefix that download broadcast filenames must start with before their progress is
   * forwarded to the downloader.
   */
  private String downloadPkg = "";
  private ApkDownloader downloader;
  /**
   * Set only for option 1005. onResume consumes it once to query orders again after returning from
   * the external payment app.
   */
  boolean waitingWechatPay;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    context = this;
    Intent intent = getIntent();
    // Runs after context is assigned and before the layout is set. If it redirects and calls
    // finish(), onCreate still runs to the end, because finish() only schedules teardown.
    handleIntent(intent);
    packageName = getPackageName();
    // Below SDK 11 mode 0 is used; from 11 on MODE_MULTI_PROCESS, so values written by other
    // processes are read again.
    userPrefs = getSharedPreferences("USERINFO", Build.VERSION.SDK_INT < 11 ? 0 : Context.MODE_MULTI_PROCESS);
    alipayPrefs = getSharedPreferences("alipay", Build.VERSION.SDK_INT < 11 ? 0 : Context.MODE_MULTI_PROCESS);
    alipayEditor = context.getSharedPreferences("alipay", Build.VERSION.SDK_INT < 11 ? 0 : Context.MODE_MULTI_PROCESS).edit();
    int layoutId = FlavorUtil.getLayoutId(context, "activity_pay_multi_apps");
    setContentView(layoutId);
    // OppoManager must be initialised before toOppoPay can call its pay method.
    OppoManager.getInstance().init(context.getApplicationContext());
    versionManager = VersionManager.getInstance();
    versionManager.init(context);
    // The views must exist before loadPayData posts initPayTabs, and the receiver must be
    // registered before any download can broadcast progress.
    initViews();
    registerDownloadReceiver();
    StatisticsManager2.getInstance().newBuilder().description("防封号引擎购买页面的展示数").eventId(54000).action(7).display().send(context);//支付埋点统计
    // initPayTabs, reached from here, is the only place the pagerAdapter is created; updateData
    // reuses it, so refreshPayData relies on this first load having succeeded.
    loadPayData();
    AppUtils.checkMultiPayAndUpdateApp(context);
    PayPathManager.reportPassBackParams(this);
  }

  private void handleIntent(Intent intent) {
    if(intent == null){
      return;
    }
    addPkg = intent.getStringExtra("add_pkg");
    String from = intent.getStringExtra("from");
    payType = intent.getIntExtra("type", -1);
    multiPkg = intent.getStringExtra("multi_pkg");
    // With no slots left the page stays as it is; the redirect below only happens while slots
    // remain.
    if(!MultiPayUtil.hasMultiSlotsLeft(context)){
      return;
    }
    // Reads from getIntent() rather than the parameter; onNewIntent calls setIntent first, so both
    // give the same extra.
    String mAddPkg = getIntent().getStringExtra("add_pkg");
    DebugLog.debug(TAG, "onCreate from = " + from);
    // Coming from "multi", type 2 goes to MainActivity carrying add_pkg. Other types go to
    // NewPayVipActivity unless checkMultiEngineShow returns true, in which case this page stays.
    // Both redirects finish this activity.
    if(TextUtils.equals(from, "multi")){
      Intent intent2 = new Intent();
      if(payType == 2){
        intent2.setClass(context, MainActivity.class);
        intent2.putExtra("from","multi_import_ffh");
        intent2.putExtra("add_pkg", mAddPkg);
      } else {
        if(MultiPayUtil.checkMultiEngineShow(context)){
          return;
        }
        intent2.setClass(context, NewPayVipActivity.class);
        intent2.putExtra("from","upgrade_svip");
      }
      intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      startActivity(intent2);
      finish();
    }
  }


  @Override
  protected void onResume() {
    super.onResume();
    Log.d(TAG, "onResume: ");
    // Once downloadMultiApk has set the flag, every later resume removes the saved multi_first_pkg
    // key; the flag is never cleared.
    if(fakeDevicePending) {
      PrefsHelper.remove(context, "about_fake_device", "multi_first_pkg");
    }
    // After returning from the option 1005 payment app, wait 1 second; if no PayCallBack has
    // reported by then, query the order data again so the tabs reflect the payment.
    if (waitingWechatPay) {
      waitingWechatPay = false;
      ThreadPoolManager.postToMainDelayed(new Runnable() {
        @Override
        public void run() {
          if(!payFinished) {
            refreshPayData();
          }
        }
      }, 1000L);
    }
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    Log.d(TAG, "onNewIntent: " + intent);
    if(intent != null) {
      setIntent(intent);
      handleIntent(intent);
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Results reach activePay only once; clearing it means a later, unrelated result is not passed
    // to a finished payment.
    if(activePay != null) {
      activePay.onActivityResult(requestCode, resultCode, data);
      activePay = null;
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    Log.d(TAG, "onRequestPermissionsResult: " + requestCode);
    // For the PermissionRequester.stage request, every permission whose handlePermissionDenied
    // call returns true restarts the download with the downloader's last URL. downloader must
    // already exist, which downloadMultiApk ensures.
    if(requestCode == PermissionRequester.stage) {
      int length = permissions.length;
      for(int i = 0; i < length; i++) {
        String permission = permissions[i];
        if(PermissionRequester.handlePermissionDenied(context, requestCode, permission, grantResults[i])) {
          downloader.download(context, downloader.getDownloadUrl());
        }
      }
    }
  }

  /**
   * 重新拉取多开付费数据并刷新页面
   */
  private void refreshPayData() {
    // Push registration runs on each refresh, and its response is only logged.
    TouTiaoApiUtil.pushRegist(context, TouTiaoApiUtil.getParams(context, "1"), new TouTiaoApiUtil.ResultCallback() {
      @Override
      public void onResult(String response) {

        Log.d(TAG, "pushRegist onSuccess: " + response);
      }
    });
    ThreadPoolManager.executeIo(new Runnable() {
      @Override
      public void run() {
        // Blocking network query, which is why it runs through executeIo instead of on the main
        // thread.
        String resul = versionManager.queryPayMultiOrder(true);
        // An empty reply, or one equal to the literal "YWc=" ignoring case, counts as a server
        // error and shows a toast.
        if (TextUtils.isEmpty(resul)
            || resul.equalsIgnoreCase("YWc=")) {
          handler.post(new Runnable() {
            @Override
            public void run() {
              com.galtenor.kxqp.util.ToastUtil.showToast(context,
                  R.string.server_exception);
            }
          });
        } else {
          // The reply is decoded with CommonData.AESKey, then updateData is posted to the handler
          // so the views change on the main thread.
          String decrypt = PayUtil.xorDecode(resul, CommonData.AESKey, "utf-8");
          Log.d(TAG, "result = " + resul + "\ndecrypt =" + decrypt);
          try {
            handler.post(new Runnable() {
              @Override
              public void run() {
                updateData(decrypt);
              }
            });
          } catch (Exception e) {
            e.printStackTrace();
            handler.post(new Runnable() {
              @Override
              public void run() {
                com.galtenor.kxqp.util.ToastUtil.showToast(context,
                    R.string.server_exception);
              }
            });
          }
        }
      }
    });
  }

  private void updateData(String data) {
    Log.d(TAG, "updateData: decrypt=" + data);
    // An empty decoded reply falls back to PayUtil.getOrderInfo; only a null result from either
    // source ends in the error toast.
    if (TextUtils.isEmpty(data)) {
      data = PayUtil.getOrderInfo(context);
    }
    if (data == null) {
      com.galtenor.kxqp.util.ToastUtil.showToast(context,
          R.string.server_exception);
      return;
    }
    // Rebuilds the tabs in the existing adapter and restores currentIndex, so the user stays on
    // the tab they were viewing. For example, 2 engines with num 3 gives 3 tabs.
    int tabCount = getTabCount(data);
    tabScrollView.initDatas(tabCount, backWidth);
    List<Fragment> fragments = getFragments(data);
    pagerAdapter.setFragments(fragments);
    viewPager.setCurrentItem(this.currentIndex);
    tabScrollView.setCurrentIndex(this.currentIndex);
    JSONArray engineJSONArray = getEngineArray(data);
    // Only the last entry of the engine list is checked; its posId is looked up in the engine
    // sparse array to get the package to test.
    if (engineJSONArray != null && engineJSONArray.length() > 0) {
      //取最后一个引擎的信息
      MultiInfoBean multiInfoBean = MultiPayUtil.parseMultiInfo(
          engineJSONArray.optJSONObject(engineJSONArray.length() - 1).toString());
      String enginePkg = AppUtils.getMultiEngineSparse(context, false).get(multiInfoBean.getPosId());
      Log.d(TAG, "updateData: multiPkg=" + enginePkg);
      // The flag is cleared before the install check, so only the first refresh after a payment
      // dialog can start a download.
      if (pendingRefresh) {
        pendingRefresh = false;
        if (!AppUtils.isAppInstalled(context, enginePkg)) {
          downloadMultiApk(multiInfoBean.getDurl(), multiInfoBean.getMpkg());
        }
      }
    }
  }

  private void initViews() {
    int backId = R.id.back;
    if (backId != 0) {
      backButton = (ImageView) findViewById(backId);
    }
    // Measuring with UNSPECIFIED gives the back button's natural width before any layout pass;
    // that width is later passed to tabScrollView.initDatas.
    int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
    int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
    backButton.measure(widthSpec, heightSpec);
    backWidth = backButton.getMeasuredWidth();
    Log.e(TAG, backWidth + "," + backButton.getMeasuredHeight());
    tabScrollView = (TabHorizontalScrollView) findViewById(R.id.horizontal_view);
    progressLayout = (RelativeLayout) findViewById(R.id.progress_layout);
    progressImage = (ImageView) findViewById(R.id.progerss_img);
    viewPager = (ViewPager) findViewById(R.id.multi_view_pager);
    bindListeners();
  }

  private void loadPayData() {
    boolean isConnected = PhoneInfoUser.isNetworkAvailable(this);
    // Offline, only a toast is shown and no tabs or adapter are created.
    if (!isConnected) {
      com.galtenor.kxqp.util.ToastUtil.showToast(context, DefaultUtils.getString(context, "umcsdk_network_error"));
      return;
    }
    // Every posted path below hides the progress overlay again, whether the reply is used or
    // rejected.
    showProgress(true);
    ThreadPoolManager.executeIo(new Runnable() {
      @Override
      public void run() {
        String resul = versionManager.queryPayMultiOrder(true);
        if (TextUtils.isEmpty(resul)
            || resul.equalsIgnoreCase("YWc=")) {
          handler.post(new Runnable() {
            @Override
            public void run() {
              showProgress(false);
              com.galtenor.kxqp.util.ToastUtil.showToast(context,
                  R.string.server_exception);
            }
          });
        } else {
          String decrypt = PayUtil.xorDecode(resul, CommonData.AESKey, "utf-8");
          Log.d(TAG, "qikaixuanresult = " + resul + "\ndecrypt =" + decrypt);
          try {
            handler.post(new Runnable() {
              @Override
              public void run() {
                showProgress(false);
                initPayTabs(decrypt);
              }
            });
          } catch (Exception e) {
            e.printStackTrace();
            handler.post(new Runnable() {
              @Override
              public void run() {
                showProgress(false);
                com.galtenor.kxqp.util.ToastUtil.showToast(context,
                    R.string.server_exception);
              }
            });
          }
        }

      }
    });
  }

  private void bindListeners() {
    backButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        exitPage();
      }
    });
    tabScrollView.setOnItemClickListener(new TabHorizontalScrollView.OnItemClickListener() {
      @Override
      public void onClick(View view, int i) {
        viewPager.setCurrentItem(i);
      }
    });
    // The listener makes the overlay clickable, so taps on it are consumed instead of reaching the
    // views beneath while loading.
    progressLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Log.d(TAG, "progress click");
      }
    });
    viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
      @Override
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Direction comes from comparing successive pixel offsets: for example 120 then 80 gives
        // -1, and 80 then 120 gives 1. A zero offset (page settled) keeps the last direction.
        if(positionOffset != 0) {
          if(lastPosition > positionOffsetPixels) {
            //手指正在向左滑动
            scrollDirection = -1;
          } else if(lastPosition < positionOffsetPixels) {
            //手指正在向右滑动
            scrollDirection = 1;
          }
        }
        lastPosition = positionOffsetPixels;
      }

      @Override
      public void onPageSelected(int position) {
        Log.d(TAG, "onPageSelected: position=" + position);
        // The tab strip gets the direction so it can scroll the matching way. currentIndex is kept
        // so updateData can return to this page after a refresh.
        tabScrollView.updateCurrentIndex(position, scrollDirection);
        currentIndex = position;
      }

      @Override
      public void onPageScrollStateChanged(int state) {

      }
    });
  }

  private void initPayTabs(String data) {
    if (data == null) {
      com.galtenor.kxqp.util.ToastUtil.showToast(context,
          R.string.server_exception);
      return;
    }
    // Builds the fragments first, then creates the adapter here; this is the only place
    // pagerAdapter is assigned.
    List<Fragment> fragments = getFragments(data);

    Log.d(TAG, "initViews: measuredWidth=" + backWidth);
    int tabCount = getTabCount(data);
    tabScrollView.initDatas(tabCount, backWidth);
    pagerAdapter = new PageFragmentAdapter(getSupportFragmentManager(), fragments);
    viewPager.setAdapter(pagerAdapter);

    SparseArray<String> multiEngineSparse = AppUtils.getMultiEngineSparse(context, false);
    int size = multiEngineSparse.size();
    // This local shadows the field; the field is only updated through onPageSelected when
    // setCurrentItem below changes the page.
    int currentIndex = 0;
    Log.d(TAG, "initData: mType=" + payType);
    switch (payType) {
      case 0:
        //默认显示付费引擎，显示位置时最后一个
        currentIndex = tabCount - 1;
        break;
      case 2:
        //默认显示未安装的第一个引擎
        for (int i = 1; i <= size; i++) {
          String pkg = multiEngineSparse.get(i);
          boolean appInstalled = AppUtils.isAppInstalled(context, pkg);
          if (!appInstalled) {
            currentIndex = i - 1;
            break;
          }
        }
        break;
      case 1:
        Log.d(TAG, "initData: multiPkg=" + multiPkg);
        if(!TextUtils.isEmpty(multiPkg)) {
          //续费时默认显示多开数据所对应的引擎
          for (int i = 1; i <= size; i++) {
            // An empty multiPkg, or no match, keeps index 0.
            if (TextUtils.equals(multiPkg, multiEngineSparse.get(i))) {
              currentIndex = i - 1;
              Log.d(TAG, "TYPE_TO_RENEW: currentIndex=" + currentIndex);
              break;
            }
          }
        }
        break;
      default:
        break;
    }
    Log.d(TAG, "initData: currentIndex=" + currentIndex);
    viewPager.setCurrentItem(currentIndex);
  }

  /**
   * 获取引擎tabs的fragment
   */
  private List<Fragment> getFragments(String data) {
    // Engine JSON is keyed by posId-1, so a tab gets the engine whose posId is its index plus 1,
    // not the engine at its list position. For example, an entry with posId 2 fills tab 1.
    int tabCount = getTabCount(data);
    List<Fragment> fragments = new ArrayList<>();
    JSONArray priceJSONArray = getPriceArray(data);
    JSONArray engineJSONArray = getEngineArray(data);
    int length;
    SparseArray<String> engineJsons = new SparseArray();
    if (engineJSONArray != null) {
      length = engineJSONArray.length();
      for (int i = 0; i < length; i++) {
        JSONObject engineJSONObject = engineJSONArray.optJSONObject(i);
        String engine = engineJSONObject.toString();
        MultiInfoBean multiInfoBean = MultiPayUtil.parseMultiInfo(engine);
        engineJsons.put(multiInfoBean.getPosId() - 1, engine);
      }
    } else {
      length = 0;
    }
    Log.d(TAG, "getFragments: engineJsons=" + engineJsons);
    // Without a prices array no fragments are built at all, even when engines exist, which leaves
    // the pager empty.
    if (priceJSONArray != null) {
      // 记录已显示多开付费页
      PrefsHelper.putBoolean(context, "ext_pay_app_info", "show_pay_multi", true);
      DebugLog.debug(TAG, "getFragments mPricesArray = " + priceJSONArray.toString() + ", " + length);
      for (int i = 0; i < tabCount; i++) {
        MultiOrderFragment fragment = new MultiOrderFragment();
        Bundle bundle = new Bundle();
        // Tabs beyond the engine count, such as the extra remaining-slot tab, get no engine_json;
        // a tab whose posId has no entry gets null from the SparseArray.
        if(engineJSONArray != null && length > 0 && i < length) {
          bundle.putString("engine_json", engineJsons.get(i));
        }
        bundle.putString("price_json", priceJSONArray.toString());
        // Every fragment receives the full price array and a "tab" value two above its index, so
        // tab 0 gets 2.
        bundle.putInt("tab", i + 2);
        fragment.setArguments(bundle);
        fragments.add(fragment);
      }
    }
    return fragments;
  }

  private int getTabCount(String data) {
    int tabCount;
    JSONArray engineJSONArray = getEngineArray(data);
    Log.d(TAG, "initData: engineArray1=" + engineJSONArray);
    // Counts engines plus one when num is positive. For example, 2 engines with num 1 gives 3
    // tabs, and with num 0 it gives 2. A code other than 1 gives 0 engines and -1 for num, so 0
    // tabs.
    if (engineJSONArray != null) {
      Log.d(TAG, "initData: engineArray2=" + engineJSONArray.toString());
      tabCount = engineJSONArray.length();
    } else {
      tabCount = 0;
    }
    int remainingNum = getRemainingNum(data);
    if(remainingNum > 0) {
      tabCount += 1;
    }
    return tabCount;
  }

  private JSONArray getPriceArray(String data) {
    JSONArray priceJSONArray = null;
    try {
      JSONObject jsonObject = new JSONObject(data);
      Log.d(TAG, "json =" + jsonObject.toString());
      int code = jsonObject.optInt("code");
      // The reply must carry code 1; a missing "data" object throws JSONException, which is caught
      // and yields null.
      if (code != 1) {
        return null;
      }
      JSONObject dataObject = jsonObject.getJSONObject("data");
      priceJSONArray = dataObject.optJSONArray("prices");
    } catch (JSONException e) {
      e.printStackTrace();
    }
    Log.d(TAG, "getPriceJSONArray: orderData=" + priceJSONArray);
    return priceJSONArray;
  }

  private JSONArray getEngineArray(String data) {
    JSONArray engineJSONArray = null;
    try {
      JSONObject jsonObject = new JSONObject(data);
      int code = jsonObject.optInt("code");
      if (code != 1) {
        return null;
      }
      JSONObject dataObject = jsonObject.getJSONObject("data");
      // The engine list is read from data.engine.list; a missing list gives null, which callers
      // treat as zero engines.
      JSONObject engineJSONObject = dataObject.optJSONObject("engine");
      engineJSONArray = engineJSONObject.optJSONArray("list");
    } catch (JSONException e) {
      e.printStackTrace();
    }
    Log.d(TAG, "getPriceJSONArray: orderData=" + engineJSONArray);
    return engineJSONArray;
  }

  private int getRemainingNum(String data) {
    // -1 marks a code other than 1 or a parse failure; a missing num inside engine gives optInt's
    // 0.
    int remainingNum = -1;
    try {
      JSONObject jsonObject = new JSONObject(data);
      int code = jsonObject.optInt("code");
      if (code != 1) {
        return -1;
      }
      JSONObject dataObject = jsonObject.getJSONObject("data");
      JSONObject engineJSONObject = dataObject.optJSONObject("engine");
      remainingNum = engineJSONObject.optInt("num");
    } catch (JSONException e) {
      e.printStackTrace();
    }
    Log.d(TAG, "getPriceJSONArray: remainingNum=" + remainingNum);
    return remainingNum;
  }

  private boolean toOppoPay(String price, OrderItemNewBean item, String flag) {
    Log.d(TAG, "toOppoPay: " + flag);
    // An empty flag returns false, which makes the handler's message 13 retry a second later.
    if(TextUtils.isEmpty(flag)) {
      Log.d(TAG, "toOppoPay: flag is empty");
      return false;
    }
    // price must be a parseable decimal in the larger currency unit. It is converted to cents by
    // truncation, so "6.5" becomes 650.
    double str = Double.parseDouble(price);
    int countPriceF = (int) (str * 100);
    String outTradeNo = PayHandleUtil.getOutTradeNo(context, flag); // 订单号
    Map<String, String> paramsMap = new HashMap<String, String>();
    paramsMap.put("order_id", outTradeNo); // 订单ID
    paramsMap.put("amount", String.valueOf(countPriceF)); // 金额，单位分
    paramsMap.put("productName", item.getOrderTitle()); // 商品名称

    // The return value only says whether OppoManager accepted the request; the outcome comes later
    // through the callback.
    boolean requestSuccess = OppoManager.getInstance().pay(context, paramsMap, new OppoPayCallBack() {
      @Override
      public void onSuccess(String s) {
        Log.d(TAG, "onSuccess: " + s);
        StatisticsManager2.getInstance().newBuilder().description("Oppo支付成功").eventId(71000)
            .action(2).event().report(context);
        int successStringId = R.string.pay_over_success;
        if (successStringId > 0) {
          ToastUtil.showToastRes(context, successStringId, ToastUtil.duration);
        }
        PayPathManager.getInstance().doStatisticOperationDefault(context);//路径
        StatisticsManager2.getInstance().newBuilder().pageId(132).action(11).event().send(context);//支付埋点统计
        //支付成功后重置hasexpiration的值，hasexpiration是会员是否到期的标志
        userPrefs.edit().putInt(SpAesUtil.getInstance().getUserId(context)
            + "HASEXPIRATION", 0).commit();
        refreshPayData();
      }

      // Failure only records statistics with the error code and message; the user sees no toast
      // from this path.
      @Override
      public void onFailure(String s, int i) {
        Log.d(TAG, "onFailure: " + i +", " + s);
        String params = JsonBuilder.getInstance()
            .newObject()
            .put("errorCode", i)
            .put("errorMsg", s)
            .build();
        StatisticsManager2.getInstance().newBuilder().description("Oppo支付失败").eventId(71000)
            .action(3).params(params).report(context);
      }

      // Falls back to this app's own selection dialog, reusing payParams saved by an earlier
      // showPayDialogOptions call, with the open-card option off. payParams must already be set,
      // or params.get fails.
      @Override
      public void onUseOhterPay() {
        showPayDialogOptions(payParams, item, flag, pendingRefresh, false);
        StatisticsManager2.getInstance().newBuilder().description("Oppo支付发生未知错误调起自有支付").eventId(71000)
            .action(4).error().report(context);
      }
    });
    if(!requestSuccess) {
      return false;
    }
    return true;
  }

  /**
   * 支付选择
   * @param params 支付参数
   * @param item 订单属性的一些信息
   * @param flag 支付标识
   */
  public void showPayDialog(Map<String, String> params, OrderItemNewBean item, String flag, boolean showUi) {
    // The public entry always enables the open-card option; toOppoPay's fallback passes false
    // instead.
    showPayDialogOptions(params, item, flag, showUi, true);
  }

  public void showPayDialogOptions(Map<String, String> params, OrderItemNewBean item, String flag, boolean showUi, boolean showOpenCard) {
    // Saved so the Oppo fallback can reopen the dialog with the same amounts.
    payParams = params;
    String needPayMoney = params.get("needPayMoney");
    String favourableMoney = params.get("favourableMoney");
    String originMoney = params.get("originMoney");

    // Carries the caller's showUi into pendingRefresh, so the next updateData after this payment
    // may download the engine.
    pendingRefresh = showUi;
    Log.d(TAG, "needPayMoney = " + needPayMoney + ", favourableMoney = " + favourableMoney + ", originMoney = " + originMoney);
    Log.d(TAG, "showPayUI: " + showOpenCard + ", " + PayUtil.isOppoPaySwitchOn() + ", " + AppUtils.isPayUiEnabled());
    PaySelectDialogFragment dialog = new PaySelectDialogFragment();
    dialog.setPayParams(params);
    dialog.setListener(new PaySelectDialogFragment.PaySelectListener() {
      @Override
      public void onPayOptionClicked(int type) {
        Log.d(TAG, "type = " + type + ", =" + item.getOrderVid());
        // Each selection resets both flags, so state from an earlier attempt cannot affect this
        // one.
        waitingWechatPay = false;
        payFinished = false;
        int jdPayType = -1;
        com.galtenor.kxqp.pay.BasePay basePay = null;
        Map<String, Object> payParams;
        switch (type) {
          case 1000:
            basePay = PayType.getPayByType(context, 1);
            if (basePay != null) {
              // An empty flag aborts silently, without a toast or statistics.
              if (TextUtils.isEmpty(flag)) {
                return;
              }
              payParams = new HashMap<>();
              payParams.put("flag", flag);
              // The same literal payId is sent for every order on this path and on options
              // 1001/1005.
              payParams.put("payId", "12345");
              payParams.put("money", needPayMoney);
              payParams.put("originPayMoney", originMoney);
              payParams.put("title", item.getOrderTitle());
              Log.d(TAG, "flag = " + flag);
              int payFailCode = basePay.pay(PayMultiAppsActivity.this,
                  payParams, new PayCallBackImpl() {
                    @Override
                    public void onPayFinish(int type, String result, Object info, String payId) {
                      Log.d(TAG, "type = " + type + ", result = " + result);
                      // Only a type 1 result is forwarded as message 1, with the result map in
                      // obj.
                      if (type == 1) {
                        Message msg = handler.obtainMessage(1);
                        msg.obj = info;
                        handler.sendMessage(msg);
                      }
                    }

                    @Override
                    public void onPayFinish(int type, int result, String payId) {
                    }

                  });
              // Reports an immediate failure code from pay(); the asynchronous outcome arrives
              // through the callback instead.
              handlePayResult(type, payFailCode);
            } else {
              Log.d(TAG, "aliPay is null");
            }
            break;
          case 1001:
          case 1005:
            // Both options need the app checked by isWechatInstalled; without it a toast is shown
            // and nothing starts.
            if (!isWechatInstalled()) {
              com.galtenor.kxqp.util.ToastUtil.showToast(context, R.string.not_install_wechat);
              return;
            }
            // Option 1001 selects backend 2 and option 1005 selects backend 5. Only 1005 sets
            // waitingWechatPay, so onResume queries again after returning.
            if(type == 1001) {
              jdPayType = 2;
            } else if(type == 1005) {
              jdPayType = 5;
              waitingWechatPay = true;
            }
            basePay = PayType.getPayByType(context, jdPayType);
            if (basePay != null) {
              Log.d(TAG, "basePay flag = " + flag);
              // Only a null flag aborts here; unlike option 1000, an empty flag still goes to
              // pay().
              if (flag == null) {
                return;
              }
              payParams = new HashMap<>();
              payParams.put("flag", flag);
              payParams.put("payId", "12345");
              int payFailCode = basePay.pay(PayMultiAppsActivity.this,
                  payParams, new PayCallBack() {
                    @Override
                    public void onPayFinish(int type, int result, String payId) {
                      Log.d(TAG, "type = " + type + ", result = " + result + ", payId = " + payId);
                      payFinished = true;
                      // The callback always marks payFinished, but only a type 2 result is
                      // forwarded as message 10.
                      if (type == 2) {
                        Message msg = handler.obtainMessage(10);
                        msg.arg1 = result;
                        handler.sendMessage(msg);
                      }
                    }
                  });
              handlePayResult(type, payFailCode);
            }
            break;
          case 1002:
            // Asks the server for a continuation link. The reply is decoded with the literal key,
            // and data.desc is opened as a URI with ACTION_VIEW once the checked package is found.
            VersionManager.getInstance().requestAlipayContinue(2, new HttpRequestHelper.ResultCallback() {
              @Override
              public void onSuccess(String data) {
                Log.d(TAG, "response = " + data);
                if (!TextUtils.isEmpty(data)) {
                  String result = PayUtil.xorDecode(data, "YOUR_PAY_RESPONSE_KEY", "utf-8");
                  Log.d(TAG, "content = " + result);
                  try {
                    JSONObject jResult = new JSONObject(result);
                    String desc = jResult.optJSONObject("data").optString("desc");
                    if (!TextUtils.isEmpty(desc)) {
                      boolean hasAli = true;
                      try {
                        // getPackageInfo throws NameNotFoundException for a missing package; the
                        // catch shows the same not-installed toast and returns.
                        PackageInfo packageInfo = context.getPackageManager()
                            .getPackageInfo("com.eg.android.AlipayGphone",
                                0);
                        if (packageInfo == null) {
                          hasAli = false;
                        }
                        if (!hasAli) {
                          com.galtenor.kxqp.util.ToastUtil
                              .showToast(context,
                                  DefaultUtils.getString(context, "not_install_aliapy"));
                          return;
                        }
                      } catch (Exception e) {
                        e.printStackTrace();
                        com.galtenor.kxqp.util.ToastUtil.showToast(context,
                            DefaultUtils.getString(context, "not_install_aliapy"));
                        return;
                      }
                      Uri uri = Uri.parse(desc);
                      Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                      startActivity(intent);
                    }
                  } catch (Exception e) {
                    e.printStackTrace();
                    com.galtenor.kxqp.util.ToastUtil.showToast(context,
                        R.string.server_exception);
                  }
                }
              }

              @Override
              public void onFailure(String onFailed) {
                Log.d(TAG, "onFailed = " + onFailed);
              }
            }, context);
            break;
          case 1003:
            toJdPay(3, 0);
            break;
          case 1004:
            // 金额超过底价时先查询是否支持运营商支付
            double floorPrice = PaySelectDialogFragment.floorPrice;
            Log.d(TAG, "onSelect: floorPrice=" + floorPrice);
            if(needPayMoney != null && Double.parseDouble(needPayMoney) > floorPrice && floorPrice != -1) {
              PayLauncher.requestPayInfo(PayMultiAppsActivity.this, needPayMoney, new PayCallbacks.ResultCallback() {
                @Override
                public void onResult(PayResponse response) {
                  // A null response starts nothing and shows no message.
                  if(response != null) {
                    toJdPay(4, response.getSubChannel());
                  }
                }
              });
            } else {
              toJdPay(4, 0);
            }
            break;
          default:
            break;
        }
      }

      // Shows progress and starts the payment with the given type and carrier. A non-null
      // activePay keeps the overlay up until message 16 hides it; a null flag or null result hides
      // it at once.
      void toJdPay(int jdPayType, int carrier) {
        showProgress(true);
        Log.d(TAG, "onSelect: PAY_TYPE_JDPAY=" + String.valueOf(activePay));
        if (flag != null) {
          activePay = PayLauncher.startPay(PayMultiAppsActivity.this,
              flag, needPayMoney, jdPayType, carrier, new PayCallBackImpl() {
                @Override
                public void onPayFinish(int type, String result, Object info, String payId) {
                  Log.d(TAG, "onPayFinish: result=" + result);
                  // Only a type 3 result is forwarded, as a JSON string in message 16.
                  if (type == 3) {
                    Message msg = handler.obtainMessage(16);
                    msg.obj = result;
                    handler.sendMessage(msg);
                  }
                }
                @Override
                public void onPayFinish(int instanceNum, int result, String payId) {}
              });
          if(activePay != null) {
            return;
          }
        }
        Log.d(TAG, "toJdPay: flag=" + flag);
        showProgress(false);
      }

      @Override
      public void onDialogDismissed(int count) {

      }
    });

    dialog.show(getSupportFragmentManager(), "pay_select");
  }

  private void handlePayResult(int type, int payFailCode) {
    Log.d(TAG, "payResult = " + payFailCode);
    // Only -1, the synchronous failure code, is handled. Option 1000 logs action 9 and 1001 logs
    // action 13, while other types show the tip without statistics.
    if (payFailCode == -1) {
      if (type == 1000) {
        StatisticsManager2.getInstance().newBuilder().pageId(132).action(9).event()
            .send(context);
      } else if (type == 1001) {
        StatisticsManager2.getInstance().newBuilder().pageId(132).action(13).event()
            .send(context);
      }
      String tip1 = DefaultUtils.getString(context, "pay_over_exception1");
      if (!TextUtils.isEmpty(tip1)) {
        com.galtenor.kxqp.util.ToastUtil.showToast(context, tip1);
      }
    }
  }

  /**
   * 延迟5s钟查询支付状态
   */
  private void checkPayStatusDelayed() {
    // The message is obtained before the thread starts, so both the worker and the outer catch
    // send the same instance.
    final Message message = handler.obtainMessage();
    message.what = 3;
    try {
      new Thread(new Runnable() {
        @Override
        public void run() {
          try {
            // Waits 5 seconds on a plain thread, giving the server time to record the payment
            // before it is queried.
            Thread.sleep(5000L);
            PayResult result = ShareUtil.getInstance()
                .queryAlipayStatus(context);
            int type = result.getResultType();
            int state = result.getResultCode();
            Log.d(TAG, "type:" + type);
            // A state of 0 or below sends nothing, so the handler shows no result for that query.
            if (state > 0) {
              // A type from 1 to 3 is saved as the VIP status and reported as arg1 3; type 0 or 4
              // and above reports 4. For example, type 2 is saved and gives 3.
              if (type != 0 && type < 4) {
                VipManager.saveVipStatus(context, type);
                message.arg1 = 3;
              } else {
                message.arg1 = 4;
              }
              handler.sendMessage(message);
            }
          } catch (Exception e) {
            // Any exception, including an interrupted sleep, reports arg1 4, the failure tip.
            e.printStackTrace();
            message.arg1 = 4;
            handler.sendMessage(message);
          }
        }
      }).start();
    } catch (Exception e1) {
      e1.printStackTrace();
      message.arg1 = 4;
      handler.sendMessage(message);
    }
  }

  final boolean isWechatInstalled() {
    try {
      PackageManager pm = getPackageManager();
      // A launch intent exists only when the package is installed with a launchable activity; any
      // exception counts as not installed.
      if (pm.getLaunchIntentForPackage("com.tencent.mm") != null) {
        return true;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }

  private void showProgress(boolean show) {
    // Guards calls made before initViews has found the views.
    if (progressLayout == null || progressImage == null) {
      return;
    }
    // The image's drawable must be an AnimationDrawable, or the cast throws ClassCastException.
    AnimationDrawable animationDrawable = (AnimationDrawable) progressImage.getDrawable();
    if (show) {
      progressLayout.setVisibility(View.VISIBLE);
      progressLayout.setFocusable(true);
      animationDrawable.start();
    } else {
      progressLayout.setVisibility(View.GONE);
      progressLayout.setFocusable(false);
      animationDrawable.stop();
    }
  }

  private void exitPage() {
    // Marks isFilter true in the "statistics" preferences before leaving, committed synchronously.
    SharedPreferences preferences = getSharedPreferences("statistics",
        Build.VERSION.SDK_INT < 11 ? 0 : Context.MODE_MULTI_PROCESS);
    preferences
        .edit()
        .putBoolean("isFilter", true)
        .commit();
    PayMultiAppsActivity.this.finish();
    // No enter animation (0) and a zoom_out exit animation for this activity.
    PayMultiAppsActivity.this.overridePendingTransition(0,
        R.anim.zoom_out);
  }

  @Override
  public void onBackPressed() {
    // Back goes through exitPage, so it writes the same preference and uses the same animation as
    // the back button.
    exitPage();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Pairs with registerDownloadReceiver in onCreate; the field is set at declaration, so the
    // check passes whenever the activity was created.
    if(downloadReceiver != null) {
      context.unregisterReceiver(downloadReceiver);
    }
  }

  /**
   * Set when a download starts; from then on onResume removes the saved first-package key on every
   * resume.
   */
  private boolean fakeDevicePending = false;
  public void downloadMultiApk(String durl, String pkg) {
    Log.d(TAG, "downloaMultiApk: durl=" + durl);
    // An empty addPkg falls back to a fixed package literal before it is stored in the
    // "about_fake_device" preferences.
    if(addPkg == null || TextUtils.isEmpty(addPkg)) {
      addPkg = "com.tencent.mm";
    }
    PrefsHelper.putString(context, "about_fake_device",
        "multi_first_pkg", addPkg);
    fakeDevicePending = true;
    // Later broadcasts are forwarded only when their filename starts with this package.
    downloadPkg = pkg;
    // The downloader is created lazily and kept, so onRequestPermissionsResult can restart it with
    // getDownloadUrl.
    if(downloader == null) {
      downloader = new ApkDownloader();
    }
    // Static flag set on the downloader class, affecting every ApkDownloader, not just this
    // instance.
    ApkDownloader.isMultiPayMode = true;
    downloader.download(context, durl);
  }

  private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if(intent == null || intent.getAction() == null) {
        return;
      }
      String action = intent.getAction();
      String downFilename = intent.getStringExtra("filename");
      String extPkg = intent.getStringExtra("pkg");
      String urlpath = intent.getStringExtra("urlpath");
      int progress = intent.getIntExtra("progress", 0);
      Log.d(TAG, "onReceive: progress=" + progress + ", extPkg=" + downloadPkg + ", downFilename=" + downFilename);
      // Filename matching is by prefix: with downloadPkg "a.b", a filename "a.b_1.apk" matches.
      // Both progress and finished actions forward progress, and a missing extra counts as 0.
      if (!TextUtils.isEmpty(downFilename) &&
          !TextUtils.isEmpty(downloadPkg) && downFilename.startsWith(downloadPkg)) {
        if(downloader != null) {
          downloader.updateProgress(context, progress);
        }
      }
    }
  };

  /**
   * 注册下载进度监听
   */
  private void registerDownloadReceiver() {
    IntentFilter filter = new IntentFilter();
    // Action names are built from this app's package name, so only broadcasts using that prefix
    // match.
    filter.addAction(context.getPackageName() + ".download.progress");
    filter.addAction(context.getPackageName() + ".download.finished");
    context.registerReceiver(downloadReceiver, filter);
  }
}
