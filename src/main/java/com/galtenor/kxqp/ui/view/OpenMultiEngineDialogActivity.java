package com.galtenor.kxqp.ui.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;

import com.galtenor.kxqp.res.R;
import com.galtenor.app.GameUtil;
import com.galtenor.kxqp.common.PrefsHelper;
import com.galtenor.kxqp.pay.VipManager;
import com.galtenor.kxqp.pay.ali.PayUtil;
import com.galtenor.kxqp.sdk.PageMonitor;
import com.galtenor.kxqp.sdk.StatisticsManager2;
import com.galtenor.kxqp.user.LoginActivity;
import com.galtenor.kxqp.util.ApkDownloader;
import com.galtenor.kxqp.util.NoticeDialogUtil;
import com.galtenor.kxqp.util.SpAesUtil;
import com.galtenor.kxqp.ui.MainActivity;
import com.galtenor.kxqp.ui.MainFragment;

/**
 * @Description 检测后即时弹窗
 */
public class OpenMultiEngineDialogActivity extends Activity {

	private Context context;
	public static boolean dialogShown = false;
	private ApkDownloader downloader;

	/**
	 * A dialog-only activity that offers to download or open the multi-engine app. The receiver is
	 * registered before the dialog shows, so a download started from it can report progress.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = OpenMultiEngineDialogActivity.this;
		setContentView(R.layout.empty_layout);

		registerDownloadReceiver();

		showEngineDialog();

	}

	protected void onResume() {
		super.onResume();
		// Once the engine download has started, returning here records the install flag and hands
		// control back to MainActivity.
		if (MainFragment.engineDownloadStarted) {
			Log.d("OpenMulneDialActivity", "startActivity(intent)");
			Intent intent = new Intent(this, MainActivity.class);
			PrefsHelper.putBoolean(context,"ext_app_info", "multi_engin_install",true);
			startActivity(intent);
			finish();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.d("OpenMulneDialActivity", "onPause: " );
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.d("OpenMulneDialActivity", "onStop: " );
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterDownloadReceiver();
		Log.d("OpenMulneDialActivity", "onDestroy: " );
	}



	private void showEngineDialog() {
		StatisticsManager2.getInstance().builder().setDescription("封号检测触发防封号引擎提示").setAction(17000).setValue(3).build().send(context);
		boolean vipUser = VipManager.checkVip(context, false);
		boolean payUser = PayUtil.isPaid(context);
		// The tier is sent with every statistic: 2 for VIP, 1 for a payer who is not VIP, 3 for
		// anyone else. VIP is checked first, so a user who is both counts as 2.
		final int payUserSnapshot;
		if (vipUser) {
			payUserSnapshot = 2;
		} else if (payUser) {
			payUserSnapshot = 1;
		} else {
			payUserSnapshot = 3;
		}
		String message = context.getString(R.string.open_multi_engine_message);
		String strLeft = "";
		String strRight = "";
		boolean isOnlySure = false;
		// When the engine is already enabled (1), only an acknowledge button is shown, with no
		// cancel.
		if (PrefsHelper.getInt(context,"ext_app_info","enabled",-1)==1) {
			message = context.getString(R.string.open_multi_engine_message2);
			strLeft = "";
			strRight = context.getString(R.string.i_got_it);
			isOnlySure = true;
		} else {
			strRight = context.getString(R.string.dialog_sure);
			strLeft = context.getString(R.string.dialog_cancel);
			isOnlySure = false;
		}
		Dialog dialog = NoticeDialogUtil.createNoticeDialog( context, false,
				message, isOnlySure, strLeft
				, strRight,
				new NoticeDialogUtil.DialogClickListener() {
					@Override
					public void onClickLeft(Dialog dialog) {
						if (dialog != null && dialog.isShowing()) {
							StatisticsManager2.getInstance().builder()
									.setPage(144,true)
									.setAction(2)
									.setValue(payUserSnapshot)
									.build()
									.send(context);
							dialog.dismiss();
							finish();
						}
					}

					@Override
					public void onClickRight(Dialog dialog) {
						if (dialog != null && dialog.isShowing()) {
							dialog.dismiss();
							StatisticsManager2.getInstance().builder()
									.setPage(144,true)
									.setAction(3)
									.setValue(payUserSnapshot)
									.build()
									.send(context);
							// Only VIP users can proceed. Others are sent to the VIP purchase
							// dialog.
							if (VipManager.checkVip(context,true)) {
								String packname = PrefsHelper.getString
										(context, "ext_app_info", "pkg", "");
								// An empty stored package name counts as not installed, so a
								// download is started.
								boolean appNoInstall = true;
								if (!TextUtils.isEmpty(packname)) {
									appNoInstall = !GameUtil.isInstalled(context, packname);
								}
								if (appNoInstall) {
									// 未安装，开始下载
									String url = PrefsHelper.getString
											(context, "ext_app_info", "path", "");
									// Set before the download starts so that onResume routes to
									// MainActivity on return.
									MainFragment.engineDownloadStarted = true;
									downloader = new ApkDownloader();
									downloader.setListener(new ApkDownloader.DownloadListener2() {
										@Override
										public void onFinish() {
											Log.d("OpenMulneDialActivity", "onDownMultiFinish()");
										}
									});
									Log.d("OpenMulneDialActivity", "DEV_TEST_2_util.showDownloadProgressBar() " + downloader);
									downloader.showDownloadProgressBar(context, url);
								} else {
									// The app is installed but not enabled, so MainActivity is
									// asked to open the engine. If it is already enabled, the
									// activity just closes.
									if (PrefsHelper.getInt
											(context, "ext_app_info",
													"enabled", -1) != 1) {
										MainFragment.engineOpenRequested = true;
										Intent intent = new Intent(OpenMultiEngineDialogActivity.this,
												MainActivity.class);
										startActivity(intent);
										finish();
									} else {
										finish();
									}
								}
							} else {
								showVipDialog();
							}
						}
					}
				}
				, true
				, new NoticeDialogUtil.CheckedCallback() {
					@Override
					public void onChecked(boolean checked) {
						PrefsHelper.putBoolean(context,
								"feature_all","no_illegal_prop",checked);
					}
				});

		// dialogShown is set only when this call actually shows the dialog.
		if (dialog != null && !dialog.isShowing()) {
			dialogShown = true;
			dialog.setOnKeyListener(createKeyListener());
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
			StatisticsManager2.getInstance().builder()
					.setPage(144,true)
					.setAction(1)
					.setValue(payUserSnapshot)
					.build()
					.send(this);
		}
	}


	private DialogInterface.OnKeyListener createKeyListener() {
		return new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Only the first back press closes. Key repeats are ignored, and returning false
				// leaves default handling in place.
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
					dialog.dismiss();
					finish();
				}
				return false;
			}
		};
	}


	/**
	 * 显示开通会员dialog
	 */
	private void showVipDialog() {
		String directionMessage = context.getString(R.string.open_safe_need_open_vip);
		String buttonTxt = context.getString(R.string.add_dialog_sure);
		String backTxt = null;
		// The login button text is set only for unverified users. Verified users get null here.
		boolean isUserVerified = SpAesUtil.getInstance().isUserStatus(context);
		if (!isUserVerified) {
			backTxt = context.getString(R.string.add_dialog_login);
		}

		Dialog dialog = NoticeDialogUtil.createSimpleNoticeDialog(context, directionMessage, isUserVerified,
				backTxt, buttonTxt,
				new NoticeDialogUtil.DialogClickListener() {
					@Override
					public void onClickRight(Dialog dialog) {
						PageMonitor.record(context, 5);
						if (dialog != null && dialog.isShowing()) {
							dialog.dismiss();
						}
						MainFragment.returnFromVipDialog = true;
						Intent intent = new Intent();
						ComponentName comp = new ComponentName(context.getPackageName(),
								"com.galtenor.kxqp.pay.ali.NewPayVipActivity");
						intent.setComponent(comp);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(intent);
						finish();
					}

					@Override
					public void onClickLeft(Dialog dialog) {
						if (dialog != null && dialog.isShowing()) {
							dialog.dismiss();
						}
						Intent intent = new Intent(context, LoginActivity.class);
						context.startActivity(intent);
						MainFragment.returnFromVipDialog = true;
						OpenMultiEngineDialogActivity.this.finish();
					}
				});
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		// The dialog is not shown once this activity is finishing, because a window attached to it
		// would fail.
		if (dialog != null && context instanceof Activity && !((Activity) context).isFinishing()) {
			dialog.setOnKeyListener(createKeyListener());
			dialog.show();
		}
	}



