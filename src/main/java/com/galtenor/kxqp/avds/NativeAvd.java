/*
 * Shared base for native ad types: it holds the context, callback, placement ids and the loaded
 * ad's text, image and logo, which outside code reads through getters. setContext should come
 * first, since it resolves the layout view ids and reads the request timeout from the context's
 * preferences. applyNativeAd() then passes the stored context and callback to the subclass's own
 * load. A subclass can call defaultErrorHandle to hand a failed request to an ad from the next
 * factory in the chain.
 */
package com.galtenor.kxqp.avds;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * description 定义了一些公共方法
 */
public abstract class NativeAvd extends BaseAvd {

    /**
     * 标识工厂
     * **/
    public AvdsFactory rootFactory;

    public static final String TAG_FOR_JRTT_NEW_CLICK = "jrtt_new_button";
    public final String TAG = getClass().getSimpleName();


    /**
     * Name strings passed to ObtainData.idOfId in initEid; the results go into the matching
     * id_native_ad_* int fields below.
     */
    public static final String ID_NATIVE_AD_ICON = "native_ad_icon";
    public static final String ID_NATIVE_AD_TITLE = "native_ad_title";
    public static final String ID_NATIVE_AD_BODY = "native_ad_body";
    public static final String ID_NATIVE_AD_MEDIA = "native_ad_media";
    public static final String ID_NATIVE_AD_SOCIAL_CONTEXT = "native_ad_social_context";
    public static final String ID_NATIVE_AD_CALL_TO_ACTION ="native_ad_call_to_action";

    /**
     * Zero until initEid runs; the call-to-action id doubles as the "already resolved" marker.
     */
    public int id_native_ad_icon;
    public int id_native_ad_title;
    public int id_native_ad_body;
    public int id_native_ad_media;
    public int id_native_ad_social_context;
    public int id_native_ad_call_to_action;

    public Context context;
    public AvdCallBack callback;

    public String streamId;
    public String bannerId;
    public String iconId;
    public String splashId;

    public boolean isSupportNewCallBack = false;

    public boolean isApp;

    public String ad_title;
    public String ad_body;
    public String ad_iconUrl;
    public String ad_imageUrl;
    public Bitmap mAdLogo;

    /**
     * -1 means no value has been recorded yet; requestTime() checks request_start_time against
     * that sentinel.
     */
    public long timeOfGetNAD=-1L;
    public long request_start_time = -1L;
    public boolean isAward;
    private boolean hideCloseAdButton;
    private boolean hideTitleBar;

    public boolean isHideCloseAdButton() {
        return hideCloseAdButton;
    }

    public void setHideCloseAdButton(boolean hideCloseAdButton) {
        this.hideCloseAdButton = hideCloseAdButton;
    }

    public boolean isHideTitleBar() {
        return hideTitleBar;
    }

    public void setHideTitleBar(boolean hideTitleBar) {
        this.hideTitleBar = hideTitleBar;
    }

    public String getAd_title() {
        return ad_title;
    }

    public String getAd_body() {
        return ad_body;
    }

    public String getAd_iconUrl() {
        return ad_iconUrl;
    }

    public String getAd_imageUrl() {
        return ad_imageUrl;
    }

    public Bitmap getAdLogo(){
        return mAdLogo;
    }

    public NativeAvd(AvdsFactory factory) {
        setRootFactory(factory);
    }

    /**
     * banner图超时时间设置 单位毫秒
     * */
    public long mRequestTimeout = 1500L;

