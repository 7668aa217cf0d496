/*
 * Resolves a pay-type number to a BasePay instance through reflection. getPayByType picks a class
 * name and a plugin label from the type, makes sure Reflecting has a class loader, and asks the
 * InitialData instance to run loadDynamicJar with that label and class name. It then looks the
 * class up and calls its static getInstance(Context). Types without a class name, including OPPO
 * and unknown values, return null.
 */
package com.galtenor.kxqp.pay;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.galtenor.kxqp.baseinterface.Confuseable;
import com.galtenor.kxqp.util.AliPayConfuseable;
import com.galtenor.kxqp.util.Reflecting;

public class PayType {

    private static final String TAG = "PayType";

    public static final int ALI = 1;
    public static final int WX = 2;
    public static final int JD = 3;
    public static final int OPPO = 4;
    public static final int YINLIAN = 5;

    /**
     * Indexed by the type constants; slots 0 and 4 are empty, so those types yield no pay object.
     */
    public static final String[] PAY_CLASS_NAMES = new String[]{
            "",
            "com.galtenor.kxqp.pay.ali.AliPay",
            "com.galtenor.kxqp.pay.wx.WxPay",
            "com.galtenor.kxqp.pay.jd.JDPay",
            "",
            "com.chinaums.pppay.zm.YinLianPay"
    };

    public static BasePay getPayByType(Context context, int type) {
        String className = "";
        String packageName = null;
        AliPayConfuseable confuseable = null;
        // Set once from the application context and shared afterwards through the static field.
        if (Reflecting.mClassLoader == null) {
            Reflecting.mClassLoader = context.getApplicationContext().getClassLoader();
        }
        switch (type) {
            case ALI:
                packageName = "alipay";
                className = PAY_CLASS_NAMES[ALI];
                // Only the ALI type passes a Confuseable to the plugin loader; the other types
                // pass null.
                confuseable = new AliPayConfuseable();
                break;
            case WX:
                packageName = "yinLianPay";
                className = PAY_CLASS_NAMES[WX];
                break;
            case JD:
                packageName = "jdpay";
                className = PAY_CLASS_NAMES[JD];
                break;
            case YINLIAN:
                packageName = "yinLianPay";
                className = PAY_CLASS_NAMES[YINLIAN];
                break;
        }
        Log.d(TAG, "getPayByType: "+packageName+", " + className);
        // An unmatched type leaves className as "" and ends here, before any loading.
        if(className == null || "null".equals(className) || "".equals(className)){
            return null;
        }

        if(!TextUtils.isEmpty(packageName)) {
            // If InitialData or its instance cannot be obtained, plugin loading is skipped, but
            // the class lookup below still runs.
            Class clazz = Reflecting.getClass("com.galtenor.kxqp.ui.InitialData");
            if (clazz != null) {
                // 取得 InitialData 实例并加载支付插件
                Object object = Reflecting.invokeMethod(Context.class, context,
                        "getInstance", clazz);
                if (object != null) {
                    Reflecting.invokeMethod(new Class[]{String.class, String.class, Confuseable.class},
                            new Object[]{packageName, className, confuseable},
                            "loadDynamicJar", object);
                }
            }
        }

        Class aClass = Reflecting.getClass(className);
        Log.d(TAG, "getPayByType: aClass = " + aClass);
        if(aClass != null) {
            // The result is cast to BasePay; a null from getInstance is returned as is.
            BasePay pay = (BasePay) Reflecting.invokeMethod(Context.class, context,
                    "getInstance", aClass);
            Log.d(TAG, "getPayByType: pay = " + pay);
            return pay;
        }
        return null;
    }
}
