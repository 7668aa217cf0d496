/*
 * Lists every app across all user ids up to the platform's maximum, with a lock toggle on each
 * row, and keeps the locked apps grouped at the top under a header. loadData reads the apps and
 * the comma-separated lock keys from preferences on an IO thread. It then posts to the main
 * thread, which replaces lockedPackages, unlocks keys whose apps are gone, and rewrites appList in
 * place. It finally calls the handler, which refreshes the adapter and clears the loading flag. A
 * tap toggles the lock through LockAppManager and calls loadData again, so the order and the
 * header counts come from that reload rather than from the tap itself.
 */
package com.galtenor.kxqp.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.galtenor.kxqp.res.R;
import com.galtenor.app.PlatSdk;
import com.galtenor.kxqp.info.DualaidApkInfoUser;
import com.galtenor.kxqp.platforms.GaltenorAppInfo;
import com.galtenor.kxqp.repository.MemoryCacheRepository;
import com.galtenor.kxqp.sdk.StatisticsManager2;
import com.galtenor.kxqp.util.FlavorUtil;
import com.galtenor.kxqp.util.ImageLoaderUtil;
import com.galtenor.kxqp.util.LockAppManager;
import com.galtenor.kxqp.util.SpAesUtil;
import com.galtenor.kxqp.util.ThreadPoolManager;
import com.galtenor.kxqp.util.VmCapFlagBase;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class LockActivity extends BaseActivity {

	private SharedPreferences prefs;
	/**
	 * Lock keys in the form "package_uid", as read from preferences; after each load it is
	 * narrowed to the keys of the apps actually listed.
	 */
	private List<String> lockedPackages;
	private ListView listView;
	private AppListAdapter adapter;
	/**
	 * The adapter's backing list, changed only on the main thread inside the posted merge, in the
	 * order of locked apps first.
	 */
	private List<GaltenorAppInfo> appList;
	private Context context;
	private boolean firstLoad = true;// 是否第一次加载
	private LinearLayout loadingLayout;
	// 正在加载
	private boolean loading = false;
	// 加载中有新的刷新请求
	private boolean reloadPending = false;
	ViewHolder selectedHolder;
	private LinearLayout noAppLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tools_lockapp);
		context = this;
		// From API 11 on, MODE_MULTI_PROCESS makes reads pick up lock keys written by other
		// processes.
		prefs = getSharedPreferences("lock_app",
				Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE
						: Context.MODE_MULTI_PROCESS);
		lockedPackages = new ArrayList<String>();
		listView = (ListView) findViewById(R.id.app_listview_app);

		VmCapFlagBase.applyColor(listView, FlavorUtil.getColor(this,"security_lock_bg_color"),"list");
		View progress = VmCapFlagBase.findView("fl", this);
		VmCapFlagBase.applyColor(progress,FlavorUtil.getColor(this,"security_lock_bg_color"),"list");

		loadingLayout = (LinearLayout) findViewById(R.id.ll_loading_all);
		noAppLayout = (LinearLayout) findViewById(R.id.add_no_app_layout);

		VmCapFlagBase.applyColor(noAppLayout,FlavorUtil.getColor(this,"security_lock_bg_color"),"list");

		appList = new ArrayList<>();
		loadData();
		initItemClick();
		initBackButton();
	}
	private void initBackButton() {
		ImageView backButton = (ImageView) findViewById(R.id.back);
		backButton.setImageDrawable(getResources().getDrawable(
				R.drawable.button_back));
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void initItemClick() {
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				// The holder lets the tapped row's button change at once, before the reload
				// rebinds it.
				selectedHolder = (ViewHolder) view.getTag();
				GaltenorAppInfo info;
				// Guards the get below while the first load has not yet filled the list.
				if (appList.size() > 0) {
					info = appList.get(position);
					String pkg = LockAppManager.getInstance().getLockKey(info);
					if (TextUtils.isEmpty(pkg))
						return;
					// 锁定的app
					if (lockedPackages.contains(pkg)) {
						Drawable off = FlavorUtil.getDrawable(context,"lockapp_off");
						VmCapFlagBase.applyDrawable(selectedHolder.lockButton,off,"lockapp_off");

						// 解锁app
						LockAppManager.getInstance().unlockApp(context,
								info);
					} else {
						Drawable on = FlavorUtil.getDrawable(context,"lockapp_on");
						VmCapFlagBase.applyDrawable(selectedHolder.lockButton,on,"lockapp_on");

						// 锁定app
						LockAppManager.getInstance().lockApp(context, info);
						// The statistics event is sent only on a lock, never on an unlock, with
						// value 2 for a VIP user and 1 otherwise.
						if (DualaidApkInfoUser.getFirstApkVersion(context) >= 423) {
							boolean bVip = SpAesUtil.getInstance().isVipUser(context);
								if (bVip) {
									StatisticsManager2.getInstance().newBuilder().setEventId(119).setValue(2).build().send(context);
								} else {
									StatisticsManager2.getInstance().newBuilder().setEventId(119).setValue(1).build().send(context);
								}
						}
						selectedHolder.lockButton.setBackgroundResource(R.drawable.lockapp_on);

					}

					// A reload re-sorts the list so the toggled app moves between the locked and
					// unlocked groups and both header counts change.
					loadData();
				}
			}
		});
	}

	private void showEmptyView() {
		if (listView != null && noAppLayout != null) {
			listView.setVisibility(View.GONE);
			noAppLayout.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// onResume follows onCreate, which has already started a load, so this call usually sets
		// reloadPending and runs once that first load is finished.
		loadData();// onResume 刷新列表
	}

	/**
	 * Reads apps and locked keys on an IO thread, then updates the lists and the adapter on the main
	 * thread; a call made while a load is running is queued and runs once that load has finished.
	 */
	private void loadData() {
		// The full-screen loading view appears only on the first load; later reloads update the
		// list without it.
		if (firstLoad) {
			loadingLayout.setVisibility(View.VISIBLE);
			firstLoad = false;
		}
		if (loading) {
			reloadPending = true;
			return;
		}
		loading = true;
		ThreadPoolManager.executeIo(new Runnable() {
			@Override
			public void run() {

				int maxUid = PlatSdk.loadMaxUid(context);
				final List<GaltenorAppInfo> initialApps = new ArrayList<>();
				// User ids run from 0 to maxUid inclusive; users with no apps are skipped.
				for (int i = 0; i < maxUid + 1; i++) {
					ArrayList<GaltenorAppInfo> apks = InitialData.getInstance(LockActivity.this).getAppList(
							-1, i);
					if (apks.size() == 0) continue;
					initialApps.addAll(apks);
				}
				// Splitting an empty string yields one empty element, so a missing preference ends
				// with no locked keys.
				String tmp = prefs.getString("lock_app_package", "");
				String[] toDiscard = tmp.split(",");
				final List<String> readLocked = new ArrayList<>();
				if (toDiscard == null || toDiscard.length <= 0) {
					readLocked.clear();
				} else {
					readLocked.clear();
					for (int i = 0; i < toDiscard.length; i++) {
						String str = toDiscard[i];
						// Parsing stops at the first empty element, so "a_0,,b_1" yields only
						// "a_0".
						if (str != null && str.length() > 0) {
							readLocked.add(str);
						} else {
							break;
						}
					}
				}
				final List<String> appKey = new ArrayList<>();
				// 已锁定的应用调整至顶部
				for (int index = 0, count = 0;
					 index < initialApps.size(); index++) {
					GaltenorAppInfo info = initialApps.get(index);
					int uid = info.getUid();
					String pkg = info.getAppPackageName();
					String key = pkg + "_" + uid;
					if (readLocked.contains(key)) { // 如果已锁定，调整到列表最前面
						initialApps.remove(info);
						// appKey collects only the locked keys whose app is present, and
						// updateLockList uses it to find stale locks.
						appKey.add(key);
						initialApps.add(count, info);
						count++;
					}
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						lockedPackages.clear();
						lockedPackages.addAll(readLocked);
						updateLockList(appKey);
						final int belongSize = appList.size();
						final int curSize = initialApps.size();
						final int fixSize = Math.max(belongSize, curSize);
						// appList is rewritten in place so the adapter keeps the same list. Shared
						// positions are overwritten, extra new items are appended, and extra old
						// items are removed one by one at curSize. For example, going from 5 items
						// to 3 removes index 3 twice.
						for (int i = 0; i < fixSize; i++) {
							GaltenorAppInfo info = null;
							if (i < curSize) {
								info = initialApps.get(i);
							} else if (curSize < appList.size()) {
								// 删除多余的项
								appList.remove(curSize);
								continue;
							}
							if (info != null) {
								if (i < belongSize) {
									appList.set(i, info);
								} else {
									appList.add(info);
								}
							}
						}

						// The handler runs synchronously here, on the main thread, rather than
						// through the message queue.
						handler.handleMessage(handler.obtainMessage(0));
					}
				});
			}
		});
	}

	/**
	 * 解锁已不在应用列表中的锁定项
	 */
	private void updateLockList(List<String> appKey) {
		// When the counts differ, the locked keys without a listed app are unlocked through
		// LockAppManager and dropped. For example, locked [a_0, b_0] with only a_0 installed
		// unlocks b_0. When the counts match, nothing changes.
		if (lockedPackages == null || lockedPackages.size() == 0) {
			return;
		}

		if (appKey == null) {
			return;
		}

		if (appKey.size() != lockedPackages.size()) {
			for (String key : appKey) {
				lockedPackages.remove(key);
			}

			// The copy is iterated because it holds only the stale keys left after the removals
			// above.
			List<String> tmp = new ArrayList<>();
			tmp.addAll(lockedPackages);
			for (String key : tmp) {
				// 解锁包名
				LockAppManager.getInstance().unlockPackage(context, key);
			}
			lockedPackages.clear();
			lockedPackages.addAll(appKey);
		}
	}

	private int tempResId;// 临时资源ID

	Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 0:
					// Clearing loading before the pending check lets the loadData call below start
					// a real load instead of queueing again.
					loading = false;
					if (adapter == null) {
						adapter = new AppListAdapter();
						listView.setAdapter(adapter);
					} else {
						adapter.notifyDataSetChanged();
					}
					loadingLayout.setVisibility(View.INVISIBLE);// 数据加载完毕,隐藏loading...
					if (adapter.getCount() == 0) {
						showEmptyView();
					} else {
						listView.setVisibility(View.VISIBLE);
						noAppLayout.setVisibility(View.GONE);
					}
					if (reloadPending) {
						reloadPending = false;
						// Several calls made during one load collapse into this single reload.
						loadData();
					}
					break;
				default:
					break;

			}
		}
	};

	private class AppListAdapter extends BaseAdapter {
		View convertView;
		ViewHolder holder;

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Recycled rows keep their holder in the tag; new rows are inflated and themed once,
			// and their views are looked up once.
			if (convertView != null) {
				this.convertView = convertView;
				holder = (ViewHolder) this.convertView.getTag();
			} else {
				tempResId = R.layout.listview_lockapp;
				if (tempResId > 0) {
					this.convertView = View.inflate(getApplicationContext(),
							tempResId, null);
					holder = new ViewHolder();
					tempResId = R.id.lock_game_item_root;
					holder.rootView = this.convertView
							.findViewById(tempResId);

					VmCapFlagBase.applyDrawable(holder.rootView, FlavorUtil.getDrawable(context,"app_list_item_selector")
							,"rootView");

					tempResId = R.id.lock_rl_list_item;
					holder.itemLayout = this.convertView
							.findViewById(tempResId);
					tempResId = R.id.tv_app_name;
					holder.nameText = (TextView) this.convertView
							.findViewById(tempResId);

					VmCapFlagBase.applyColor(holder.nameText,FlavorUtil.getColor(context,"add_game_app_color"),"tv_app_name");

					tempResId = R.id.iv_app_icon;
					holder.iconView = (ImageView) this.convertView
							.findViewById(tempResId);
					tempResId = R.id.but_lockapp;
					holder.lockButton = (Button) this.convertView
							.findViewById(tempResId);
					tempResId = R.id.lock_game_item_header_layout;
					holder.headerLayout = this.convertView
							.findViewById(tempResId);
					tempResId = R.id.lock_game_item_header;
					holder.headerText = (TextView) this.convertView
							.findViewById(tempResId);
					VmCapFlagBase.applyColor(holder.headerText,FlavorUtil.getColor(context,"add_game_app_color"),"holder.tvHeader");

					View headLayout = VmCapFlagBase.findChildView("lock_game_item_header_ll", this.convertView);
					VmCapFlagBase.applyColor(headLayout,FlavorUtil.getColor(context,"security_lock_bg_color"),"lock_game_item_header_ll");
				}
				this.convertView.setTag(holder);
			}

			GaltenorAppInfo info = appList.get(position);
			// The icon comes from the first source that has it: the bitmap on the info, the memory
			// cache, a drawable resource named by an icon path that has no separator, or finally
			// an asynchronous file load with default_icon as the placeholder.
			Bitmap bitmap = info.getAppIcon();
			if (bitmap != null) {
				BitmapDrawable bd = new BitmapDrawable(bitmap);
				holder.iconView.setImageDrawable(bd);
			} else {
				bitmap = MemoryCacheRepository.getInstance(LockActivity.this.context).getBitmap(info.getIconPath());
				if (null != bitmap) {
					BitmapDrawable bd = new BitmapDrawable(bitmap);
					holder.iconView.setImageDrawable(bd);
				} else {
					String icon = info.getIconPath();
					if (!TextUtils.isEmpty(icon) && !icon.contains(File.separator)) {
						Drawable drawable = context.getResources().getDrawable(
								context.getResources().getIdentifier(icon, "drawable", getPackageName()));
						holder.iconView.setImageDrawable(drawable);
					} else {
						ImageLoaderUtil.displayImage(LockActivity.this.context
								, "file://" + info.getAppIconPath(), holder.iconView,
								new ImageLoadingListener() {

									@Override
									public void onLoadingStarted(String s, View view) {

									}

									@Override
									public void onLoadingFailed(String s, View view, FailReason failReason) {

									}

									@Override
									public void onLoadingComplete(String s, View view, Bitmap bitmap) {
										// Storing the loaded bitmap on the info lets the next bind
										// use the first branch.
										info.setIcon(bitmap);
									}

									@Override
									public void onLoadingCancelled(String s, View view) {

									}
								}, 0, 0, R.drawable.default_icon);

					}
				}
			}
			// User id 0 shows no suffix; user id 1 is shown as "2".
			String uid = info.getUid() == 0 ? "" : "" + (info.getUid() + 1);
			holder.nameText.setText(info.getAppName() + " " + uid);

			String pkg = LockAppManager.getInstance().getLockKey(info);
			// 锁定的app
			if (lockedPackages.size() > 0 && lockedPackages.contains(pkg)) {
				Drawable on = FlavorUtil.getDrawable(context,"lockapp_on");
				VmCapFlagBase.applyDrawable(holder.lockButton,on,"lockapp_on");
				// Locked apps come first, so row 0 carries the locked header and row
				// lockedPackages.size() is the first unlocked row. With 2 locked out of 5, row 0
				// shows "(2)" and row 2 shows "(3)". Every other row hides the header, because
				// rows are recycled.
				if (position == 0) {
					holder.headerLayout.setVisibility(View.VISIBLE);
					tempResId = R.string.lockapp_lock;
					String lock = getResources().getString(tempResId);
					holder.headerText.setText(lock + "("
							+ lockedPackages.size() + ")");
				} else {
					holder.headerLayout.setVisibility(View.GONE);
				}
			} else {
				Drawable off = FlavorUtil.getDrawable(context,"lockapp_off");
				VmCapFlagBase.applyDrawable(holder.lockButton,off,"lockapp_off");

				if (position == lockedPackages.size()) {
					holder.headerLayout.setVisibility(View.VISIBLE);
					tempResId = R.string.lockapp_unlock;
					String unlock = getResources().getString(tempResId);
					holder.headerText.setText(unlock
							+ "("
							+ (appList.size() - lockedPackages
							.size()) + ")");
				} else {
					holder.headerLayout.setVisibility(View.GONE);
				}
			}
			return this.convertView;
		}

		@Override
		public Object getItem(int position) {
			// Returns the position rather than the app; callers read appList directly.
			return position;
		}

		@Override
		public int getCount() {
			return appList.size();
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
	}

	/**
	 * Caches a row's views, so binding a recycled row needs no further findViewById calls.
	 */
	static class ViewHolder {
		View rootView;
		TextView nameText;
		ImageView iconView;
		Button lockButton;
		View headerLayout;
		TextView headerText;
		View itemLayout;
	}

}
