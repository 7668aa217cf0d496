package com.galtenor.kxqp.avds;

import android.view.ViewGroup;

import java.util.Map;

/**
 * 广告回调
 */
public abstract class AvdCallBack {

    public abstract void onAdLoaded(ViewGroup root, Avds_TongjiData data);

    public abstract void onAdclick(Avds_TongjiData data);

    public abstract void onError(String msg, int code);

    public void onError(Avds_TongjiData data, String msg, int code) {
    }

    /**
     * 广告动作：100 开始请求、101 请求成功、102 渲染成功、103 点击、104 类型、105 错误、106 展示、
     * 107 请求结束、109 有可用广告
     */
    public void onHandle(int action, Map<String, Object> adInfo) {
    }
}
