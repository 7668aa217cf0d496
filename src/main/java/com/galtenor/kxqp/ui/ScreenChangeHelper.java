/*
 * Static screen-size helpers. One pushes the current screen size in dp into an activity as a
 * configuration change. Two size dialogs from a 360 dp target against the screen width, and one
 * classifies a configuration as landscape-like or not.
 */
package com.galtenor.kxqp.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;

import com.galtenor.kxqp.swipe.util.DeviceViewHelper;
import com.galtenor.kxqp.util.DebugLog;

public class ScreenChangeHelper {
    public static void refreshConfiguration(Activity context){
        // A fresh Configuration carries only the two dp sizes, so the activity sees default values
        // in every other field.
        Configuration configuration = new Configuration();
        //我们先手动赋值使用屏幕宽度信息
        float density = context.getResources().getDisplayMetrics().density;
        configuration.screenWidthDp = (int) (DeviceViewHelper.getScreenWidth(context) / density);
        configuration.screenHeightDp = (int) (DeviceViewHelper.getScreenHeight(context) / density);
        //调用修改屏幕配置信息（尺寸）的API触发Configuration更改事件
        context.onConfigurationChanged(configuration);
    }


    public static int getDialogWidth(Context context) {
        int expectedWidth = DeviceViewHelper.dpToPx(context,360);
        int screenWidth = DeviceViewHelper.getScreenWidth(context);
        int realWidth;
        int threeFifth = (screenWidth * 3)/5;
        int half = (screenWidth) / 2;
        // Clamps 360 dp into the range from half to three fifths of the screen. At density 3 on a
        // 1080 px screen, 1080 px becomes 648; at density 2 on a 2400 px screen, 720 px becomes
        // 1200.
        if (expectedWidth >= threeFifth) {
            expectedWidth = threeFifth;
        }
        if (expectedWidth <= half) {
            expectedWidth = half;
        }
        realWidth = expectedWidth;
        DebugLog.debug("ScreenChangeHelper",String.format("%s\t%s",realWidth,half));
        return realWidth;
    }

    /**
     * 控制左右边距
     */
    public static int getFitWidth(Context context) {
        int expectedWidth = DeviceViewHelper.dpToPx(context,360);
        int screenWidth = DeviceViewHelper.getScreenWidth(context);
        DebugLog.debug("ScreenChangeHelper",String.format("%s",expectedWidth));
        // Never wider than the screen: a 1080 px target on a 720 px screen gives 720.
        int realWidth = expectedWidth < screenWidth ? expectedWidth : screenWidth;
        return realWidth;
    }

    /**
     * 判断是否是横屏
     */
    public static int getScreenLayoutType(Configuration newConfig) {
        int type = -1;
        Log.d("ScreenChangeHelper", "onConfigurationChanged: " + newConfig);
        // Returns 0 for null, 2 when height/width is under 1.3 and width is at least 500 dp, and 1
        // otherwise. For example, 600 wide by 700 high gives 1.17, so 2. A zero width makes level
        // infinite or NaN, which gives 1.
        if (newConfig != null) {
            double level = newConfig.screenHeightDp * 1.0 / newConfig.screenWidthDp;
            boolean landscape = level < 1.3f && newConfig.screenWidthDp >= 500;
            DebugLog.debug("ScreenChangeHelper",String.format("onConfigurationChanged: %s\t%s\t%s\t%s\t%s","newConfig",landscape,level,newConfig.screenHeightDp,newConfig.screenWidthDp));
            if (landscape) {
                type = 2;
            } else {
                type = 1;
            }
        }else{
            type = 0;
        }
        return type;
    }
}
