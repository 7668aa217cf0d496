package com.galtenor.kxqp.avds;

import java.util.Map;

/**
 * 开屏、插屏广告回调：动作 1000 请求、1001 请求成功、1002 请求失败、1004 展示、1005 点击、1006 曝光
 */
public class AvdSplashCallBackImp extends AvdCallBackImp {

    public void onAdHandle(int type, Map<String, Object> info) {
    }

    public void onAdDismissed() {
    }
}
