package com.galtenor.kxqp.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;

import com.galtenor.kxqp.utils.CompVersionHelper;
import com.galtenor.kxqp.utils.DownloadInfo;
import com.galtenor.kxqp.utils.DynamicJarUtils;
import com.galtenor.kxqp.util.ThreadPoolManager;

import java.util.List;

/**
 * 动态jar文件检查更新的service
 *
 */
public class DynamicJarProcessService extends Service {
    private Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("DynamicJarProcessService", String.format("DynamicJarProcessService/onCreate:thread(%s)", Thread.currentThread().getName()));
        // The service itself is used as Context for the worker tasks.
        context = this;
        CompVersionHelper.getInstance().init(this);
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {

        if (intent != null) {
            // The jar check runs for every non-null intent, whatever its action.
            ThreadPoolManager.executeIo(new Runnable() {
                @Override
                public void run() {
                    // Defaults to entrance 2 when the caller sent no entrance extra.
                    int entrance = intent.getIntExtra("dynamic_jar_request_entrance", 2);
                    checkDynamicJar(entrance);
                }
            });

            String action = intent.getAction();
            // The isEmpty check keeps a null action from throwing before equals.
            if (!TextUtils.isEmpty(action) && action.equals(context.getPackageName() + ".action_check_new_version")) {
                ThreadPoolManager.executeIo(new Runnable() {
                    @Override
                    public void run() {
                        DynamicJarUtils.checkNewApkVersion(context);
                    }
                });
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * 更新动态jar文件
     *
     * @param entrance 请求入口
     */
    public void checkDynamicJar(int entrance) {
        Log.d("DynamicJarProcessService", String.format("DynamicJarProcessService/checkDynamicJar:thread(%s)", Thread.currentThread().getName()));

        // Blocking network query, so it must stay on the IO pool; the two 3000 values are passed
        // through unchanged.
        List<DownloadInfo> toUpdate = DynamicJarUtils.queryUpdateInfo(context, 3000, 3000, entrance);
        DynamicJarUtils.startUpdates(context, toUpdate);
    }
}
