package com.galtenor.kxqp.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.galtenor.app.AppUtils;
import com.galtenor.app.PlatSdk;
import com.galtenor.kxqp.platforms.GaltenorAppInfo;
import com.galtenor.kxqp.repository.MemoryCacheRepository;
import com.galtenor.kxqp.res.R;
import com.galtenor.kxqp.swipe.util.DeviceViewHelper;
import com.galtenor.kxqp.util.ImageLoaderUtil;
import com.galtenor.kxqp.util.ThreadPoolManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * Lists apps from every uid and opens BackupActivity for the tapped one. appList is shared with
 * the adapter, so it must only be added to, never replaced.
 */
public class BackupAppItemListActivity extends BaseFragmentActivity implements View.OnClickListener {
    RecyclerView recyclerView;
    TextView noBackupHint;
    ImageView backButton;
    /**
     * Gathered on the io thread in loadAppList and filled on the main thread, where the adapter
     * reads the same instance.
     */
    List<GaltenorAppInfo> appList = new ArrayList<>();
    AppListAdapter adapter;
    LinearLayout noBackupContainer;

    /** 图标缓存，避免重复设置*/
    private HashMap<String, Drawable> iconCache = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backup_app_item_list);
        recyclerView = findViewById(R.id.backup_app_all_rv);
        noBackupHint = findViewById(R.id.no_backup_app_hint);
        backButton = findViewById(R.id.backup_app_back);
        noBackupContainer = findViewById(R.id.no_backup_app_hint_container);

        backButton.setOnClickListener(this);

        // The adapter keeps a reference to appList, not a copy, so items added later show after
        // the refresh posted from loadAppList.
        adapter = new AppListAdapter(this, appList);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        loadAppList();
    }

    /**
     * Gathers apps for uids 0 through getMaxUid inclusive, sorts them by uid, then shows either
     * the empty hint or the refreshed list on the main thread.
     */
    public void loadAppList() {
        ThreadPoolManager.executeIo(new Runnable() {
            @Override
            public void run() {
                int max = PlatSdk.getMaxUid(BackupAppItemListActivity.this);

                List<GaltenorAppInfo> applist = new ArrayList<>();
                // The bound is max+1 so the highest uid is included; with max 2, uids 0, 1 and 2
                // are read.
                for (int i = 0;i < max+1;i++) {
                    ArrayList<GaltenorAppInfo> infolist =
                            InitialData.getInstance(BackupAppItemListActivity.this).getAppList(-1,i);
                    if (infolist.size() == 0) {
                        continue;
                    }
                    applist.addAll(infolist);
                }

                // The merge and sort run on the main thread, where the adapter reads appList.
                // Calling this a second time adds every app again.
                ThreadPoolManager.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        appList.addAll(applist);
                        // Sort type 1 orders by uid.
                        sortApps(1, appList);

                        if (appList.size() == 0) {
                            recyclerView.setVisibility(View.GONE);
                            noBackupContainer.setVisibility(View.VISIBLE);
                        }
                        // Only one of the two branches runs, because appList.size() is either zero
                        // or above zero.
                        if (adapter != null && appList.size() > 0) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        });
    }

    class AppListAdapter extends RecyclerView.Adapter {
        Context context;
        List<GaltenorAppInfo> apps;

        public AppListAdapter(Context context, List<GaltenorAppInfo> apps) {
            this.context = context;
            this.apps = apps;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            bindHolder((AppListAdapter.AppViewHolder) holder, position);
        }

        @NonNull
        public AppViewHolder createHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.backup_app_item, parent, false);
            return new AppViewHolder(view);
        }

        public void bindHolder(@NonNull AppViewHolder holder, int position) {
            // The list shows uids counted from one, so uid 0 is displayed as "1".
            GaltenorAppInfo appInfo = apps.get(position);
            holder.appName.setText(appInfo.getAppName());
            holder.appUid.setText(String.valueOf(appInfo.getUid() + 1));
            // 优先使用缓存的BitmapDrawable
            Drawable cachedDrawable = iconCache.get(appInfo.getIconPath());
            if (cachedDrawable != null) {
                holder.appIcon.setImageDrawable(cachedDrawable);
            } else {
                loadIcon(appInfo.getAppPackageName(), appInfo.getUid(), holder.appIcon);
            }
            // appInfo is captured here, so the click sends the package, uid and name of the row as
            // it was bound.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, BackupActivity.class);
                    intent.putExtra("PackageName", appInfo.getAppPackageName());
                    intent.putExtra("Uid", appInfo.getUid());
                    intent.putExtra("AppName", appInfo.getAppName());
                    context.startActivity(intent);
                    overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
                }
            });
        }

        @Override
        public int getItemCount() {
            return apps == null ? 0 : apps.size();
        }

        class AppViewHolder extends RecyclerView.ViewHolder {
            ImageView appIcon;
            TextView appName;
            TextView appUid;

            public AppViewHolder(@NonNull View itemView) {
                super(itemView);

                appIcon = itemView.findViewById(R.id.backup_app_icon);
                appName = itemView.findViewById(R.id.backup_app_name);
                appUid = itemView.findViewById(R.id.app_uid);
            }
        }
    }

    /**
     * Finds this package's info for the uid and builds a badged icon from the first source that
     * returns a bitmap: the in-memory icon, then MemoryCacheRepository, then DeviceViewHelper when
     * the path has no separator. If none of these works, Glide loads the file path. If no entry
     * matches the package, vi stays null and the next dereference throws.
     */
    private void loadIcon(String packageName, int uid, ImageView imageView) {
        GaltenorAppInfo vi = null;
        ArrayList<GaltenorAppInfo> infolist =
                InitialData.getInstance(BackupAppItemListActivity.this).getAppList(-1,uid);
        for (GaltenorAppInfo info: infolist) {
            if (TextUtils.equals(info.getAppPackageName(), packageName)) {
                vi = info;
                break;
            }
        }
        String realIconPath = null;
        BitmapDrawable bd = null;
        Bitmap bitmap = null;
        realIconPath = vi.getAppIconPath();
        bitmap = vi.getAppIcon();
        if (bitmap != null) {
            bd = createIconDrawable(vi, bitmap);
        } else {
            bitmap = MemoryCacheRepository.getInstance(this).getBitmap(vi.getIconPath());
            if (bitmap != null) {
                bd = createIconDrawable(vi, bitmap);
            }
        }

        // A path without a separator is treated as a name for DeviceViewHelper, not as a file. A
        // failure there is only logged, and the Glide fallback still runs.
        if(bd == null && !TextUtils.isEmpty(realIconPath) && !realIconPath.contains(File.separator)) {
            try {
                bitmap = DeviceViewHelper.loadIconBitmap(BackupAppItemListActivity.this, realIconPath);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (bitmap != null) {
                bd = createIconDrawable(vi, bitmap);
            }
        }

        Log.d("BackupAppItemListActivity", "BackupAppItemListActivity appIconPath = " + realIconPath + ", bd = " + bd + ", appInfo count = " + vi.count +
                ", " + vi.getAppName());

        if (bd != null) {
            // 缓存BitmapDrawable
            iconCache.put(realIconPath, bd);
            imageView.setImageDrawable(bd);
        } else {
            if (realIconPath != null && realIconPath.contains(vi.getAppPackageName() + '_' + vi.getUid())) {
                com.nostra13.universalimageloader.core.ImageLoader imageLoader = ImageLoaderUtil.getImageLoader();
                if (imageLoader!=null) {
                    String newUri = "file://" + realIconPath;
                    imageLoader.getDiskCache().remove(newUri);
                }
            }
            final GaltenorAppInfo targetInfo = vi;
            // default_icon is used as the placeholder resource. When the load succeeds, the
            // listener stores the bitmap on the info object through setIcon, so the next call
            // finds it on the first step. Both callbacks return false, so Glide still puts the
            // result into the view.
            Glide.with(this).asBitmap().load(realIconPath == null ? null : new File(realIconPath)).placeholder(R.drawable.default_icon).listener(new RequestListener<Bitmap>() {
                @Override
                public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                    Log.d("BackupAppItemListActivity", "onLoadFailed: " + e.getMessage());
                    return false;
                }

                @Override
                public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                    Log.d("BackupAppItemListActivity", "onResourceReady: " + resource);
                    targetInfo.setIcon(resource);
                    BitmapDrawable drawable = new BitmapDrawable(getResources(), resource);
                    return false;
                }
            }).into(imageView);
        }
    }

    /**
     * Every source goes through AppUtils.getBadgedIcon with the package and uid, so icons for
     * different uids of the same app can differ.
     */
    private BitmapDrawable createIconDrawable(GaltenorAppInfo vi, Bitmap bitmap) {
        //获取分身图标
        bitmap = AppUtils.getBadgedIcon(BackupAppItemListActivity.this,
                new BitmapDrawable(bitmap), vi.getAppPackageName(), vi.getUid());
        return new BitmapDrawable(bitmap);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.backup_app_back) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the cache when the activity is destroyed drops its references to the drawables.
        if(null != iconCache) {
            iconCache.clear();
        }
    }

    // 排序方法
    public void sortApps(int sortType, List<GaltenorAppInfo> apps) {
        // 应用排序
        if (sortType == 1) {
            sortByUid(apps);
        } else if (sortType == 2) {
            sortByPackage(apps);
        } else {
            sortByUid(apps); // 默认按UID排序
        }
    }

    public void sortByUid(List<GaltenorAppInfo> apps) {
        Collections.sort(apps, new Comparator<GaltenorAppInfo>() {
            @Override
            public int compare(GaltenorAppInfo app1, GaltenorAppInfo app2) {
                // Integer comparison avoids the overflow that subtracting two uids could cause.
                // Collections.sort is stable, so apps with the same uid keep the order they were
                // loaded in.
                return Integer.valueOf(app1.getUid()).compareTo(app2.getUid());
            }
        });
    }

    public void sortByPackage(List<GaltenorAppInfo> apps) {
        Collections.sort(apps, new Comparator<GaltenorAppInfo>() {
            @Override
            public int compare(GaltenorAppInfo app1, GaltenorAppInfo app2) {
                return app1.getAppPackageName().compareTo(app2.getAppPackageName());
            }
        });
    }

}
