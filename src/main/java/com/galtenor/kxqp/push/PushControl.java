/*
 * Abstract base for per-vendor push clients: subclasses supply register, unregister, alias and
 * topic calls, while the shared helpers forward push data to the app's own components by Intent.
 * init logs the registered flag and then calls registerPush, so a subclass's registration runs on
 * every init. reportPushInfo sends a PushBean to a service in the same package, and the two
 * resolve methods start an activity with an action extra naming the kind of message. Every Intent
 * action is prefixed with the package name, so the activity reached by the resolve methods is
 * found only through that package-scoped action.
 */
package com.galtenor.kxqp.push;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.galtenor.kxqp.push.bean.PushBean;
import com.galtenor.kxqp.util.VersionInfo;

/**
 * 推送基于接口的管理者，所有的第三方推送代理需要继承该类，实现单例和命令代理接口
 * </p>
 */
public abstract class PushControl {
    private static final String TAG = "PushControl";
    // 是否已注册
    protected boolean mRegisteredFlag;

    /**
     * Only sets the flag; within this class it is read only by the log line in init.
     */
    public void setHasRegistered() {
        mRegisteredFlag = true;
    }

    public void init(Context context) {
        Log.d(TAG, "init: mRegisteredFlag = " + mRegisteredFlag);
        registerPush(context);
    }

    /**
     * 注册厂商推送服务
     * </p>
     * @param context 上下文
     */
    public abstract void registerPush(Context context);

    /**
     * 取消注册推送服务
     * </p>
     * @param context 上下文
     */
    public abstract void unRegisterPush(Context context);

    /**
     * 设置推送用户id
     * </p>
     * @param context 上下文
     * @param userId 用户id
     */
    public abstract void setAlias(Context context, String userId);

    /**
     * 设置订阅topic
     * </p>
     * @param context 上下文
     * @param topic 主题
     */
    public abstract void setTopic(Context context, String topic);

    // 获取设备imei
    public static String getIMEI(Context context) {
        // Delegates to VersionInfo.DeviceInfo; static so it can be called without a control
        // instance.
        return VersionInfo.DeviceInfo.getImei(context);
    }

    /**
     * 通过服务上报推送信息
     * </p>
     * @param context 上下文
     * @param pushBean 消息体
     */
    public void reportPushInfo(Context context, PushBean pushBean) {
        Log.d(TAG, "reportPushInfo: ");
        // A null context or bean sends nothing and returns quietly.
        if (context == null || pushBean == null) {
            return;
        }


        final String pkg = context.getPackageName();
        Intent intent = new Intent(pkg + ".action.report_push_info");

        // The explicit component routes the Intent straight to the named service class inside this
        // package, whatever the action string says.
        intent.setComponent(new ComponentName(pkg, "com.galtenor.app.SmtServService"));
        intent.setPackage(pkg);
        // The bean travels as an extra, so PushBean must be a type putExtra accepts, such as
        // Serializable or Parcelable.
        intent.putExtra("pushInfo", pushBean);

        // startService can throw, for example when background service starts are not allowed; the
        // exception is logged and dropped.
        try {
            context.startService(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 解析push消息的内容，并作出相应的处理
     * </p>
     * @param context 上下文
     * @param messageJson 消息体
     */
    public void resolvePushMessage(Context context, String messageJson) {
        Log.d(TAG, "resolvePushMessage: ");
        if (context == null) {
            return;
        }

        final String pkg = context.getPackageName();
        Intent intent = new Intent(pkg + ".action.push_teleport_activity");
        // Unlike the Intent action, this extra is a bare suffix with no package prefix; it
        // separates this call from resolveMessageArrived, which sends the same action with a
        // different suffix.
        intent.putExtra("action", ".action.resolve_push_message");
        intent.setPackage(pkg);
        intent.putExtra("messageJson", messageJson);
        // NEW_TASK is required because context may be a non-activity Context such as a service or
        // receiver, from which startActivity otherwise throws.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void resolveMessageArrived(Context context, String messageJson) {
        Log.d(TAG, "resolveMessageArrived: ");
        // Unlike resolvePushMessage, a null or empty messageJson is also dropped here.
        if (context == null || TextUtils.isEmpty(messageJson)) {
            return;
        }

        final String pkg = context.getPackageName();
        Intent intent = new Intent(pkg + ".action.push_teleport_activity");
        intent.putExtra("action", ".action.push_message_arrived");
        intent.setPackage(pkg);
        intent.putExtra("messageJson", messageJson);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
