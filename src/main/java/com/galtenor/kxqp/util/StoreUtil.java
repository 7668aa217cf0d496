/*
 * Holds two unrelated helpers. The first is a busy check that reports, and can toast, whether
 * global UI state should block a user action: an ad animation, a pending launch, edit mode or
 * add-selection mode. The second is a layered icon loader. getAppIcon tries the bean's own bitmap,
 * then MemoryCacheRepository keyed by iconPath, then loadAppIcon, and caches what loadAppIcon
 * returns. loadAppIcon falls back in order through the icon file, the installed package, the APK
 * archive at path, and the bundled default icon. isBusy and isBlocked both call checkBusy with the
 * toast enabled.
 */
package com.galtenor.kxqp.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;

import com.galtenor.app.AppConfig;
import com.galtenor.app.AppUtils;
import com.galtenor.app.PlatSdk;
import com.galtenor.kxqp.res.R;
import com.galtenor.kxqp.platforms.GaltenorAppInfo;
import com.galtenor.kxqp.repository.MemoryCacheRepository;
import com.galtenor.kxqp.swipe.util.DeviceViewHelper;

import java.io.File;

/**
 * 仓库工具类 checkBusy busy
 */
public class StoreUtil {

    public static boolean isBusy(Context c){
        return checkBusy(c, true);
    }

    /**
     * The conditions are checked in order, so the first one that holds chooses the toast text. The
     * method returns true if any condition holds and false for a null context.
     */
    public static boolean checkBusy(Context c, boolean showToast) {
        if (c == null) {
            return false;
        }
        boolean ret = false;
        int resId = 0;
        if (AppConfig.isAdAnimating || PlatSdk.launchPending) {
            resId = R.string.toast_adv_animation;
        } else if (AppConfig.editingPosition != -1) {
            resId = R.string.toast_editting;
        } else if (AppConfig.isSelectingToAdd) {
            resId = R.string.toast_select_to_add;
        }
        // Resource ids are positive, so 0 means no busy condition matched.
        if (resId > 0) {
            if (showToast) {
                ToastUtil.showToastNow(c, resId, false);
            }
            ret = true;
        }
        return ret;
    }

    /**
     * 获取应用图标<br>
     * 优先读取图标文件，失败时通过包信息加载，再失败则返回默认图标
     */
    public static Bitmap loadAppIcon(String iconPath ,String packageName,String path,Context context) {
        try {
            if(!TextUtils.isEmpty(iconPath)){
               File file= new File(iconPath);
               boolean exist= file.exists();

               if(!exist){
                  // 图标文件不存在时通过DeviceViewHelper读取
                  Bitmap  bitmap = DeviceViewHelper.loadIconBitmap(context,iconPath);
                  if(bitmap!=null){
                      return bitmap;
                  }else {
                      // Throwing jumps to the catch, so a null bitmap falls through to the
                      // package-based lookup instead of being returned.
                      throw new NullPointerException();
                  }
               } else {
                   Log.d("StoreUtil","ZMKJTEST getAppIcon iconPath exits "+iconPath);
                   Bitmap  bitmap =BitmapFactory.decodeFile(iconPath);
                   if(bitmap!=null){
                      return bitmap;
                  }else {
                      throw new NullPointerException();
                   }
               }
           }
        } catch (Exception e) {
            Log.e("StoreUtil","getAppIcon exception: "+ e.getMessage());
        }

        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo info = null;
            try {
                info = pm.getPackageInfo(packageName, 0);
            } catch (PackageManager.NameNotFoundException notInstalled) {
                info = null;
            }
            // getPackageInfo throws rather than returning null for a missing package; that case
            // falls through to the archive lookup below.
            if (info == null) {
                // For an uninstalled package, the APK at path is parsed. Setting both source dirs
                // to path lets loadIcon read resources from that file. If the archive can't be
                // parsed, the null dereference throws and the default icon is returned.
                info = pm.getPackageArchiveInfo(path, PackageManager.GET_ACTIVITIES);
                info.applicationInfo.sourceDir = path;
                info.applicationInfo.publicSourceDir = path;
            }
            Drawable d = info.applicationInfo.loadIcon(pm);
            Bitmap bm = AppUtils.drawableToBitmap(d);
            if(bm != null) {
                return bm;
            } else {
                throw new NullPointerException();
            }
        } catch (Exception e) {
            Log.e("StoreUtil", "getAppIcon: "+ e);
            // The last fallback, so this method doesn't return null when a context is available.
            int defaultIcon = R.drawable.default_icon;

            Bitmap defaultBp = BitmapFactory.decodeResource(context.getResources(),defaultIcon);

            return defaultBp;
        }
    }


    /**
     * 从缓存中获取对应app图标，若没有则加载之
     */
    public static Bitmap getAppIcon(GaltenorAppInfo bean, Context context) {
        // Returns null without touching the cache when either the context or the bean is null.
        if (context == null || !((bean != null))) {
            return null;
        }
        Bitmap bitmap = null;
        bitmap = bean.getAppIcon();
        if (bitmap != null) {
            return bitmap;
        }
        bitmap = MemoryCacheRepository.getInstance(context).getBitmap(bean.getIconPath());//从内存缓存获取
        if (bitmap != null) {
            return bitmap;
        }

        final String iconPath = bean.getIconPath(); //使用iconPath作为缓存键
        bitmap = loadAppIcon(iconPath,bean.getAppPackageName(),bean.getPath(),context);
        // The result is cached under iconPath even when it is the default icon, so later calls get
        // that icon straight from the cache.
        MemoryCacheRepository.getInstance(context).putBitmap(iconPath, bitmap);
        return bitmap;
    }

    /**
     * Behaves the same as isBusy, including the toast.
     */
    public static boolean isBlocked(Context c) {
        return isBusy(c);
    }
}
