/*
 * Shows the signed-in user's profile and lets the user edit nickname, sex, birthday (with a
 * derived age), region, job and avatar, and opens the phone, email, password-reset,
 * account-cancellation and logout flows. Edits are staged rather than sent at once: onCreate
 * copies nickname, sex and birthday from the USERINFO prefs into the USER_TEMP_INFO prefs, region
 * and job live in addressMap, and a new avatar waits in pendingIcon. onResume draws each field,
 * preferring the staged value when it differs from the stored one. On back, hasChanges compares
 * staged and stored values; if any differ, buildUserInfoJson is encrypted and posted, and the
 * result reaches handler as message 14 (copy staged values into USERINFO) or 15 (discard them),
 * after which the screen closes. Logout passes through needLockVerify and onActivityResult before
 * logout clears local data.
 */
package com.galtenor.kxqp.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galtenor.app.GameUtil;
import com.galtenor.kxqp.info.DualaidApkInfoUser;
import com.galtenor.kxqp.pay.VipManager;
import com.galtenor.kxqp.pay.ali.PayUtil;
import com.galtenor.kxqp.photo_selector.bitmap.CustomImageUtil;
import com.galtenor.kxqp.res.R;
import com.galtenor.kxqp.sdk.StatisticsManager2;
import com.galtenor.kxqp.swipe.GlobalConfigManager;
import com.galtenor.kxqp.swipe.util.DeviceViewHelper;
import com.galtenor.kxqp.ui.BaseActivity;
import com.galtenor.kxqp.ui.view.WheelView;
import com.galtenor.kxqp.util.CommonData;
import com.galtenor.kxqp.util.AesUtils;
import com.galtenor.kxqp.util.FindViewUtil;
import com.galtenor.kxqp.util.LazySignUtil;
import com.galtenor.kxqp.util.HttpRequestHelper;
import com.galtenor.kxqp.util.SpAesUtil;
import com.galtenor.kxqp.util.ToastUtil;
import com.galtenor.kxqp.util.UserUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户信息编辑界面
 */
