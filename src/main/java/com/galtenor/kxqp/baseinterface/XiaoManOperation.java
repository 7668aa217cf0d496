package com.galtenor.kxqp.baseinterface;

import android.app.Activity;
import android.content.Context;

/**
 * 小满 操作接口类
 */

public interface XiaoManOperation {

    /**
     * 启动小满SDK
     */

    void LaunchXiaoMan(Activity top_gameid, String subGameId, String subGameName, String roleid, String vip, String zhName);


    /**
     * 触发接口方法
     */
    void exposure(String key, String userId, String s, String s1);


    /**
     * 初始化 小满sdk
     */

    void initSDK(Context applicationContext, String key, String userId);
}
