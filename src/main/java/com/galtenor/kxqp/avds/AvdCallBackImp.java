/*
 * Gives the three abstract methods of AvdCallBack empty bodies, so a subclass overrides only the
 * events it needs and keeps the inherited empty hooks for the rest.
 */
package com.galtenor.kxqp.avds;

import android.view.ViewGroup;

/**
 * 空实现的广告回调，按需覆盖
 */
public class AvdCallBackImp extends AvdCallBack {

    @Override
    public void onAdLoaded(ViewGroup root, Avds_TongjiData data) {
    }

    @Override
    public void onAdclick(Avds_TongjiData data) {
    }

    @Override
    public void onError(String msg, int code) {
    }
}
