/*
 * Caches icon bitmaps in memory by string key for the whole process. Each bitmap is held through a
 * SoftReference, so the garbage collector may reclaim it under memory pressure. initMemoryCache
 * fills the cache from the icon files of the apps AppRepository lists for every uid, and get and
 * put work on the same map.
 */
package com.galtenor.kxqp.repository;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;

import com.galtenor.app.PlatSdk;
import com.galtenor.kxqp.platforms.GaltenorAppInfo;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 内存缓存中心
 */
public class MemoryCacheRepository {

    private static volatile MemoryCacheRepository instance;
    //缓存游戏图标
    private Map<String, SoftReference<Bitmap>> bitmapCache;
    private final Context context;

    public static MemoryCacheRepository getInstance(Context context) {
        if (instance == null) {
            synchronized (MemoryCacheRepository.class) {
                if (instance == null) {
                    Context applicationContext = context.getApplicationContext();
                    if (applicationContext == null) {
                        applicationContext = context;
                    }
                    instance = new MemoryCacheRepository(applicationContext);
                }
            }
        }
        return instance;
    }

    private MemoryCacheRepository(Context context) {
        this.context = context;
        // ConcurrentHashMap lets the initial fill and later lookups run on different threads
        // without extra locking.
        bitmapCache = new ConcurrentHashMap<>();
    }

    public Bitmap getBitmap(String id) {
        if (TextUtils.isEmpty(id)) {
            Log.d("MemoryCacheRepository", "getAppIconBitmap: id is empty");
            return null;
        }
        Bitmap bitmap = null;
        // A key whose bitmap was reclaimed gives null, the same as a key never stored, so callers
        // must be ready to decode again.
        SoftReference<Bitmap> softReference = bitmapCache.get(id);
        if (softReference != null) {
            Bitmap reference = softReference.get();
            if (reference != null) {
                bitmap = reference;
            }
        }
        return bitmap;
    }

    public void putBitmap(String id, Bitmap bitmap) {
        if (TextUtils.isEmpty(id)) {
            Log.d("MemoryCacheRepository", "setAppIconBitmap: id is empty");
            return;
        }
        // Replaces any earlier entry stored under the same id.
        bitmapCache.put(id, new SoftReference<>(bitmap));
    }


    /**
     * Called once at start (MemoryCacheInitializer): loads the icons of the apps in the spaces into
     * the cache, keyed by their icon path as the grids look them up.
     */
    public void initMemoryCache() {
        AppRepository repository = AppRepository.getInstance(context);
        // PlatSdk.loadMaxUid is evaluated on every pass, and the bound is inclusive, as in
        // AppRepository's loads.
        for (int uid = 0; uid <= PlatSdk.loadMaxUid(context); uid++) {
            // Type -1 with no package lists every 32-bit app of the uid; the 64-bit lists are not
            // read here.
            for (GaltenorAppInfo info : repository.queryApps(-1, uid, null, false)) {
                String path = info.getIconPath();
                // Paths already cached or not naming a regular file are skipped, so repeated runs
                // decode each icon only once while it stays in memory.
                if (!TextUtils.isEmpty(path) && getBitmap(path) == null && new File(path).isFile()) {
                    putBitmap(path, BitmapFactory.decodeFile(path));
                }
            }
        }
    }

    public Bitmap get(String id) {
        return getBitmap(id);
    }

    /** Stores the bitmap under id; a null bitmap drops what is stored. */
    public void put(String id, Bitmap bitmap) {
        // Unlike putBitmap, a null bitmap removes the entry instead of storing an empty reference.
        if (bitmap == null) {
            if (!TextUtils.isEmpty(id)) {
                bitmapCache.remove(id);
            }
            return;
        }
        putBitmap(id, bitmap);
    }
}