    /**
     * Reads bannerReqOutTime from the "otherParams" JSON in the adSwitcher prefs. If the key is
     * absent, the current timeout is kept. An empty or malformed string
     * throws JSONException, which is caught, and the old value is kept.
     */
    public void setRequestTimeout() {
        // Throws NullPointerException if context is unset, which is why only setContext calls
        // this, after assigning the field.
        String other = context.getSharedPreferences("adSwitcher", Context.MODE_PRIVATE).getString("otherParams", "");
        Log.d(TAG, "setRequestTimeout: otherParams=" + other);
        try {
            JSONObject otherParams = new JSONObject(other);
            int bannerReqOutTime = otherParams.optInt("bannerReqOutTime", (int) mRequestTimeout);
            mRequestTimeout = bannerReqOutTime;
            Log.d(TAG, "setRequestTimeout: " + mRequestTimeout);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the factory before cloneBaseData copies shared settings from it.
     */
    public void setRootFactory(AvdsFactory nativeAvdsUtilsFactory) {
        rootFactory = nativeAvdsUtilsFactory;
        cloneBaseData(nativeAvdsUtilsFactory);
    }
    /**
     * Missing values are only logged here, and the call goes ahead either way. When both are null,
     * only the context message is printed because of the else-if.
     */
    public void applyNativeAd() {
        if(context == null){
            Log.v(TAG,"Error:context don't have value");
        }else if(callback == null){
            Log.v(TAG,"adListener don't have value");
        }
        applyNativeAd(context,callback);
    }


    /**
     * The context is assigned before both steps, because each of them reads it.
     */
    public void setContext(Context context){
        this.context = context;
        initEid(context);
        setRequestTimeout();
    }

    public void setCallback(AvdCallBack callback) {
        this.callback = callback;
    }

    public void setSubConDirect(Context context,int pos){}

    public void setAdLoadCount(int what){}

    public abstract void setPlaceId(int place);


    public abstract boolean isValidOfNative();

    /**
     * @param contentView   自定义NativeView
     * @param clickableViews  view的点击部分
     * **/
    public abstract void  registerForViewInteraction(View contentView, List<View> clickableViews);

    /**
     *
     * @param contentView   自定义NativeView
     * @param clickableViews  view的点击部分
     * **/
    public abstract void unRegisterForViewInteraction(View contentView, List<View> clickableViews);

    public abstract void applyNativeAd(Context context,AvdCallBack callBack);


    public abstract void destroy();


    /**
     * Fallback path: asks the next factory in the chain for an ad and starts its load with the
     * same callback and context. A missing factory or ad ends the chain silently. The cast assumes
     * getAD(1) returns a NativeAvd.
     */
    public void defaultErrorHandle(AvdCallBack callBack,Context context){
        if(rootFactory != null){
            AvdsFactory factory = rootFactory.getNextFactory();
            if(null != factory){
                NativeAvd defaultAvd = (NativeAvd)factory.getAD(1);
                if(null != defaultAvd){
                    defaultAvd.applyNativeAd(context,callBack);
                }
            }
        }
    }

    /**
     * 返回从开始请求到现在的时间差
     * */
    public long requestTime(){
        // Returns -1 before any request start is recorded. For example, a start at 1000 and a call
        // at 1450 returns 450 ms.
        if (request_start_time == -1L) {
            Log.d(TAG, "no request");
            return -1L;
        }
        return System.currentTimeMillis() - request_start_time;
    }

    protected void initEid(Context context) {
        // The call-to-action id is resolved last, so a nonzero value means the whole set was
        // filled earlier. If the lookup yields 0, every setContext repeats all six lookups.
        if(id_native_ad_call_to_action!=0){
            return;
        }
        id_native_ad_icon = ObtainData.idOfId(ID_NATIVE_AD_ICON, context);
        id_native_ad_title = ObtainData.idOfId(ID_NATIVE_AD_TITLE, context);
        id_native_ad_body = ObtainData.idOfId(ID_NATIVE_AD_BODY, context);
        id_native_ad_media = ObtainData.idOfId(ID_NATIVE_AD_MEDIA, context);
        id_native_ad_social_context = ObtainData.idOfId(ID_NATIVE_AD_SOCIAL_CONTEXT, context);
        id_native_ad_call_to_action = ObtainData.idOfId(ID_NATIVE_AD_CALL_TO_ACTION, context);
    }

    /**
     * Empty hook that subclasses may override to act when the ad is shown.
     */
    public void  whenShow(){}

    public void setAwardType(boolean isAward){}
}
