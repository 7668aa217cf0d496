/*
 * Builds the entries of a help list, one question title and one answer each, into the shared
 * public list items. loadItems clears the list and refills it in order: on Android 8.0+ it adds a
 * notification entry, plus a Huawei entry on Huawei devices, whose answers carry tappable spans
 * that open settings pages; then it adds numbered question/answer string resources chosen by a
 * manufacturer prefix, a model prefix or no prefix. Question 13's answer can have the span from
 * getCyclePayRulesSpan appended, built from a stored JSON preference. Callers read items after
 * loadItems returns.
 */
package com.galtenor.kxqp.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.galtenor.kxqp.res.R;
import com.galtenor.kxqp.common.PrefsHelper;
import com.galtenor.kxqp.customer.CustomerConsultActivity;
import com.galtenor.kxqp.guideline.model.ManufacturerInfo;
import com.galtenor.kxqp.guideline.model.ModelUtils;
import com.galtenor.kxqp.pay.VipManager;
import com.galtenor.kxqp.swipe.GlobalConfigManager;
import com.galtenor.kxqp.swipe.util.DeviceViewHelper;
import com.galtenor.kxqp.ui.notification.HuaweiNotificationHelper;
import com.galtenor.kxqp.ui.notification.NotificationSettingsHelper;
import com.galtenor.kxqp.util.DebugLog;
import com.galtenor.kxqp.util.DensityUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HelpData {

    /**
     * Rebuilt by each loadItems call; every title's number is taken from this list's size when the
     * entry is added, so numbering follows insertion order.
     */
    public List<MessageInfo> items = new ArrayList<>();

    private final String tag = "HelpData";

    private static HelpData sInstance;
    public HelpData() {
    }

    /**
     * Lazily creates one shared instance under the class lock; the constructor is public, so other
     * instances with their own lists can still be made.
     */
    public static synchronized HelpData getInstance() {
        if (sInstance == null) {
            sInstance = new HelpData();
        }
        return sInstance;
    }

    /**
     * 问题列表
     */
    public void loadItems(final Context context) {
        // Clearing first makes numbering restart at 1 and keeps repeated calls from adding the
        // same entries twice.
        items.clear();

        // Notification entries apply only from API 26 (Android 8.0) upward.
        if (Build.VERSION.SDK_INT >= 26) {
            String part1Format = DeviceViewHelper.getString(context,
                    "help_notification_question_part1");
            String appLabel = DensityUtil.getString(context, "title_name");
            // The part1 format string takes the app label as its %s argument.
            String part1 = String.format(part1Format, appLabel);
            String part2 = DeviceViewHelper.getString(context,
                    "help_notification_question_part2");
            if (items != null) {
                // Size is read before adding, so the title number is count + 1; with an empty list
                // the title becomes "1. " plus the question text.
                int count = items.size();
                String desc = String.format(DeviceViewHelper.getString(context,
                        "help_notification_question"), part1, part2);
                SpannableStringBuilder style = new SpannableStringBuilder(desc);
                //局部添加点击事件
                int iStart = desc.indexOf(part1);
                int iEnd = iStart + part1.length();
                if (iStart < 0) {
                    iStart = 0;
                }
                // Tapping the part1 text opens notification settings for this app's own package.
                style.setSpan(new ClickableSpan() {

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        int color = DeviceViewHelper.getColor(context,
                                "add_title_bg");
                        ds.setColor(color);
                    }

                    @Override
                    public void onClick(View widget) {
                        NotificationSettingsHelper.openNotificationSettings(context, context.getPackageName());
                    }
                }, iStart, iEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);  //点击事件

                iStart = desc.indexOf(part2);
                iEnd = iStart + part2.length();
                if (iStart < 0) {
                    iStart = 0;
                }
                // Tapping the part2 text opens notification settings for the package stored under
                // ext_app_info/pkg; if none is stored, a short toast is shown instead.
                style.setSpan(new ClickableSpan() {

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        int color = DeviceViewHelper.getColor(context,
                                "add_title_bg");
                        ds.setColor(color);
                    }

                    @Override
                    public void onClick(View widget) {
                        String pkg = PrefsHelper.getString(context, "ext_app_info","pkg","");
                        if (TextUtils.isEmpty(pkg)) {
                            String hint = DeviceViewHelper.getString(context, "no_muliti_engin");
                            Toast.makeText(context, hint, Toast.LENGTH_SHORT).show();
                        } else {
                            NotificationSettingsHelper.openNotificationSettings(context, pkg);
                        }
                    }
                }, iStart, iEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);  //点击事件

                String str = DeviceViewHelper.getString(context,
                        "help_notification_ask");
                // This return leaves loadItems entirely, so the Huawei entry and all resource
                // questions below are also skipped.
                if (TextUtils.isEmpty(desc) || TextUtils.isEmpty(str)) {
                    return;
                }
                MessageInfo mi = new MessageInfo();
                mi.setTitle((count + 1) + ". " + str);
                mi.setContent(style);
                items.add(mi);
            }

            //华为
            if (items != null && TextUtils.equals(ManufacturerInfo.getManufacturer(context),
                    "huawei")) {
                final String settingHint = DeviceViewHelper.getString(context,
                        "go_setting");
                int count = items.size();
                final String howSettingHint = DeviceViewHelper.getString(context,
                        "how_setting");
                String desc = String.format(DeviceViewHelper.getString(context,
                        "help_huawei_notification_question"), howSettingHint, settingHint);
                SpannableStringBuilder style = new SpannableStringBuilder(desc);
                //局部添加点击事件
                int iStart = desc.indexOf(settingHint);
                int iEnd = iStart + settingHint.length();
                if (iStart < 0) {
                    iStart = 0;
                }
                style.setSpan(new ClickableSpan() {

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        int color = DeviceViewHelper.getColor(context,
                                "add_title_bg");
                        ds.setColor(color);
                    }

                    @Override
                    public void onClick(View widget) {
                        HuaweiNotificationHelper.openHuaweiSettings(context);
                    }
                }, iStart, iEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);  //点击事件

                iStart = desc.indexOf(howSettingHint);
                iEnd = iStart + howSettingHint.length();
                if (iStart < 0) {
                    iStart = 0;
                }
                style.setSpan(new ClickableSpan() {

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        int color = DeviceViewHelper.getColor(context,
                                "add_title_bg");
                        ds.setColor(color);
                    }

                    @Override
                    public void onClick(View widget) {
                        HuaweiNotificationHelper.openInformPage(context);
                    }
                }, iStart, iEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);  //点击事件

                String str = DeviceViewHelper.getString(context,
                        "help_huawei_notification_ask");
                // As above, an empty text here ends loadItems with no resource questions added.
                if (TextUtils.isEmpty(desc) || TextUtils.isEmpty(str)) {
                    return;
                }
                MessageInfo mi = new MessageInfo();
                mi.setTitle((count + 1) + ". " + str);
                mi.setContent(style);
                items.add(mi);
            }
        }

        String commonKey = "ad_help_center_question";
        String commonKey2 = "ad_help_center_ask";
        // Key prefix resolution: first "<manufacturer>_ad_help_center_question1" is tried; if that
        // string is empty, the model is lowercased with spaces made underscores, so a model "Pixel
        // 7" gives "pixel_7_ad_help_center_question1"; if that is empty too, the unprefixed keys
        // are used.
        String commonMnftr = ManufacturerInfo.getManufacturer(context) + "_";
        String commonStr = DeviceViewHelper.getString(context, commonMnftr+commonKey+"1");
        Log.v(tag, commonMnftr + " string:" + commonStr);
        if (!TextUtils.isEmpty(commonStr)) {
            commonKey = commonMnftr+commonKey;
            commonKey2 = commonMnftr+commonKey2;
        } else {
            String commonModel = ModelUtils.getCurrentModel(context);
            commonModel = commonModel.toLowerCase().replace(" ", "_");
            commonMnftr = commonModel + "_";
            commonStr = DeviceViewHelper.getString(context, commonMnftr+commonKey+"1");
            if (!TextUtils.isEmpty(commonStr)) {
                commonKey = commonMnftr+commonKey;
                commonKey2 = commonMnftr+commonKey2;
            }
        }

        GlobalConfigManager.checkNotificationGuide(context);
        GlobalConfigManager.checkNotificationHelp(context);
        int len = 0;
        String item = "";
        String item2 = "";
        MessageInfo mi = null;
        String appName = DeviceViewHelper.getString(context, "app_name");
        // the multiopen package shows at most 8 questions
        for (int i = 1; i > 0 && (!TextUtils.equals("com.mibelor.multiopen", context.getPackageName()) || i <= 8); i++) {
            // getIdentifier returns 0 when no string resource has that name, so the first missing
            // index ends the list.
            len = context.getResources().getIdentifier(commonKey + i,
                    "string", context.getPackageName());
            if (len > 0) {
                mi = new MessageInfo();
                item = context.getString(len);
                if (!TextUtils.isEmpty(item)) {
                    int count = items == null ? 0 : items.size();
                    String prefix = (count + 1) + ". ";
                    String temp = String.format(item, appName);
                    // The leading "N. " in the resource text is replaced with the entry's real
                    // position, e.g. "3. How do I…" added as the fifth entry becomes "5. How do
                    // I…".
                    mi.setTitle(temp.replaceFirst("^\\d+\\. ?", prefix));
                }
                // entries with an empty question are skipped
                if (Build.VERSION.SDK_INT >= 9 && item.isEmpty()) {
                    continue;
                }

                len = context.getResources().getIdentifier(commonKey2 + i,
                        "string", context.getPackageName());
                if (len > 0) {
                    item2 = context.getString(len);
                    if (!TextUtils.isEmpty(item2)) {
                        String des = String.format(item2, appName);
                        // Only question 13's answer, with payment enabled and a VIP check that
                        // passes, gets the cycle pay rules appended after a blank line.
                        if (AppStateHelper.isPayEnabled() && i == 13) {
                            if (VipManager.checkVip(context, false)) {
                                SpannableStringBuilder stringBuilder = new SpannableStringBuilder(des + "\n\n");
                                SpannableString cyclePayRule = getCyclePayRulesSpan(context);
                                if (cyclePayRule != null && !TextUtils.isEmpty(cyclePayRule.toString())) {
                                    stringBuilder
                                            .append(cyclePayRule);
                                }
                                mi.setContent(stringBuilder);
                            } else {
                                mi.setContent(des);
                            }
                        } else {
                            mi.setContent(des);
                        }
                    }

                }

                // An entry is added only when its answer text is non-empty, so a question with no
                // answer resource is dropped.
                if ((mi.getContent().toString().length() > 0) && (!"".equals(mi.getContent().toString())) && (mi.getContent().toString() != null)) {
                    items.add(mi);
                }
            } else {
                // no further question defined: end the loop
                i = -1;
            }
        }
    }

    /**
     * Parses the JSON stored under alipay/cycle_pay_rules: the "rule" text has each '#' turned
     * into a newline, and each string in the "replace" array becomes an underlined, colored link
     * that opens CustomerConsultActivity. For {"rule":"Cancel anytime#Ask
     * support","replace":["support"]} the result reads "Cancel anytime", a newline, then "Ask
     * support" with "support" tappable. Returns null when the preference is empty or parsing fails
     * before the text is built.
     */
    public SpannableString getCyclePayRulesSpan(final Context context) {
        SpannableString message = null;
        String cyclePayRule = PrefsHelper.getString(context, "alipay", "cycle_pay_rules", "");
        DebugLog.debug(tag, "getCyclePayRulesSpan: cyclePayRule=" + cyclePayRule);
        if (!TextUtils.isEmpty(cyclePayRule)) {
            try {
                JSONObject jo = new JSONObject(cyclePayRule);
                String rule = jo.optString("rule");
                Log.d(tag, "onSuccess: rule=" + rule);
                rule = rule.replaceAll("#", "\n");
                message = new SpannableString(rule);
                JSONArray ja = jo.optJSONArray("replace");
                if (ja != null) {
                    for (int i = 0; i < ja.length(); i++) {
                        String temp = ja.optString(i);
                        // Only the first occurrence of each replace string gets a link; strings
                        // not found in the text are ignored.
                        int startIndex = message
                                .toString()
                                .indexOf(temp);
                        if (startIndex != -1) {
                            message.setSpan(new ClickableSpan() {
                                @Override
                                public void updateDrawState(TextPaint ds) {
                                    ds.setColor(context
                                            .getResources().getColor(
                                                    R.color.color_4267b2));
                                    ds.setUnderlineText(true);
                                }

                                @Override
                                public void onClick(View widget) {
                                    context.startActivity(new Intent(context, CustomerConsultActivity.class));
                                }
                            }, startIndex, startIndex + temp.length(),
                                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    }
                }
            } catch (JSONException e) {
                // Errors are only logged; the method then returns whatever message had been built,
                // which may be null.
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return message;
    }

}