	/**
	 * 接收下载进度广播，更新下载进度条
	 */
	private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context mContext, Intent intent) {
			if (intent == null || intent.getAction() == null) return;

			String action = intent.getAction();
			String fileName = intent.getStringExtra("filename");
			String appName = intent.getStringExtra("pkg");
			String url = intent.getStringExtra("urlpath");
			int mLoadProgress = intent.getIntExtra("progress", 0);
			String packName = PrefsHelper.getString(mContext,"ext_app_info","pkg","");
			// Progress is forwarded only for files whose name begins with the stored package name.
			if (!TextUtils.isEmpty(fileName) && !TextUtils.isEmpty(packName) && fileName.startsWith(packName)) {
				if (downloader != null) {
					downloader.updateProgress(mContext, mLoadProgress);
				}
			}
		}
	};

	private void registerDownloadReceiver() {
		IntentFilter filter = new IntentFilter();
		// The receiver listens for both progress and finished broadcasts, but only the progress
		// extra is used.
		filter.addAction(context.getPackageName() + ".download.progress");
		filter.addAction(context.getPackageName() + ".download.finished");

		context.registerReceiver(downloadReceiver, filter);
	}

	private void unregisterDownloadReceiver() {
		// This must pair with the registration in onCreate. Unregistering a receiver that was
		// never registered throws.
		context.unregisterReceiver(downloadReceiver);
	}
}