public class UserInfoEditActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Layout inflated by resource name in onCreate; when it is null, initViews is skipped and
     * every view field below stays null, which is why onResume null-checks many of them.
     */
    private View rootView;
    private Context context;
    /**
     * Committed profile values, read and written through SpAesUtil; needLockVerify is the one
     * place that reads USER_NAME from it directly.
     */
    private SharedPreferences userPrefs;
    /**
     * Assigned lazily in needLockVerify and logout, each time from the same "lock_app" prefs file.
     */
    private SharedPreferences lockAppPrefs;
    /**
     * Staged edits not yet accepted by the server; seeded in onCreate and cleared by handler
     * messages 14 and 15.
     */
    private SharedPreferences tempUserPrefs;
    private ImageView backIcon;
    private RelativeLayout userIconRow;
    private ImageView userIcon;
    private RelativeLayout nicknameRow;
    private TextView nicknameText;
    private RelativeLayout sexRow;
    private TextView sexText;
    private RelativeLayout birthdayRow;
    private TextView birthdayText;
    private RelativeLayout ageRow;
    private RelativeLayout cityRow;
    private RelativeLayout jobRow;
    private TextView logoutButton;
    private TextView ageText;
    private TextView cityText;
    private TextView jobText;
    private TextView sureButton;
    private TextView cancelButton;
    /**
     * In-layout overlay for confirming logout, shown by tag 9 and hidden by tag 10, rather than a
     * separate Dialog.
     */
    private View logoutDialog;
    private View logoutContent;
    private ImageView sexIcon;
    private RelativeLayout phoneRow;
    private TextView phoneText;
    private ImageView phoneRedPoint;
    private RelativeLayout emailRow;
    private TextView emailText;
    private ImageView emailRedPoint;
    private ImageView emailArrow;
    private RelativeLayout accountRow;
    private TextView accountText;
    private ImageView phoneArrow;
    /**
     * Target size for the rounded avatar bitmap; the decode in onResume passes the same 400 as
     * literals.
     */
    private static final int USER_ICON_WIDTH = 400;
    private static final int USER_ICON_HEIGHT = 400;
    /**
     * Set to true in onResume when a phone number is stored and never reset in this class; it
     * gates the password-reset row (tag 7).
     */
    private boolean hasPhoneBound = false;

    /**
     * Rounded avatar picked but not yet written to disk; it is saved, recycled and nulled after a
     * successful save, and also recycled in onDestroy.
     */
    private Bitmap pendingIcon = null; // 待保存的图标

    /**
     * Fallback date for the date picker when no birthday string has been parsed; the month is
     * 1-based here and converted to 0-based when the picker is built.
     */
    private int birthYear = 1995;//默认年
    private int birthMonth = 1;//默认月
    private int birthDay = 1;//默认日
    private RelativeLayout passwordRow;
    private View sexRedPoint;
    private View birthdayRedPoint;
    private View cityRedPoint;
    private View jobRedPoint;
    /**
     * Keys "province", "city" and "job" map to the chosen WheelItem; seeded in onCreate with type
     * and name only, replaced by picker selections, and read by hasChanges, buildUserInfoJson and
     * handler message 14.
     */
    private Map<String, WheelView.WheelItem> addressMap;
    /**
     * Area and job JSON loaded once by LazySignUtil.readAreaJson and reused by both pickers; it
     * carries an "address" array and a "job" array.
     */
    private String addressJson;
    /**
     * Built lazily by showProgress and set back to null by dismissProgress, so the next call
     * builds a fresh dialog.
     */
    private Dialog progressDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        // Loads the layout by name; views are looked up only when it was found.
        rootView = DeviceViewHelper.getLayoutByName(context, "activity_user_edit");
        if (rootView != null) {
            setContentView(rootView);
            initViews();
        }
        // Prefs are fetched after initViews but before onResume, which reads both of them.
        userPrefs = getSharedPreferences("USERINFO", MODE_PRIVATE);
        tempUserPrefs = getSharedPreferences("USER_TEMP_INFO", MODE_PRIVATE);
        // 保存尚未保存到服务器的数据,初始化内容是从userPrefs中拿到的数据
        SpAesUtil.getInstance().putString2(tempUserPrefs, CommonData.USER_NICKNAME, SpAesUtil.getInstance().getString2(userPrefs, CommonData.USER_NICKNAME));
        // Sex and birthday are copied as well, so hasChanges reports no difference until a picker
        // writes a new staged value.
        SpAesUtil.getInstance().putInt2(tempUserPrefs, CommonData.USER_SEX, SpAesUtil.getInstance().getInt2(userPrefs, CommonData.USER_SEX));
        SpAesUtil.getInstance().putString2(tempUserPrefs, CommonData.USER_BIRTHDAY, SpAesUtil.getInstance().getString2(userPrefs, CommonData.USER_BIRTHDAY));
        // Only non-empty stored names get an entry; a missing entry counts as an empty string in
        // hasChanges and as an empty field in buildUserInfoJson.
        addressMap = new HashMap<>();
        String province = SpAesUtil.getInstance().getString2(userPrefs, CommonData.USER_PROVINCE);
        String city = SpAesUtil.getInstance().getString2(userPrefs, CommonData.USER_CITY);
        String job = SpAesUtil.getInstance().getString2(userPrefs, CommonData.USER_JOB);
        if (!TextUtils.isEmpty(province)) {
            WheelView.WheelItem provinceItem = new WheelView.WheelItem();
            provinceItem.type = "province";
            provinceItem.name = province;
            addressMap.put("province", provinceItem);
        }
        if (!TextUtils.isEmpty(city)) {
            WheelView.WheelItem cityItem = new WheelView.WheelItem();
            cityItem.type = "city";
            cityItem.name = city;
            addressMap.put("city", cityItem);
        }
        if (!TextUtils.isEmpty(job)) {
            WheelView.WheelItem jobItem = new WheelView.WheelItem();
            jobItem.type = "job";
            jobItem.name = job;
            addressMap.put("job", jobItem);
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        boolean status = SpAesUtil.getInstance().getBoolean2(userPrefs, CommonData.USER_STATUS);
        Log.d("UserInfoEditActivity", "userStatus = " + status);
        // All field rendering below runs only when USER_STATUS is true; otherwise the layout keeps
        // its default texts.
        if (status) {
            // 判断之前是否有修改过信息
            boolean nicknameChanged = !TextUtils.equals(SpAesUtil.getInstance().getString2(tempUserPrefs, CommonData.USER_NICKNAME), SpAesUtil.getInstance().getString2(userPrefs, CommonData.USER_NICKNAME));
            boolean sexChanged = SpAesUtil.getInstance().getInt2(tempUserPrefs, CommonData.USER_SEX) != SpAesUtil.getInstance().getInt2(userPrefs, CommonData.USER_SEX);
            boolean birthdayChanged = !TextUtils.equals(SpAesUtil.getInstance().getString2(tempUserPrefs, CommonData.USER_BIRTHDAY),
                    SpAesUtil.getInstance().getString2(userPrefs, CommonData.USER_BIRTHDAY));
            Log.d("UserInfoEditActivity", "bool = " + nicknameChanged + "  ," + sexChanged + "  ," + birthdayChanged);
            // 填充用户昵称
            if (nicknameText != null) {
                // A staged nickname that differs from the stored one is shown even if empty, in
                // which case the text view is hidden instead of falling back to the phone number.
                if (nicknameChanged) {
                    // 已经修改过用户信息,要显示修改过的。
                    String nickName = SpAesUtil.getInstance().getString2(tempUserPrefs, CommonData.USER_NICKNAME);
                    Log.d("UserInfoEditActivity", "tempNickName = " + nickName);
                    if (!TextUtils.isEmpty(nickName)) {
                        nicknameText.setVisibility(View.VISIBLE);
                        nicknameText.setText(nickName);
                    } else {
                        nicknameText.setVisibility(View.GONE);
                    }
                } else {
                    // 昵称未修改,用原来的昵称
                    String nickName = SpAesUtil.getInstance().getString2(userPrefs, CommonData.USER_NICKNAME);
                    if (!TextUtils.isEmpty(nickName)) {
                        nicknameText.setVisibility(View.VISIBLE);
                        nicknameText.setText(nickName);
                    } else {
                        // 昵称为空,显示手机号的一部分
                        String phone = SpAesUtil.getInstance().getString2(userPrefs, CommonData.USER_PHONENUMBER);
                        if (!TextUtils.isEmpty(phone)) {
                            // Keeps the first three characters, masks the next four and keeps the
                            // rest, e.g. "13812345678" becomes "138****5678"; the stored value
                            // needs at least 7 characters or substring throws.
                            phone = phone.substring(0, 3) + "****" + phone.substring(7);
                            nicknameText.setVisibility(View.VISIBLE);
                            nicknameText.setText(phone);
                        } else {
                            nicknameText.setVisibility(View.GONE);
                        }
                    }
                }
            }
            // 填充用户性别
            if (sexText != null) {
                // Sex is stored as an int: 1 shows the man string, 2 the woman string, and any
                // other value (such as 0 for unset) hides the text and shows the red point.
                if (sexChanged) {
                    int sex = SpAesUtil.getInstance().getInt2(tempUserPrefs, CommonData.USER_SEX);
                    if (sex == 1 || sex == 2) {
                        sexText.setVisibility(View.VISIBLE);
                        sexText.setText(DeviceViewHelper.getStringByName(context, sex == 1 ? "person_man" : "person_woman"));
                        sexRedPoint.setVisibility(View.GONE);
                    } else {
                        sexRedPoint.setVisibility(View.VISIBLE);
                        sexText.setVisibility(View.GONE);
                    }
                } else {
                    int sex = SpAesUtil.getInstance().getInt2(userPrefs, CommonData.USER_SEX);
                    if (sex == 1 || sex == 2) {
                        sexText.setVisibility(View.VISIBLE);
                        sexText.setText(DeviceViewHelper.getStringByName(context, sex == 1 ? "person_man" : "person_woman"));
                        sexRedPoint.setVisibility(View.GONE);
                    } else {
                        sexRedPoint.setVisibility(View.VISIBLE);
                        sexText.setVisibility(View.GONE);
                    }
                }
            }
            // 填充用户生日
            if (birthdayText != null) {
                if (birthdayChanged) {
                    String birthday = SpAesUtil.getInstance().getString2(tempUserPrefs, CommonData.USER_BIRTHDAY);
                    if (!TextUtils.isEmpty(birthday)) {
                        birthdayText.setVisibility(View.VISIBLE);
                        birthdayText.setText(birthday);
                        birthdayRedPoint.setVisibility(View.GONE);
                    } else {
                        birthdayRedPoint.setVisibility(View.VISIBLE);
                        birthdayText.setVisibility(View.GONE);
                    }

                    // The same birthday parsing appears again in the else branch below; both read
                    // the string format written by showDatePicker.
                    if (!TextUtils.isEmpty(birthday)) {
                        int index1 = birthday.indexOf("年");
                        int index2 = birthday.indexOf("月");
                        int index3 = birthday.indexOf("日");
                        // Requires the year, month and day marker characters in order with a
                        // non-empty number before each, e.g. "1995年3月7日" gives index1=4, index2=6,
                        // index3=8 and so 1995, 3 and 7; a string that fails this check leaves
                        // birthYear, birthMonth and birthDay unchanged.
                        if (index1 > 0 && index2 > index1 + 1 && index3 > index2 + 1) {
                            birthYear = Integer.valueOf(birthday.substring(0, index1));
                            birthMonth = Integer.valueOf(birthday.substring(index1 + 1, index2));
                            birthDay = Integer.valueOf(birthday.substring(index2 + 1, index3));
                        }
                    }
                    // If the birthday string did not parse, the age is still computed from
                    // whatever birthYear held before (the 1995 default or an earlier parse).
                    if (ageText != null) {
                        if (!TextUtils.isEmpty(birthday)) {
                            final Calendar ca = Calendar.getInstance();
                            // Age is the current year minus the birth year only, ignoring month
                            // and day; a result of zero or less is shown as 1.
                            int ageNow = ca.get(Calendar.YEAR) - birthYear;
                            ageText.setVisibility(View.VISIBLE);
                            if (ageNow > 0) {
                                ageText.setText("" + (ageNow));
                            } else {
                                ageText.setText("1");
                            }
                        } else {
                            ageText.setVisibility(View.GONE);
                        }
                    }
                } else {
                    // Unchanged branch: identical handling to the staged branch above, but reading
                    // the stored birthday.
                    String birthday = SpAesUtil.getInstance().getString2(userPrefs, CommonData.USER_BIRTHDAY);
                    if (!TextUtils.isEmpty(birthday)) {
                        birthdayText.setVisibility(View.VISIBLE);
                        birthdayText.setText(birthday);
                        birthdayRedPoint.setVisibility(View.GONE);
                    } else {
                        birthdayRedPoint.setVisibility(View.VISIBLE);
                        birthdayText.setVisibility(View.GONE);
                    }

                    if (!TextUtils.isEmpty(birthday)) {
                        int index1 = birthday.indexOf("年");
                        int index2 = birthday.indexOf("月");
                        int index3 = birthday.indexOf("日");
                        if (index1 > 0 && index2 > index1 + 1 && index3 > index2 + 1) {
                            birthYear = Integer.valueOf(birthday.substring(0, index1));
                            birthMonth = Integer.valueOf(birthday.substring(index1 + 1, index2));
                            birthDay = Integer.valueOf(birthday.substring(index2 + 1, index3));
                        }
                    }
                    if (ageText != null) {
                        if (!TextUtils.isEmpty(birthday)) {
                            final Calendar ca = Calendar.getInstance();
                            int ageNow = ca.get(Calendar.YEAR) - birthYear;
                            ageText.setVisibility(View.VISIBLE);
                            if (ageNow > 0) {
                                ageText.setText("" + (ageNow));
                            } else {
                                ageText.setText("1");
                            }
                        } else {
                            ageText.setVisibility(View.GONE);
                        }
                    }
                }
            }
            // 显示用户头像
            if (userIcon != null) {
                // A staged avatar wins over the file on disk, so a picked image shows on return to
                // this screen before it is saved.
                if (pendingIcon != null) {
                    // 之前临时保存的头像
                    userIcon.setImageBitmap(pendingIcon);
                    // Returning here skips the sex icon, phone, email, region and job rendering
                    // below, leaving those views as they were last drawn.
                    return;
                } else {
                    // The avatar file path is the user icon directory plus "usericon" and the user
                    // id; the decode targets 400x400 and a null result falls back to the default
                    // login icon.
                    Bitmap iconBitmap = CustomImageUtil.decodeSampledBitmap(CustomImageUtil
                            .getUserIconPath(context)
                            + "usericon" + SpAesUtil.getInstance().getUserId(context), 400, 400);
                    if (iconBitmap != null) {
                        Log.d("UserInfoEditActivity", "头像已存在，直接设置");
                        Bitmap roundBitmap = CustomImageUtil.createRoundedBitmap(iconBitmap, USER_ICON_WIDTH, USER_ICON_HEIGHT, 0, 0);
                        userIcon.setImageBitmap(roundBitmap);
                    } else {
                        // A zero resource id would mean no drawable, so the image view is left
                        // untouched in that case.
                        int resId = com.galtenor.kxqp.res.R.drawable.icon_login;
                        if (resId != 0) {
                            userIcon.setImageResource(resId);
                        }
                    }
                }
            }
            // Same staged-over-stored rule as the sex text: 1 shows the man badge, 2 the woman
            // badge, anything else hides it.
            if (sexIcon != null) {
                int realSex = SpAesUtil.getInstance().getInt2(userPrefs, CommonData.USER_SEX);
                int tmpSex = SpAesUtil.getInstance().getInt2(tempUserPrefs, CommonData.USER_SEX);
                if (sexChanged) {
                    if (tmpSex == 1) {
                        sexIcon.setVisibility(View.VISIBLE);
                        sexIcon.setImageResource(com.galtenor.kxqp.res.R.drawable.man_superscript);
                    } else if (tmpSex == 2) {
                        sexIcon.setVisibility(View.VISIBLE);
                        sexIcon.setImageResource(com.galtenor.kxqp.res.R.drawable.woman_superscript);
                    } else {
                        sexIcon.setVisibility(View.GONE);
                    }
                } else {
                    if (realSex == 1) {
                        sexIcon.setVisibility(View.VISIBLE);
                        sexIcon.setImageResource(com.galtenor.kxqp.res.R.drawable.man_superscript);
                    } else if (realSex == 2) {
                        sexIcon.setVisibility(View.VISIBLE);
                        sexIcon.setImageResource(com.galtenor.kxqp.res.R.drawable.woman_superscript);
                    } else {
                        sexIcon.setVisibility(View.GONE);
                    }
                }
            }
            // 填充用户手机号
            String phone = SpAesUtil.getInstance().getString2(userPrefs, CommonData.USER_PHONENUMBER);
            // The phone number is always read from the stored prefs; phone binding is not staged
            // on this screen.
            if (phoneText != null) {
                if (TextUtils.isEmpty(phone)) {
                    phoneText.setText(com.galtenor.kxqp.res.R.string.user_phone_unbound);
                    if (phoneRedPoint != null) {
                        phoneRedPoint.setVisibility(View.VISIBLE);
                    }
                    // Without a bound phone the account-name row is shown instead, filled from the
                    // stored USER_NAME when present.
                    if (accountRow != null) {
                        // 未绑定手机号时显示账号
                        accountRow.setVisibility(View.VISIBLE);
                        String name = SpAesUtil.getInstance().getString2(userPrefs, "USER_NAME");
                        Log.d("UserInfoEditActivity", "account = " + name);
                        if (!TextUtils.isEmpty(name)) {
                            if (null != accountText) {
                                accountText.setText(name);
                            }
                        }
                    }
                    if (phoneArrow != null) {
                        phoneArrow.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Same 3 + "****" + rest masking as the nickname fallback, with the same
                    // 7-character requirement.
                    phone = phone.substring(0, 3) + "****" + phone.substring(7);
                    phoneText.setText(phone);
                    if (phoneRow != null) {
                        // Retagging the row from 6 to 8 makes onClick open the change-phone screen
                        // instead of the bind-phone screen.
                        phoneRow.setTag(8);
                    }
                    if (phoneRedPoint != null) {
                        phoneRedPoint.setVisibility(View.GONE);
                    }
                    if (accountRow != null) {
                        accountRow.setVisibility(View.GONE);
                    }
                }
            }
            // 填充用户邮箱
            String email = SpAesUtil.getInstance().getString2(userPrefs, CommonData.USER_EMAIL);
            if (emailText != null) {
                // An empty email reuses the "user_phone_unbound" string; the red point is hidden
                // in both branches.
                if (TextUtils.isEmpty(email)) {
                    email = DeviceViewHelper.getStringByName(context, "user_phone_unbound");
                    emailText.setText(email);
                    if (emailRedPoint != null) {
                        emailRedPoint.setVisibility(View.GONE);
                    }
                } else {
                    int index = email.indexOf("@");
                    if (index > 2) {
                        email = email.substring(0, 2) + "***" + email.substring(index - 1);
                    }
                    emailText.setText(email);
                    if (emailRedPoint != null) {
                        emailRedPoint.setVisibility(View.GONE);
                    }
                }
            }
            // This read is the only place that sets the flag used by the password-reset row.
            if (!TextUtils.isEmpty(phone)) {
                hasPhoneBound = true;
            }

            // The red point is shown first and hidden only when both province and city entries
            // exist and at least one name is non-empty; if either entry is missing, the text view
            // keeps whatever it showed before.
            if (cityText != null) {
                WheelView.WheelItem provinceItem = addressMap.get("province");
                WheelView.WheelItem cityItem = addressMap.get("city");
                // Region text is province and city names joined with no separator, matching what
                // the city picker writes.
                cityRedPoint.setVisibility(View.VISIBLE);
                if (provinceItem != null && cityItem != null) {
                    if (TextUtils.isEmpty(provinceItem.name) && TextUtils.isEmpty(cityItem.name)) {
                        cityText.setVisibility(View.GONE);
                    } else {
                        cityRedPoint.setVisibility(View.GONE);
                        cityText.setVisibility(View.VISIBLE);
                        cityText.setText(provinceItem.name + cityItem.name);
                    }
                }
            }
            // Job follows the same rule: red point by default, cleared only by a non-empty job
            // entry in addressMap.
            if (jobText != null) {
                WheelView.WheelItem jobItem = addressMap.get("job");
                jobRedPoint.setVisibility(View.VISIBLE);
                if (jobItem != null) {
                    if (TextUtils.isEmpty(jobItem.name)) {
                        jobText.setVisibility(View.GONE);
                    } else {
                        jobRedPoint.setVisibility(View.GONE);
                        jobText.setVisibility(View.VISIBLE);
                        jobText.setText(jobItem.name);
                    }
                }
            }
        }
    }

    /**
     * Looks up every view once; clickable rows are fetched together with an int, and onClick
     * parses each view's tag as an int and switches on it, so the numbers here must line up with
     * its cases.
     */
    private void initViews() {
        FindViewUtil finder = FindViewUtil.getInstance(context);
        // 返回按钮
        backIcon = (ImageView) finder.findViewByIdWithTag(rootView, R.id.iv_back, 0);
        backIcon.setOnClickListener(this);
        // 页面标题
        TextView title = findViewById(R.id.title);
        // 用户头像
        userIconRow = (RelativeLayout) finder.findViewByIdWithTag(rootView, R.id.rl_user_icon, 1);
        userIconRow.setOnClickListener(this);
        userIcon = findViewById(R.id.iv_icon);
        // 用户昵称
        nicknameRow = (RelativeLayout) finder.findViewByIdWithTag(rootView, R.id.rl_user_nickname, 2);
        nicknameRow.setOnClickListener(this);
        nicknameText = findViewById(R.id.tv_nickname);
        // 用户性别
        sexRow = (RelativeLayout) finder.findViewByIdWithTag(rootView, R.id.rl_user_sex, 3);
        sexRow.setOnClickListener(this);
        sexText = findViewById(R.id.tv_user_sex);
        // 用户生日
        birthdayRow = (RelativeLayout) finder.findViewByIdWithTag(rootView, R.id.rl_user_birthday, 4);
        birthdayRow.setOnClickListener(this);
        birthdayText = findViewById(R.id.tv_user_birthday);
        // 用户年龄
        ageRow = findViewById(R.id.rl_user_age);
        ageText = findViewById(R.id.tv_user_age);
        // 用户地区
        cityRow = (RelativeLayout) finder.findViewByIdWithTag(rootView, R.id.rl_user_city, 12);
        cityRow.setOnClickListener(this);
        cityText = findViewById(R.id.tv_user_city);
        // 用工作职位
        jobRow = (RelativeLayout) finder.findViewByIdWithTag(rootView, R.id.rl_user_job, 13);
        jobRow.setOnClickListener(this);
        jobText = findViewById(R.id.tv_user_job);
        // 退出按钮
        logoutButton = (TextView) finder.findViewByIdWithTag(rootView, R.id.tv_login_out, 9);
        logoutButton.setOnClickListener(this);
        // 登出弹框中的确定按钮
        sureButton = (TextView) finder.findViewByIdWithTag(rootView, R.id.bt_sure, 5);
        sureButton.setOnClickListener(this);
        // 登出弹框中的取消按钮
        cancelButton = (TextView) finder.findViewByIdWithTag(rootView, R.id.bt_cance, 10);
        cancelButton.setOnClickListener(this);
        // 登出弹框的显示内容
        logoutContent = finder.findViewByIdWithTag(rootView, R.id.logoutContent, 10);
        // 登出弹框
        logoutDialog = finder.findViewByIdWithTag(rootView, R.id.logoutDialog, 10);
        // The overlay itself and its content share tag 10 with the cancel button, so tapping the
        // overlay behaves like cancel.
        logoutDialog.setOnClickListener(this);

        sexIcon = findViewById(R.id.iv_sex);
        // 手机号绑定或更换
        phoneRow = (RelativeLayout) finder.findViewByIdWithTag(rootView, R.id.rl_user_phone_number, 6);
        phoneRow.setOnClickListener(this);
        phoneText = findViewById(R.id.tv_user_phon_number);
        phoneRedPoint = findViewById(R.id.iv_red_point);
        // 邮箱绑定或修改
        emailRow = (RelativeLayout) finder.findViewByIdWithTag(rootView, R.id.rl_user_email, 11);
        emailRow.setOnClickListener(this);
        emailText = findViewById(R.id.tv_user_email);
        emailRedPoint = findViewById(R.id.iv_email_red_point);
        emailArrow = findViewById(R.id.iv_email_arrow);
        // 用户名
        accountRow = findViewById(R.id.rl_user_account);
        accountText = findViewById(R.id.tv_account);
        phoneArrow = findViewById(R.id.iv_phone_arrow);
        // 密保重置
        passwordRow = (RelativeLayout) finder.findViewByIdWithTag(rootView, R.id.reset_user_password, 7);
        passwordRow.setOnClickListener(this);
        // 注销账户按钮
        View cancellation_account = finder.findViewByIdWithTag(rootView, R.id.cancellation_account, 14);
        // The cancellation entry is forced visible regardless of its layout default.
        cancellation_account.setOnClickListener(this);
        cancellation_account.setVisibility(View.VISIBLE);
        // 各种红色小点
        sexRedPoint = findViewById(R.id.iv_sex_red_point);
        birthdayRedPoint = findViewById(R.id.iv_birthday_red_point);
        cityRedPoint = findViewById(R.id.iv_city_red_point);
        jobRedPoint = findViewById(R.id.iv_job_red_point);
    }

    @Override
    public void onClick(View v) {
        // Every view that uses this listener must carry a numeric tag; a missing or non-numeric
        // tag throws here.
        int flag = Integer.valueOf(v.getTag().toString());
        int enter = com.galtenor.kxqp.res.R.anim.slide_left_in;
        int exit = com.galtenor.kxqp.res.R.anim.slide_left_out;
        switch (flag) {
            case 0:// 返回
                // Back icon: with staged edits or a pending avatar, the screen stays open behind
                // the progress dialog until saveChanges or the upload result closes it.
                if (hasChanges() || pendingIcon != null) {
                    showProgress("user_info_saving");
                    saveChanges();
                } else {
                    if (pendingIcon != null) {
                        pendingIcon.recycle();
                        pendingIcon = null;
                    }
                    hideKeyboard(v);
                    closeActivity();
                }
                break;
            case 1:// 更换头像
                // The picker returns a bitmap asynchronously; the image view is not set here,
                // because onResume draws pendingIcon when the screen comes back.
                CustomImageUtil.getInstance().openImageShow(this, new CustomImageUtil.ResultCallback() {
                    @Override
                    public void onBitmapReady(Bitmap bitmap) {
                        if (userIcon != null) {
                            // Rounds to 400x400; when a new bitmap is returned, the source is
                            // recycled and only the rounded copy is kept.
                            Bitmap finalBitmap = CustomImageUtil.createRoundedBitmap(bitmap, USER_ICON_WIDTH, USER_ICON_HEIGHT, 0, 0);
                            if (bitmap != finalBitmap) {
                                // 两张图不一样，回收掉裁剪之前的
                                bitmap.recycle();
                            }
                            pendingIcon = finalBitmap;
                        }
                    }

                    @Override
                    public void onFailed(String error) {
                        Log.d("UserInfoEditActivity", "onFailed = " + error);
                        String errMsg = DeviceViewHelper.getStringByName(context, "custom_icon_error");
                        ToastUtil.showToast(context, errMsg);
                    }
                });
                break;
            case 2:// 更换昵称
                showNicknameDialog();
                break;
            case 3:// 选择性别
                showSexDialog();
                break;
            case 12:// 选择地区
                showCityPicker();
                break;
            case 13:// 选择工作
                showJobPicker();
                break;
            case 4:// 选择生日
                showDatePicker();
                break;
            case 5:// 确定登出
                // When lock-app verification is launched, logout waits for onActivityResult with
                // request code 1.
                if (needLockVerify()) {
                    return;
                }
                logout();
                break;
            case 6:// 绑定手机号
                Intent iPhone = new Intent(context, BoundPhoneNumActivity.class);
                startActivity(iPhone);
                overridePendingTransition(enter, exit);
                break;
            case 7:// 重置密码
                // Password reset needs a bound phone, as recorded by onResume.
                if(!hasPhoneBound){
                    ToastUtil.showToast(this,getResources().getString(com.galtenor.kxqp.res.R.string.please_bind_phone_number));
                    return;
                }
                Intent iEmail = new Intent(context, PasswordResetActivity.class);
                startActivity(iEmail);
                overridePendingTransition(enter, exit);
                break;
            case 8:// 更换手机号
                Intent iChPhone = new Intent(context, ChangePhoneNumActivity.class);
                startActivity(iChPhone);
                overridePendingTransition(enter, exit);
                break;
            case 9:// 登出
                // Shows the overlay and slides its content in from the bottom.
                if (logoutDialog != null && logoutContent != null) {
                    logoutDialog.setVisibility(View.VISIBLE);
                    Animation animation = DeviceViewHelper.getAnimationByName(context, "bottom_ok_in");
                    logoutContent.startAnimation(animation);
                }
                break;
            case 10:// 取消登出
                // The overlay is hidden only when the slide-out animation ends, so the animation
                // stays visible while it runs.
                if (logoutDialog != null && logoutContent != null) {
                    Animation animation = DeviceViewHelper.getAnimationByName(context, "bottom_ok_out");
                    Animation.AnimationListener listener = new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            logoutDialog.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    };
                    animation.setAnimationListener(listener);
                    logoutContent.startAnimation(animation);
                }
                break;
            case 11:// 邮箱绑定或修改
                Intent iBoundEmail = new Intent(context, BoundEmailActivity.class);
                startActivity(iBoundEmail);
                overridePendingTransition(enter, exit);
                break;
            case 14://注销账户按钮
                // Reports a statistics event before opening the cancellation screen.
                StatisticsManager2.getInstance()
                        .createEvent()
                        .setEventName("永久注销账户的点击次数")
                        .setDuration(84000)
                        .setCount(6)
                        .build()
                        .report(context);
                // Request code 2 lets onActivityResult run logout when the cancellation screen
                // returns RESULT_OK.
                Intent intent = new Intent(context,UserCannelationAcountActivity.class);
                startActivityForResult(intent,2);
                overridePendingTransition(enter,exit);
                break;
            default:
                break;
        }
    }

    /**
     * 仅用作判断是否需要验证加密App，不用作其他任何逻辑依据
     */
    private boolean needLockVerify() {
        // Only VIP users can have locked apps, so non-VIP users always skip verification and log
        // out directly.
        if (VipManager.isVipWithRefresh(context)) {
            String name = userPrefs.getString("USER_NAME", "no_username");
            lockAppPrefs = getSharedPreferences("lock_app", Context.MODE_PRIVATE);
            // The lock password is stored per user name, with "no_username" used when none is
            // stored; both the password and the locked-package entry must be non-empty to require
            // a check.
            boolean lockAppPassExist = !TextUtils.isEmpty(lockAppPrefs.getString("lockPass_" + name, ""));
            boolean lockAppPackageExist = !TextUtils.isEmpty(lockAppPrefs.getString("lock_app_package", ""));
            if (lockAppPassExist && lockAppPackageExist) {
                // Implicit intent restricted to this app's own package; returning true tells the
                // caller not to log out yet.
                Intent intent = new Intent("show_lock_app");
                // Intent.setPackage exists only from API level 4 on, hence the version check.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.DONUT) {
                    intent.setPackage(context.getPackageName());
                }
                intent.putExtra("action", "logout_check");
                startActivityForResult(intent, 1);
                return true;
            }
        }
        return false;
    }

    /**
     * 保存修改过的数据
     */
    private void saveChanges() {
        // showProgress shows nothing new when the dialog is already up, so callers that showed it
        // first are fine.
        showProgress("user_info_saving");
        if (hasChanges()) {
            uploadUserInfo();
        } else {
            // Only the avatar changed: it is saved locally and the screen closes with no network
            // call.
            if (pendingIcon != null) {
                CustomImageUtil.getInstance().saveBitmap(pendingIcon, CustomImageUtil.getUserIconPath(context), "usericon" + SpAesUtil.getInstance().getUserId(context));
                pendingIcon.recycle();
                pendingIcon = null;
                dismissProgress();
                String msg = DeviceViewHelper.getStringByName(context, "save_changed");
                ToastUtil.showToast(context, msg);
                closeActivity();
            }
        }

    }

    /**
     * Opens a holo-light date picker seeded from the last parsed or default birthday and stages
     * the chosen date.
     */
    private void showDatePicker() {
        DatePickerDialog datePickerDialog = new DatePickerDialog(context, DatePickerDialog.THEME_HOLO_LIGHT,
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        birthdayText.setVisibility(View.VISIBLE);
                        birthdayRedPoint.setVisibility(View.GONE);
                        // Formats as year, month and day with their marker characters, 1-based
                        // month and no zero padding, e.g. year 1995, monthOfYear 2, day 7 gives
                        // "1995年3月7日", the form onResume parses back.
                        String date = String.valueOf(year) + "年" + String.valueOf(monthOfYear + 1) + "月" + String.valueOf(dayOfMonth) + "日";
                        birthdayText.setText(date);
                        final Calendar ca = Calendar.getInstance();
                        int mYear = ca.get(Calendar.YEAR);
                        int age = mYear - year;
                        ageText.setVisibility(View.VISIBLE);
                        if (age > 0) {
                            ageText.setText("" + (age));
                        } else {
                            ageText.setText("1");
                        }
                        // Only the staged prefs change; the stored birthday is updated when the
                        // upload succeeds.
                        SpAesUtil.getInstance().putString2(tempUserPrefs, CommonData.USER_BIRTHDAY, date);
                        birthYear = year;
                        birthMonth = monthOfYear + 1;
                        birthDay = dayOfMonth;
                    }
                }, birthYear, birthMonth - 1, birthDay);
        datePickerDialog.show();

    }

    /**
     * 设置性别
     */
    private void showSexDialog() {
        // Builds a two-option sex chooser whose taps update the row, badge and staged sex, then
        // close it.
        final AlertDialog dialog = new AlertDialog.Builder(context).create();
        int layoutId = com.galtenor.kxqp.res.R.layout.dialog_edit_sex;
        if (layoutId != 0) {
            View layout = LayoutInflater.from(context).inflate(layoutId, null);
            dialog.setView(layout);
            // The dialog must be shown before its window content is set and before findViewById
            // can find the two options.
            dialog.show();
            dialog.getWindow().setContentView(layoutId);
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
        TextView tvMan = (TextView) dialog.findViewById(R.id.tv_man);
        tvMan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String sex = DeviceViewHelper.getStringByName(context, "person_man");
                if (!TextUtils.isEmpty(sex)) {
                    sexText.setVisibility(View.VISIBLE);
                    sexText.setText(sex);
                    sexRedPoint.setVisibility(View.GONE);
                    // Sex is staged as 1 only when the man string resource exists; the woman
                    // option below stages 2 the same way.
                    SpAesUtil.getInstance().putInt2(tempUserPrefs, CommonData.USER_SEX, 1);
                }
                if (sexIcon != null) {
                    sexIcon.setVisibility(View.VISIBLE);
                    sexIcon.setImageResource(com.galtenor.kxqp.res.R.drawable.man_superscript);
                }

                dialog.dismiss();
            }
        });
        TextView tvWoman = (TextView) dialog.findViewById(R.id.tv_woman);
        tvWoman.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String sex = DeviceViewHelper.getStringByName(context, "person_woman");
                if (!TextUtils.isEmpty(sex)) {
                    sexText.setVisibility(View.VISIBLE);
                    sexText.setText(sex);
                    sexRedPoint.setVisibility(View.GONE);
                    SpAesUtil.getInstance().putInt2(tempUserPrefs, CommonData.USER_SEX, 2);
                }
                if (sexIcon != null) {
                    sexIcon.setVisibility(View.VISIBLE);
                    sexIcon.setImageResource(com.galtenor.kxqp.res.R.drawable.woman_superscript);
                }
                dialog.dismiss();
            }
        });
        // The option not currently staged is greyed out: a staged 1 greys the woman option, and
        // any other value (0 or 2) greys the man option.
        int sex = SpAesUtil.getInstance().getInt2(tempUserPrefs, CommonData.USER_SEX);
        if (sex == 1) {
            tvWoman.setTextColor(DeviceViewHelper.getColorByName(context, "sex_default"));
        } else {
            tvMan.setTextColor(DeviceViewHelper.getColorByName(context, "sex_default"));
        }
    }

    /**
     * Builds a nickname editor prefilled with the displayed nickname; its text filter, OK and
     * IME-GO paths all end in submitNickname.
     */
    private void showNicknameDialog() {
        int customTheme = com.galtenor.kxqp.res.R.style.pop_custom_dialog_theme;
        final Dialog dialog = new Dialog(context, customTheme);
        int layoutId = com.galtenor.kxqp.res.R.layout.dialog_edit_nickname;
        // Only the cancel button or a valid submit closes the dialog; outside taps do not.
        dialog.setCanceledOnTouchOutside(false);
        if (layoutId != 0) {
            dialog.getWindow().setContentView(layoutId);
        }
        final EditText et_nickname_dialog = (EditText) dialog.findViewById(R.id.et_nickname);
        // Prefills with the displayed nickname, which may be the masked phone number, and puts the
        // caret at the end.
        if (nicknameText != null && et_nickname_dialog != null) {
            et_nickname_dialog.setText(nicknameText.getText());
            et_nickname_dialog.setSelection(nicknameText.getText().length());
        }
        // 延迟弹出软键盘
        Message msg = handler.obtainMessage(11);
        // Handler message 11 hands the EditText to showKeyboard2 after 200 ms, by which time
        // dialog.show below has run and the field can take focus.
        msg.obj = et_nickname_dialog;
        handler.sendMessageDelayed(msg, 200);
        et_nickname_dialog.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any of the characters ", ', ;, ` or : triggers filtering and a format toast;
                // filterNickname removes one kind per pass, but setText fires this watcher again,
                // so a text like a"b;c loses the quote first and then the semicolon.
                if (s.toString().contains("\"")) {
                    et_nickname_dialog.setText(filterNickname(s));
                    String nameFormat = DeviceViewHelper.getStringByName(context, "nickName_format");
                    if (!TextUtils.isEmpty(nameFormat)) {
                        //输入昵称含有非法字符
                        ToastUtil.showToast(context, nameFormat);
                    }
                } else if (s.toString().contains("'")) {
                    et_nickname_dialog.setText(filterNickname(s));
                    String nameFormat = DeviceViewHelper.getStringByName(context, "nickName_format");
                    if (!TextUtils.isEmpty(nameFormat)) {
                        ToastUtil.showToast(context, nameFormat);
                    }
                } else if (s.toString().contains(";")) {
                    et_nickname_dialog.setText(filterNickname(s));
                    String nameFormat = DeviceViewHelper.getStringByName(context, "nickName_format");
                    if (!TextUtils.isEmpty(nameFormat)) {
                        ToastUtil.showToast(context, nameFormat);
                    }
                } else if (s.toString().contains("`")) {
                    et_nickname_dialog.setText(filterNickname(s));
                    String nameFormat = DeviceViewHelper.getStringByName(context, "nickName_format");
                    if (!TextUtils.isEmpty(nameFormat)) {
                        ToastUtil.showToast(context, nameFormat);
                    }
                } else if (s.toString().contains(":")) {
                    et_nickname_dialog.setText(filterNickname(s));
                    String nameFormat = DeviceViewHelper.getStringByName(context, "nickName_format");
                    if (!TextUtils.isEmpty(nameFormat)) {
                        ToastUtil.showToast(context, nameFormat);
                    }
                }
                // The OK button colour only signals empty versus non-empty; OK stays clickable
                // either way.
                TextView okTextView = (TextView) dialog.findViewById(R.id.tv_ok);
                int colorOk = 0;
                if (TextUtils.isEmpty(s)) {
                    colorOk = DeviceViewHelper.getColorByName(context, "button_cancel");
                    okTextView.setTextColor(colorOk);
                } else {
                    colorOk = DeviceViewHelper.getColorByName(context, "button_ok");
                    okTextView.setTextColor(colorOk);
                }
                // clearIcon is assigned after show, but this watcher runs only on later edits,
                // after that assignment.
                clearIcon.setVisibility(TextUtils.isEmpty(s) ? View.GONE : View.VISIBLE);
            }
        });

        // The keyboard's GO action submits exactly like the OK button.
        et_nickname_dialog.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent event) {
                if (id == EditorInfo.IME_ACTION_GO) {
                    submitNickname(textView, et_nickname_dialog, dialog);
                    return true;
                }
                return false;
            }
        });

        // Cancel clears the field and dismisses without staging anything.
        TextView cancelTextView = (TextView) dialog.findViewById(R.id.tv_cancle);
        cancelTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                et_nickname_dialog.setText("");
                et_nickname_dialog.setSelection(0);
                hideKeyboard(view);
                dialog.dismiss();
            }
        });

        TextView okTextView = (TextView) dialog.findViewById(R.id.tv_ok);
        okTextView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                submitNickname(v, et_nickname_dialog, dialog);
            }
        });

        // Skips showing when the activity is already finishing, as Dialog.show would fail without
        // a live window.
        if (!dialog.isShowing() && !((Activity)context).isFinishing()) {
            dialog.show();
        }
        // The clear icon starts hidden when the prefilled text is empty and empties the field when
        // tapped.
        clearIcon = (ImageView) dialog.findViewById(R.id.iv_clear);
        clearIcon.setVisibility(et_nickname_dialog.getText().toString().isEmpty() ? View.GONE : View.VISIBLE);
        clearIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                et_nickname_dialog.setText("");
            }
        });
    }

    /**
     * Assigned by each showNicknameDialog call and read by that dialog's text watcher.
     */
    private ImageView clearIcon;

    /**
     * Removes every occurrence of the first forbidden character found, checking in the order ", ',
     * ;, `, :; other forbidden characters remain for the watcher's next pass.
     */
    private String filterNickname(CharSequence s) {
        String temp = s.toString();
        if (s.toString().contains("\"")) {
            String str = "\"";
            temp = s.toString().replace(str, "");
        } else if (s.toString().contains("'")) {
            String str = "'";
            temp = s.toString().replace(str, "");
        } else if (s.toString().contains(";")) {
            String str = ";";
            temp = s.toString().replace(str, "");
        } else if (s.toString().contains("`")) {
            String str = "`";
            temp = s.toString().replace(str, "");
        } else if (s.toString().contains(":")) {
            String str = ":";
            temp = s.toString().replace(str, "");
        }
        return temp;
    }

    /**
     * Checks the trimmed nickname and either stages it and closes the dialog, or shows a toast and
     * keeps the dialog open.
     */
    private void submitNickname(View textView, EditText et_nickname_dialog, Dialog dialog) {
        String nickname = et_nickname_dialog.getText().toString().trim();
        // An empty nickname is rejected only when the "nickName_input" string exists; if it does
        // not, the empty value falls through and is staged.
        if (TextUtils.isEmpty(nickname)) {
            String inputNickname = DeviceViewHelper.getStringByName(context, "nickName_input");
            if (!TextUtils.isEmpty(inputNickname)) {
                ToastUtil.showToast(context, inputNickname);
                return;
            }
        }
        // More than 12 characters after trimming shows a toast and restores the displayed
        // nickname, keeping the dialog open.
        if (nickname != null && nickname.length() > 12) {
            String inputNickname = DeviceViewHelper.getStringByName(context, "nick_name_length");
            ToastUtil.showToast(context, inputNickname);
            et_nickname_dialog.setText(nicknameText.getText());
            et_nickname_dialog.setSelection(nicknameText.getText().length());
        } else {
            // Valid input updates the row and the staged prefs only; it is sent when the user
            // leaves the screen.
            hideKeyboard(textView);
            dialog.dismiss();
            nicknameText.setVisibility(View.VISIBLE);
            nicknameText.setText(nickname);
            // 缓存临时数据
            SpAesUtil.getInstance().putString2(tempUserPrefs, CommonData.USER_NICKNAME, nickname);
        }
    }

    /**
     * Focus must be requested before showSoftInput, or the input method has no target view.
     */
    private void showKeyboard2(View editText) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            editText.requestFocus();
            imm.showSoftInput(editText, 0);
        }
    }


    /**
     * Hides the keyboard for the window that holds the given view; a null service is skipped.
     */
    private void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        Log.d("UserInfoEditActivity", "imm = " + imm);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Sends the full staged profile to the server and turns every outcome into handler message 14
     * or 15.
     */
    private void uploadUserInfo() {
        String jsonString = buildUserInfoJson();
        // An empty string means buildUserInfoJson failed, which is handled like a server failure.
        if (TextUtils.isEmpty(jsonString)) {
            Log.d("UserInfoEditActivity", "param is empty");
            handler.removeMessages(15);
            handler.sendEmptyMessage(15);
            return;
        }
        // The JSON is encrypted with AesUtils' default key before posting to
        // CommonData.userInfoUrl.
        String encryptData = AesUtils.encryptWithDefaultKey(jsonString);
        Log.d("UserInfoEditActivity", "AES content = " + encryptData);

        // Each callback path ends in a handler message, so UI and prefs work runs on the looper
        // the handler belongs to.
        HttpRequestHelper.getInstance().fetchWithParams(CommonData.userInfoUrl, encryptData, new HttpRequestHelper.ResultCallback() {
            @Override
            public void onSuccess(String result) {
                Log.d("UserInfoEditActivity", "response = " + result);
                if (TextUtils.isEmpty(result)) {
                    Log.d("UserInfoEditActivity", "server reture is empty");
                    handler.removeMessages(15);
                    handler.sendEmptyMessage(15);
                } else {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        int flag = jsonObject.optInt("flag");
                        Log.d("UserInfoEditActivity", "flag = " + flag);
                        // A "flag" of 1 is success; a missing flag reads as 0 through optInt and
                        // counts as failure.
                        if (flag == 1) {
                            // 上传成功上传,保存本地临时头像
                            if (pendingIcon != null) {
                                // The avatar is written to disk only after the server accepts the
                                // profile.
                                CustomImageUtil.getInstance().saveBitmap(pendingIcon, CustomImageUtil.getUserIconPath(context), "usericon" + SpAesUtil.getInstance().getUserId(context));
                                pendingIcon.recycle();
                                pendingIcon = null;
                            }
                            // Removing any queued message first leaves at most one outcome
                            // pending.
                            handler.removeMessages(14);
                            handler.sendEmptyMessage(14);
                        } else {
                            handler.removeMessages(15);
                            handler.sendEmptyMessage(15);
                        }
                    } catch (JSONException e) {
                        Log.d("UserInfoEditActivity", "okNet json exception");
                        e.printStackTrace();
                        handler.removeMessages(15);
                        handler.sendEmptyMessage(15);
                    }
                }
            }

            @Override
            public void onFailure(String msg) {
                Log.d("UserInfoEditActivity", "onFailed info = " + msg);
                handler.removeMessages(15);
                handler.sendEmptyMessage(15);
            }
        });
    }

    /**
     * Created with the no-argument constructor while the activity is built, so it uses that
     * thread's looper; message 11 shows the keyboard, 13 reruns the upload, 14 commits and 15
     * discards.
     */
    Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 11: // 弹出软键盘
                    showKeyboard2((View) msg.obj);
                    break;
                case 13: // 上传用户信息
                    uploadUserInfo();
                    break;
                case 14: // 上传成功,更新本地信息
                    SpAesUtil instance = SpAesUtil.getInstance();
                    // Commits staged nickname, sex and birthday into the stored prefs.
                    instance.putString2(userPrefs, CommonData.USER_NICKNAME, instance.getString2(tempUserPrefs, CommonData.USER_NICKNAME));
                    instance.putInt2(userPrefs, CommonData.USER_SEX, instance.getInt2(tempUserPrefs, CommonData.USER_SEX));

                    instance.putString2(userPrefs, CommonData.USER_BIRTHDAY, instance.getString2(tempUserPrefs, CommonData.USER_BIRTHDAY));
                    // Region and job keep only their names locally; the ids go to the server
                    // alone.
                    WheelView.WheelItem provinceItem = addressMap.get("province");
                    WheelView.WheelItem cityItem = addressMap.get("city");
                    WheelView.WheelItem jobItem = addressMap.get("job");
                    if (provinceItem != null) {
                        instance.putString2(userPrefs, CommonData.USER_PROVINCE, provinceItem.name);
                    }
                    if (cityItem != null) {
                        instance.putString2(userPrefs, CommonData.USER_CITY, cityItem.name);
                    }
                    if (jobItem != null) {
                        instance.putString2(userPrefs, CommonData.USER_JOB, jobItem.name);
                    }
                    // Clearing the staging prefs and addressMap ends this edit session before the
                    // screen closes.
                    tempUserPrefs.edit().clear().apply();
                    addressMap.clear();
                    dismissProgress();
                    String notice = DeviceViewHelper.getStringByName(context, "save_changed");
                    ToastUtil.showToast(context, notice);
                    closeActivity();
                    break;
                case 15: // 上传失败,恢复原来的信息
                    // Failure drops every staged edit and resets the visible texts to the stored
                    // values, then still closes the screen after the toast.
                    tempUserPrefs.edit().clear().apply();
                    String nickname = SpAesUtil.getInstance().getString2(userPrefs, CommonData.USER_NICKNAME);
                    nicknameText.setText(nickname);
                    String sex = "";
                    // 性别
                    switch (SpAesUtil.getInstance().getInt2(userPrefs, CommonData.USER_SEX)) {
                        // Sex 0 (unset) leaves the text empty, like any value other than 1 or 2.
                        case 0:
                            break;
                        case 1:
                            sex = DeviceViewHelper.getStringByName(context, "person_man");
                            break;
                        case 2:
                            sex = DeviceViewHelper.getStringByName(context, "person_woman");
                            break;
                    }
                    sexText.setText(sex);
                    String birthDay = SpAesUtil.getInstance().getString2(userPrefs, CommonData.USER_BIRTHDAY);
                    birthdayText.setText(birthDay);
                    dismissProgress();
                    String tips = DeviceViewHelper.getStringByName(context, "server_exception");
                    ToastUtil.showToast(context, tips);
                    closeActivity();
                    break;
            }

        }
    };

    /**
     * Builds the request body and returns "" on any exception, which uploadUserInfo treats as
     * failure.
     */
    private String buildUserInfoJson() {
        String jsonStr = "";
        try {
            GameUtil instance = GameUtil.getInstance();
            JSONObject json = new JSONObject();

            json.put("chid", instance.getMainChannelId());
            json.put("subchid", instance.getSubChannelId());
            String name = SpAesUtil.getInstance().getString2(userPrefs, "USER_NAME");
            json.put("userName", name);
            // Nickname, sex and birthday come from the staged prefs, so unchanged fields carry the
            // copies made in onCreate.
            String nickName = SpAesUtil.getInstance().getString2(tempUserPrefs, CommonData.USER_NICKNAME);
            json.put("nickname", nickName);
            int sex = SpAesUtil.getInstance().getInt2(tempUserPrefs, CommonData.USER_SEX);
            json.put("sex", sex);
            String birthDay = SpAesUtil.getInstance().getString2(tempUserPrefs, CommonData.USER_BIRTHDAY);
            json.put("birthday", birthDay);
            // Avatar URL and phone number are always sent empty; the avatar is only saved locally.
            json.put("headIconUrl", "");
            json.put("phoneNumber", "");
            // The numeric user id is sent as "rid" alongside the stored user name.
            int rid = SpAesUtil.getInstance().getInt2(userPrefs, "USER_ID");
            json.put("rid", rid);
            WheelView.WheelItem provinceItem = addressMap.get("province");
            WheelView.WheelItem cityItem = addressMap.get("city");
            WheelView.WheelItem jobItem = addressMap.get("job");
            // A missing address entry sends empty id and name; entries seeded in onCreate carry
            // only a name.
            json.put("pid", provinceItem != null ? provinceItem.id : "");
            json.put("province", provinceItem != null ? provinceItem.name : "");
            json.put("cid", cityItem != null ? cityItem.id : "");
            json.put("city", cityItem != null ? cityItem.name : "");
            json.put("jid", jobItem != null ? jobItem.id : "");
            json.put("job", jobItem != null ? jobItem.name : "");
            int vercode = DualaidApkInfoUser.getApkVersion(context);
            json.put("vercode", vercode);
            String vername = DualaidApkInfoUser.getApkVersionName(context);
            json.put("vername", vername);
            jsonStr = json.toString();
        } catch (Exception e) {
            // The exception is only logged, and the empty jsonStr is returned.
            e.printStackTrace();
            Log.d("UserInfoEditActivity", "json exception");
        }
        return jsonStr;
    }


    @Override
    public void onBackPressed() {
        // An open logout overlay is closed through the cancel button's click path instead of
        // leaving the screen.
        if (logoutDialog != null && logoutDialog.getVisibility() == View.VISIBLE && cancelButton != null) {
            cancelButton.performClick();
        } else if (hasChanges() || pendingIcon != null) {
            showProgress("user_info_saving");
            saveChanges();
        } else {
            if (pendingIcon != null) {
                pendingIcon.recycle();
                pendingIcon = null;
            }
            closeActivity();
        }
    }


    /**
     *  判断用户数据跟之前的是否有变化。
     */
    private boolean hasChanges() {
        // Compares staged and stored values field by field; each "bool ? bool :" step skips the
        // remaining reads once a difference is found.
        boolean bool = !TextUtils.equals(SpAesUtil.getInstance().getString2(tempUserPrefs, CommonData.USER_NICKNAME), SpAesUtil.getInstance().getString2(userPrefs, CommonData.USER_NICKNAME));
        // Sex compares ints, so an unset value on both sides counts as unchanged.
        bool = bool ? bool : SpAesUtil.getInstance().getInt2(tempUserPrefs, CommonData.USER_SEX) != SpAesUtil.getInstance().getInt2(userPrefs, CommonData.USER_SEX);
        bool = bool ? bool : !TextUtils.equals(SpAesUtil.getInstance().getString2(tempUserPrefs, CommonData.USER_BIRTHDAY), SpAesUtil.getInstance().getString2(userPrefs, CommonData.USER_BIRTHDAY));

        // Region and job compare the stored names with addressMap names, a missing entry counting
        // as "".
        WheelView.WheelItem provinceItem = addressMap.get("province");
        WheelView.WheelItem cityItem = addressMap.get("city");
        WheelView.WheelItem jobItem = addressMap.get("job");
        String province = provinceItem != null ? provinceItem.name : "";
        String city = cityItem != null ? cityItem.name : "";
        String job = jobItem != null ? jobItem.name : "";

        // The avatar is not part of this check; callers test pendingIcon separately.
        bool = bool ? bool : !TextUtils.equals(SpAesUtil.getInstance().getString2(userPrefs, CommonData.USER_PROVINCE), province);
        bool = bool ? bool : !TextUtils.equals(SpAesUtil.getInstance().getString2(userPrefs, CommonData.USER_CITY), city);
        bool = bool ? bool : !TextUtils.equals(SpAesUtil.getInstance().getString2(userPrefs, CommonData.USER_JOB), job);
        return bool;
    }

    /**
     * Finishes with no enter animation and a slide-right exit.
     */
    private void closeActivity() {
        this.finish();
        this.overridePendingTransition(0, com.galtenor.kxqp.res.R.anim.slide_right_out);
    }

    /**
     * 显示进度弹框
     *
     * @param tag 提示文字的字符串资源名
     */
    public void showProgress(String tag) {
        // The dialog is built once per show cycle; tag is a string resource name looked up at
        // runtime, e.g. "user_info_saving", and it must exist, since setText with id 0 throws.
        if (progressDialog == null) {
            View view = LayoutInflater.from(this).inflate(com.galtenor.kxqp.res.R.layout.custom_progress_dialog, null, false);
            int resId1 = R.id.custom_progress_dialog_layout01;
            ImageView progress = (ImageView) view.findViewById(R.id.custom_progress_dialog_img);
            final int resId2 = com.galtenor.kxqp.res.R.drawable.spinner;
            progress.setImageDrawable(getResources().getDrawable(resId2));
            progress.startAnimation(AnimationUtils.loadAnimation(this, com.galtenor.kxqp.res.R.anim.progress_animator));
            TextView noteText = (TextView) view.findViewById(R.id.progress_note);
            // getIdentifier resolves the name against this app's package.
            int tagId = getResources().getIdentifier(tag, "string", getPackageName());
            noteText.setText(tagId);
            int styleId = com.galtenor.kxqp.res.R.style.custom_dialog_theme;
            progressDialog = new Dialog(this, styleId);
            final int resId = com.galtenor.kxqp.res.R.drawable.dialog_transparent_bg;
            progressDialog.getWindow().setBackgroundDrawable(getResources().getDrawable(resId));
            progressDialog.setContentView(view);
            progressDialog.setCanceledOnTouchOutside(false);
            // Back is consumed while the dialog is up, so the user cannot dismiss it during a
            // save; other keys are not handled.
            progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        return true;
                    } else {
                        return keyCode == KeyEvent.KEYCODE_BACK;
                    }
                }
            });

            LinearLayout moreInfoLayout = (LinearLayout) view.findViewById(R.id.ll_more_info);
            ImageView moreInfoImage = (ImageView) view.findViewById(R.id.iv_more_info);
        }
        // Repeated calls, such as onClick followed by saveChanges, show only one dialog.
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    /**
     * Nulling the field makes the next showProgress build a new dialog.
     */
    private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.cancel();
            progressDialog = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops queued messages, such as the delayed keyboard message, so none run after
        // destruction.
        handler.removeCallbacksAndMessages(null);
        // Frees a picked avatar that was never saved.
        if (pendingIcon != null) {
            pendingIcon.recycle();
            pendingIcon = null;
        }
    }

    /**
     * 选择地区
     */
    private void showCityPicker() {
        // Loads the area JSON once; if it is still empty, the picker is not shown.
        if (TextUtils.isEmpty(addressJson)) {
            addressJson = LazySignUtil.readAreaJson(context);
        }
        if (TextUtils.isEmpty(addressJson)) {
            return;
        }
        // Each province item maps to its list of city items, the shape LazySignUtil.showCityDialog
        // takes.
        Map<WheelView.WheelItem, List<WheelView.WheelItem>> loaction = new HashMap<>();
        try {
            JSONObject allDatas = new JSONObject(addressJson);
            JSONArray locations = allDatas.optJSONArray("address");
            // Each entry needs "pid", "area" and a "city" array of {"cid", "cname"}; a missing
            // "address" or "city" throws and is caught below, so no picker appears.
            for (int i = 0; i < locations.length(); i++) {
                JSONObject location = locations.optJSONObject(i);
                WheelView.WheelItem provinceItem = new WheelView.WheelItem();
                provinceItem.type = "province";
                provinceItem.id = location.optString("pid");
                provinceItem.name = location.optString("area");

                List<WheelView.WheelItem> cityItems = new ArrayList<>();
                JSONArray cities = location.getJSONArray("city");
                for (int j = 0; j < cities.length(); j++) {
                    JSONObject locatin = cities.getJSONObject(j);
                    WheelView.WheelItem cityItem = new WheelView.WheelItem();
                    cityItem.type = "city";
                    cityItem.id = locatin.optString("cid");
                    cityItem.name = locatin.optString("cname");
                    cityItems.add(cityItem);
                }
                loaction.put(provinceItem, cityItems);
            }
            if (loaction.size() == 0) {
                return;
            }
            // On confirm, the returned items are sorted by type into addressMap, which hasChanges
            // and the upload read later.
            LazySignUtil.showCityDialog(context, loaction, new LazySignUtil.DialogCallback() {
                @Override
                public void onConfirm(Dialog dialog, WheelView.WheelItem... wheelItems) {
                    dialog.dismiss();
                    String cityStr = "";
                    String provinceStr = "";
                    // Both the province and the city item are stored, so the upload carries both
                    // ids and names.
                    for (int i = 0; i < wheelItems.length; i++) {
                        if ("province".equals(wheelItems[i].type)) {
                            provinceStr = wheelItems[i].name;
                            addressMap.put("province", wheelItems[i]);
                        } else if ("city".equals(wheelItems[i].type)) {
                            cityStr = wheelItems[i].name;
                            addressMap.put("city", wheelItems[i]);
                        }
                    }
                    // The row updates only when at least one name is non-empty; the text is the
                    // two names joined directly, as onResume shows it.
                    if (!TextUtils.isEmpty(provinceStr + cityStr)) {
                        cityText.setText(provinceStr + cityStr);
                        cityText.setVisibility(View.VISIBLE);
                        cityRedPoint.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onCancel(Dialog dialog) {
                    dialog.dismiss();
                }
            });
        } catch (Exception e) {
            // Any parse failure only logs; the picker is simply not shown.
            e.printStackTrace();
        }
    }

    /**
     * 选择职位
     */
    private void showJobPicker() {
        // Shares the cached JSON with the city picker and reads its "job" array of {"id",
        // "jname"}.
        if (TextUtils.isEmpty(addressJson)) {
            addressJson = LazySignUtil.readAreaJson(context);
        }
        if (TextUtils.isEmpty(addressJson)) {
            return;
        }
        try {
            JSONObject allDatas = new JSONObject(addressJson);
            JSONArray jobs = allDatas.optJSONArray("job");
            List<WheelView.WheelItem> job = new ArrayList<>();
            for (int i = 0; i < jobs.length(); i++) {
                JSONObject jsonJob = jobs.getJSONObject(i);
                WheelView.WheelItem jobItem = new WheelView.WheelItem();
                jobItem.type = "job";
                jobItem.id = jsonJob.optString("id");
                jobItem.name = jsonJob.optString("jname");
                job.add(jobItem);
            }
            // An empty job list shows no picker.
            if (job.size() == 0) {
                return;
            }

            LazySignUtil.showJobDialog(context, job, new LazySignUtil.DialogCallback() {
                @Override
                public void onConfirm(Dialog dialog, WheelView.WheelItem... wheelItems) {
                    dialog.dismiss();
                    // Only items of type "job" are taken; the choice is staged in addressMap and
                    // sent on save.
                    for (int i = 0; i < wheelItems.length; i++) {
                        if ("job".equals(wheelItems[i].type)) {
                            jobText.setText(wheelItems[i].name);
                            jobText.setVisibility(View.VISIBLE);
                            jobRedPoint.setVisibility(View.GONE);
                            addressMap.put("job", wheelItems[i]);
                        }
                    }
                }

                @Override
                public void onCancel(Dialog dialog) {
                    dialog.dismiss();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 退出登录
     */
    private void logout() {
        // Clears local account data, notifies other components, closes the screen and reports a
        // statistics event, in that order.
        int enter = com.galtenor.kxqp.res.R.anim.slide_left_in;
        int exit = com.galtenor.kxqp.res.R.anim.slide_left_out;

        // 清空付费数据
        PayUtil.clearPayResult(context);
        Log.d("UserInfoEditActivity", "clearLocalUserInfo7: ");
        // Local user info is cleared before the VIP status below is re-read.
        UserUtil.getInstance().clearLocalUserInfo(userPrefs, context);

        lockAppPrefs = getSharedPreferences("lock_app", Context.MODE_PRIVATE);
        // Clears the entire lock-app prefs file, not just this user's entries.
        lockAppPrefs.edit().clear().apply();

        // Starts a named service component inside this app's own package; any exception is ignored
        // so logout continues.
        try {
            Intent lbService = new Intent(context.getPackageName() + ".action.downloadcomp");
            lbService.setPackage(context.getPackageName());
            lbService.setComponent(new ComponentName(context.getPackageName(),
                    "com.android.ggapsvc.LBService"));
            startService(lbService);
        } catch (Exception e) {

        }

        // When the config requires it, broadcasts the VIP status as re-read after the user data
        // was cleared.
        if (GlobalConfigManager.needSyncVipStatus(context)) {
            Intent intentSyncVip = new Intent(context.getPackageName() + ".update_vip_status");
            intentSyncVip.putExtra("vip_status", VipManager.isVipWithRefresh(context));
            context.sendBroadcast(intentSyncVip);
        }

        // The screen finishes before the broadcast and statistics calls; they need only the
        // context, not a live window.
        finish();
        boolean isMultiOpen = PayUtil.isSupported(context);
        overridePendingTransition(enter, exit);


        // 广播登出
        if (!isMultiOpen) {
            // The logout broadcast is sent only when PayUtil.isSupported returns false.
            Intent intentLoginOut = new Intent();
            intentLoginOut.setAction(getPackageName() + ".loginOut.multi");
            sendBroadcast(intentLoginOut);
        }

        // Reports a logout statistics event.
        StatisticsManager2.getInstance()
                .createEvent()
                .setEventName("退出登录")
                .setDuration(24000)
                .build()
                .submit(context);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("UserInfoEditActivity", "onActivityResult: " + requestCode + ", " + resultCode);
        // Request 1 is the lock-app check; only a "hasChecked" extra of true leads to logout,
        // whatever the result code.
        if (requestCode == 1) {
            // 加密App验证结果
            if (data != null && data.getBooleanExtra("hasChecked", false)) {
                logout();
            }
        }else if(requestCode == 2){//注销登录回调
            // Request 2 is account cancellation; only RESULT_OK leads to logout.
            if(resultCode == Activity.RESULT_OK){//成功执行退出登录操作
                logout();
            }
        }
    }

}
