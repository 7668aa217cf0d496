/*
 * Builds a numbered list of guide paragraphs from string resources named user_guide_info_1,
 * user_guide_info_2_ plus a device key, user_guide_info_3 and so on. It stops at the first name
 * whose text is empty. The device key comes from matching a lowercase, space-free brand-plus-model
 * string against MODEL_KEYWORDS, and falls back to "default". Each text is formatted with the app
 * name and a group string taken from the appsConfig preferences or from a resource. The back
 * button and back key close the page with a slide-out animation, and the help link opens
 * HelpCenterActivity.
 */
package com.galtenor.kxqp.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galtenor.kxqp.swipe.util.DeviceViewHelper;
import com.galtenor.kxqp.util.DensityUtil;

public class UserGuideActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Checked in array order and the first keyword contained in the device string wins.
     */
    private static final String[] MODEL_KEYWORDS = new String[] {
            "huawei", "xiaomi", "meizu", "oppor7", "oppor9", "oppor11", "vivo"};

    private Context context;    // 上下文

    private ImageView backView;     // 回退按钮
    private LinearLayout contentLayout;     // 显示指引内容的布局

    private TextView moreHelpView;  // 帮助按钮

    private int exitAnimId; // 退出动画资源Id
    private int enterAnimId;    // 进入动画资源Id

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;

        enterAnimId = getResources().getIdentifier("slide_left_in",
                "anim", getPackageName());
        exitAnimId = getResources().getIdentifier("slide_left_out",
                "anim", getPackageName());

        setContentView(DeviceViewHelper.getLayoutId(context, "activity_user_guide"));

        initViews();
        showGuideInfo();
    }

    private void showGuideInfo() {

        if (contentLayout == null) {
            return;
        }

        // Clearing old children lets the guide be rebuilt without duplicating entries.
        if (contentLayout != null && contentLayout.getChildCount() > 0) {
            contentLayout.removeAllViews();
        }

        String model = getModel();
        Log.d("UserGuideActivity", "model = " + model);

        String brand = getBrand();
        Log.d("UserGuideActivity", "brand = " + brand);


        String str = brand + model;

        // Whitespace is removed before lowercasing: brand "Foo" and model "Bar X1" become
        // "foobarx1", which matches no keyword and selects user_guide_info_2_default.
        String[] strArray = str.split("\\s+");

        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < strArray.length; i++) {
            stringBuilder.append(strArray[i]);
        }

        String input = stringBuilder.toString().toLowerCase();

        Log.d("UserGuideActivity", "stringBuilder = " + input);

        int id = 1;

        // The loop ends only through the break on empty content, so entries must be numbered
        // without gaps; the text after a missing number is never shown.
        while (id > 0) {
            stringBuilder = new StringBuilder();
            stringBuilder.append("user_guide_info_").append(id);

            // Only the second entry varies by device; every other entry uses the plain numbered
            // name.
            if (id == 2) {
                String phoneType = "";
                stringBuilder.append("_");
                for (int i = 0; i < MODEL_KEYWORDS.length; i++) {
                    if (input.contains(MODEL_KEYWORDS[i])) {
                        phoneType = MODEL_KEYWORDS[i];
                        break;
                    }
                }

                Log.d("UserGuideActivity", "phoneTypeResult = " + phoneType);
                if (TextUtils.isEmpty(phoneType)) {
                    stringBuilder.append("default");
                } else {
                    stringBuilder.append(phoneType);
                }

                Log.d("UserGuideActivity", "str 2 = " + stringBuilder.toString());
            }

            Log.d("UserGuideActivity", "str = " + stringBuilder.toString());
            String content = DeviceViewHelper.getString(context, stringBuilder.toString());

            Log.d("UserGuideActivity", "user_guide_info_content = " + content);

            if (TextUtils.isEmpty(content)) {
                break;
            }

            TextView textView = new TextView(context);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            textView.setLayoutParams(params);

            textView.setTextColor(Color.parseColor("#333333"));

            SharedPreferences sp = getSharedPreferences("appsConfig", Context.MODE_PRIVATE);
            String qgStr = sp.getString("qg", null);

            // A missing or empty stored value falls back to the qq_group string resource.
            if (qgStr == null || qgStr.length() == 0) {
                qgStr = DensityUtil.getString(context, "qq_group");
            }

            // The resource text is a format string whose first argument is the app name and second
            // is the group string; the number prefix gives lines like "1. ...".
            textView.setText(id + ". " +
                    String.format(content, DeviceViewHelper.getString(context, "app_name"), qgStr));
            contentLayout.addView(textView);

            id++;
        }
    }

    /**
     * 初始化界面
     */
    private void initViews() {

        int resId;
        resId = DeviceViewHelper.getViewId(context, "ll_content");
        // Each view is wired only when its id resource exists, so a layout without it leaves the
        // field null.
        if (resId != 0) {
            contentLayout = (LinearLayout) findViewById(resId);
        }

        resId = DeviceViewHelper.getViewId(context, "iv_back");
        if (resId != 0) {
            backView = (ImageView) findViewById(resId);
            backView.setOnClickListener(this);
            // Tag 0 makes onClick call exitPage; tag 1 on the help link opens the help center.
            backView.setTag(0);
        }

        resId = DeviceViewHelper.getViewId(context, "title");
        if (resId != 0) {
            TextView titleView = (TextView) findViewById(resId);
        }

        resId = DeviceViewHelper.getViewId(context, "tv_more_help");
        if (resId != 0) {
            moreHelpView = (TextView) findViewById(resId);
            moreHelpView.setOnClickListener(this);
            moreHelpView.setTag(1);
        }
    }

    @Override
    public void onClick(View view) {

        // Every clickable view here must carry an integer tag.
        int tag = Integer.valueOf(view.getTag().toString());

        switch (tag) {

            case 0:
                exitPage();
                break;
            case 1:
                startActivity(new Intent(context, HelpCenterActivity.class));
                // Opening help slides the new page in from the left and the current page out to
                // the left.
                overridePendingTransition(enterAnimId, exitAnimId);
                break;
            default:
                break;

        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // After the default back handling, exitPage runs finish again and applies the slide-out
        // transition.
        exitPage();
    }

    private void exitPage() {
        finish();

        // This local value shadows the field, so closing uses slide_right_out rather than the
        // field's slide_left_out.
        int exitAnimId = getResources().getIdentifier("slide_right_out",
                "anim", getPackageName());
        // An enter animation of 0 means the page underneath appears without animation.
        overridePendingTransition(0, exitAnimId);
    }

    private String getModel() {
        return Build.MODEL;
    }

    public static String getBrand() {
        return Build.BRAND;
    }
}
