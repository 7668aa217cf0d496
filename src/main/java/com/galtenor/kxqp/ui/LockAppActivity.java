/*
 * Shows a four-digit numeric lock screen that either sets a new PIN or checks the stored one
 * before letting the user through. onCreate and onNewIntent read the launching intent's extras
 * (from, arm64, ralArm64, path, iconPath, uid, packageName, targetActivity, action) to pick the
 * title and image, then call initViews to build the keypad grid and the four indicator dots.
 * Keypad taps fill the passwords list. A full entry is either saved through a set-and-confirm
 * flow, or compared with the per-user PIN in SharedPreferences. A correct PIN runs
 * playUnlockAnimation, which launches the guest app through PlatSdk or a helper package, or starts
 * targetActivity, and then slides the layout apart. The isTranAction flag blocks input while
 * animations run, mHandler carries delayed launch retries and timeouts, and the inner KeypadStyle
 * holds overridable styling hooks.
 */
package com.galtenor.kxqp.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galtenor.app.AppConfig;
import com.galtenor.app.AppItem;
import com.galtenor.kxqp.res.R;
import com.galtenor.app.AppUtils;
import com.galtenor.app.PlatSdk;
import com.galtenor.app.VersionManager;
import com.galtenor.kxqp.photo_selector.bitmap.CustomImageUtil;
import com.galtenor.kxqp.platforms.GaltenorAppInfo;
import com.galtenor.kxqp.ui.minify.view.PreviewImageView;
import com.galtenor.kxqp.ui.multiple.AnimationSetUtil;
import com.galtenor.kxqp.user.SecretPwdResetActivity;
import com.galtenor.kxqp.util.Arm64Utils;
import com.galtenor.kxqp.util.CommonData;
import com.galtenor.kxqp.util.DefaultUtils;
import com.galtenor.kxqp.util.FlavorUtil;
import com.galtenor.kxqp.util.Connect64Helper;
import com.galtenor.kxqp.util.SpAesUtil;
import com.galtenor.kxqp.util.StartCheckUtil;
import com.galtenor.kxqp.util.StoreUtil;
import com.galtenor.kxqp.util.ThreadPoolManager;
import com.galtenor.kxqp.util.VmCapFlagBase;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class LockAppActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Values of mStatus: NOLOCK means no PIN is stored, so full entries go through
     * set-and-confirm; LOCK means entries are checked against the stored PIN. initViews sets it.
     */
    private static final int STATUS_NOLOCK = 0;
    private static final int STATUS_LOCK = 1;
    /**
     * Values of the "from" extra. PRIV selects the priv_sz title, a rounded icon and the
     * lock_window image; any other value gets the SYS behaviour.
     */
    private static final int FROM_LOCK_SYS = 0;
    private static final int FROM_LOCK_PRIV = 1;
    /**
     * Besides logging, this is the prefix of the back button's view tag, which onClick compares
     * with.
     */
    private final String tag = "LockAppActivity";
    private Context activityContext3;
    /**
     * Stays -1 until initViews reads the stored password.
     */
    private int mStatus = -1;
    /*资源类型进来*/
    private int from = FROM_LOCK_SYS;
    /**
     * Filled lazily by getAppInfo. Once it is non-null, later calls return it without another
     * lookup.
     */
    private GaltenorAppInfo appInfo;
    private boolean arm64;
    private boolean ralArm64;
    private View lockRootLayout;
    /**
     * Assigned only in onCreate when the ralArm64 extra is true. Handler message 3 binds it, and
     * launchAppAnimation passes it to Arm64Utils.
     */
    private Connect64Helper versionService;
    /**
     * Set by startApp. After that, onResume and onStop finish the activity, and the unlock
     * animation's end listener does not finish it itself.
     */
    private boolean isIamlaunch;
    public KeypadStyle keypadHelper;
    private GridView gridview;
    private LinearLayout pointLayout;
    private ArrayList<ImageView> points;
    private LinearLayout middleLayout;
    private RelativeLayout topLayout;
    private RelativeLayout bottomLayout;
    /**
     * Digits of the current entry in tap order, capped at four. tempPasswords holds the first
     * entry while a new PIN is being confirmed.
     */
    private ArrayList<Integer> passwords;
    private ArrayList<Integer> tempPasswords;

    private SharedPreferences sharedPreferences;
    private SharedPreferences useInfoSp;
    private String userName;
    private TextView hintText;
    private TextView forgetText;
    private ImageView ib_back;
    private TextView titleText;
    private PreviewImageView lockAppImage;
    /**
     * Shared scratch buffer. typePswd clears and refills it on each call and returns a toString
     * snapshot, so earlier results are not changed by later calls.
     */
    private StringBuffer appendString;
    private int tempResId;
    /**
     * True while a transition animation or save is running; the keypad listener ignores taps while
     * it is set.
     */
    private boolean isTranAction;
    /**
     * Message 0 retries launching the GaltenorAppInfo in obj, 1 ends the launch animation, 2
     * finishes the activity, and 3 binds versionService if it is not bound yet.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            switch (msg.what) {
                case 0:
                    GaltenorAppInfo info = (GaltenorAppInfo) msg.obj;
                    if (info != null) {
                        // While the app's permission is still pending, the message re-posts itself
                        // every 2500 ms. removeMessages first keeps at most one retry queued.
                        if (AppUtils.isPermissionPending(info.getPath())) {
                            mHandler.removeMessages(0);
                            Message msg2 = mHandler.obtainMessage(0);
                            msg2.obj = info;
                            mHandler.sendMessageDelayed(msg2, 2500);
                        } else {
                            // Once nothing is pending, the app starts through launchApp; this
                            // retry path passes no plugin flag.
                            PlatSdk.getInstance().launchApp(activityContext3, info.getPath(),
                                    info.getAppPackageName(), info.getUid());
                        }
                    }
                    break;
                case 1:
                    AnimationSetUtil.getInstance().finishAnimation();
                    break;
                case 2:
                    finish();
                    break;
                case 3:
                    if (!versionService.hasService()) {
                        versionService.bindService();
                    }
                    break;
            }
        }

    };
    /**
     * Set only after a correct PIN. It stops onBackPressed from replaying the unlock and is
     * returned as "hasChecked" for the logout check.
     */
    private boolean found;
    /**
     * Times of the last two back presses, used by onBackPressed to ignore quick repeats.
     */
    private long[] mHits = new long[2];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activityContext3 = this;// 上下文
        keypadHelper = new DefaultKeypadStyle();
        // The layout comes from FlavorUtil, so every later findViewById call depends on the ids
        // present in that flavor's "activity_lock" layout.
        setContentView(FlavorUtil.getLayoutView(activityContext3, "activity_lock"));
        Intent intent = getIntent();
        from = intent.getIntExtra("from", FROM_LOCK_SYS);
        arm64 = intent.getBooleanExtra("arm64", false);
        ralArm64 = intent.getBooleanExtra("ralArm64", false);

        lockRootLayout = findViewById(R.id.lock_RelativeLayout1);
        // Hook for KeypadStyle subclasses; it runs before any other view lookups.
        keypadHelper.onRootViewCreated(lockRootLayout);
        VmCapFlagBase.setBackground(lockRootLayout, FlavorUtil.getDrawable(activityContext3, "lock_bg"), "lock_RelativeLayout1");

        tempResId = R.id.title;
        titleText = (TextView) findViewById(tempResId);
        // A "path" extra means a specific app icon is being locked. Without it, the screen guards
        // the launcher itself and shows the title text.
        Bundle bundle = getIntent().getExtras();
        String apkPath = null;
        if (bundle != null) {
            apkPath = bundle.getString("path");
        }
        if (apkPath != null) {// 锁定图标
            titleText.setVisibility(View.INVISIBLE);
        } else if (from == FROM_LOCK_PRIV) {
            titleText.setText(R.string.priv_sz);
        } else {
            titleText.setText(R.string.security_lock);
        }
        lockAppImage = (PreviewImageView) findViewById(R.id.iv_lock_app_img);

        // Connects to the helper service only for ralArm64 launches; message 3 binds it on the
        // handler's next turn.
        if (ralArm64) {
            versionService = Connect64Helper.getInstance(activityContext3);
            mHandler.sendEmptyMessage(3);
        }

        if (apkPath != null) {// 锁定图标
            String iconPath = bundle.getString("iconPath");
            Drawable drawable = null;
            // iconPath is either a file path (it contains a separator), decoded at a 72x72 sample
            // size, or a drawable resource id written as digits. A failed decode, forced into a
            // NullPointerException, or a non-numeric string both fall back to default_icon.
            if (!TextUtils.isEmpty(iconPath)) {
                try {
                    if (iconPath != null && iconPath.contains(File.separator)) {
                        Bitmap src = CustomImageUtil.decodeSampledBitmap(iconPath, 72, 72);
                        if (src == null) {
                            throw new NullPointerException();
                        }
                        drawable = new BitmapDrawable(src);
                    } else {
                        drawable = activityContext3
                                .getResources()
                                .getDrawable(Integer.valueOf(iconPath));
                    }
                } catch (Exception e) {
                    drawable = null;
                }
            }
            if (drawable == null) {
                drawable = activityContext3.getResources().getDrawable(
                        R.drawable.default_icon);
            }
            // The PRIV source shows a rounded copy of the icon. Otherwise the preview view
            // receives a one-element list with the app info looked up by uid and package name.
            if (from == FROM_LOCK_PRIV) {
                Bitmap bitmap = toRoundBitmap(drawable);
                lockAppImage.setImageDrawable(new BitmapDrawable(bitmap));
            } else {
                lockAppImage.setImageDrawable(null);
                ArrayList<GaltenorAppInfo> list = new ArrayList<>(1);
                list.add(getAppInfo(activityContext3, getIntent().getExtras()));
                lockAppImage.setmDatas(list);
            }
        } else {// 锁定App本身
            if (from == FROM_LOCK_PRIV) {
                lockAppImage.setImageDrawable(getResources().getDrawable(
                        R.drawable.lock_window));
            } else {
                VmCapFlagBase.setImage(lockAppImage,
                        FlavorUtil.getDrawable(activityContext3, "lock_lock"), "lock_lock");
            }
        }

        // "lock_app" stores the PIN under a key per user name. With no stored user, the name is
        // "no_username", so all such sessions share one key.
        sharedPreferences = getSharedPreferences("lock_app", Context.MODE_PRIVATE);
        useInfoSp = getSharedPreferences("USERINFO", Context.MODE_PRIVATE);
        userName = useInfoSp.getString("USER_NAME", "no_username");

        tempResId = R.id.forget_text;
        forgetText = (TextView) findViewById(tempResId);
        tempResId = R.id.reset_secret_pwd;
        // resetPwdText is declared further down; it must be found here because initViews shows and
        // underlines it.
        resetPwdText = (TextView) findViewById(tempResId);

        // Must run last, because initViews reads the stored PIN through sharedPreferences and
        // userName and toggles forgetText and resetPwdText.
        initViews();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Bundle bundle = null;
        String apkPath = null;
        if (intent != null) {
            setIntent(intent);
            from = getIntent().getIntExtra("from", FROM_LOCK_SYS);
            arm64 = getIntent().getBooleanExtra("arm64", false);
            ralArm64 = getIntent().getBooleanExtra("ralArm64", false);
            bundle = getIntent().getExtras();
            if (bundle != null) {
                apkPath = bundle.getString("path");
            }
        }

        if (apkPath != null) {// 锁定图标
            titleText.setVisibility(View.INVISIBLE);
        } else if (from == FROM_LOCK_PRIV) {
            tempResId = R.string.priv_sz;
            titleText.setText(tempResId);
        } else {// 锁定App
            tempResId = R.string.security_lock;
            titleText.setText(tempResId);
        }

        if (apkPath != null) {// 锁定图标
            PackageManager manager = getPackageManager();
            PackageInfo packageInfo = null;
            try {
                // Parsing failures are only logged; packageInfo then stays null and the image
                // keeps its previous content.
                packageInfo = manager.getPackageArchiveInfo(apkPath, PackageManager.GET_ACTIVITIES);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            if (packageInfo != null) {
                ApplicationInfo appInfo = packageInfo.applicationInfo;
                // Pointing sourceDir and publicSourceDir at the archive lets loadIcon read
                // resources from the file, which is not installed.
                if (Build.VERSION.SDK_INT >= 8) {
                    appInfo.sourceDir = apkPath;
                    appInfo.publicSourceDir = apkPath;
                }
                Drawable drawable = null;
                try {
                    drawable = appInfo.loadIcon(manager);
                    if (from == FROM_LOCK_PRIV) {
                        Bitmap bitmap = toRoundBitmap(drawable);
                        lockAppImage.setImageDrawable(new BitmapDrawable(bitmap));
                    } else {
                        lockAppImage.setImageDrawable(null);
                        ArrayList<GaltenorAppInfo> list = new ArrayList<>(1);
                        list.add(getAppInfo(activityContext3, getIntent().getExtras()));
                        lockAppImage.setmDatas(list);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {// 锁定App本身
            if (from == FROM_LOCK_PRIV) {
                tempResId = R.drawable.lock_window;
                lockAppImage.setImageDrawable(getResources().getDrawable(tempResId));
            } else {
                VmCapFlagBase.setImage(lockAppImage,
                        FlavorUtil.getDrawable(activityContext3, "lock_lock"), "lock_lock");
            }
        }

        // initViews recreates the digit lists and dots, so any partial entry from before the new
        // intent is dropped.
        initViews();
    }

    private TextView resetPwdText;

    /**
     * Scales the drawable to a square launcher-sized bitmap and clips it to rounded corners of
     * radius 12. Example: launcher size 144, icon.png width 192, source bitmap 96 wide. Since 192
     * > 144 and 96 != 144, the size becomes min(192, 96) = 96. It returns null when the drawable
     * cannot be turned into a bitmap.
     */
    private Bitmap toRoundBitmap(Drawable drawable) {
        Bitmap bit = AppUtils.drawableToBitmap(drawable);
        Bitmap output = null;
        int roundPx = 12;
        if (bit != null) {
            Canvas canvas = null;
            Paint paint = null;
            Rect rect = null;
            RectF rectF = null;
            int sj_width = 72;
            // Before API 11 there is no launcher icon size query, so 72 is used.
            if (Build.VERSION.SDK_INT > 10) {
                ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                sj_width = activityManager.getLauncherLargeIconSize();
            }

            int iconId = R.drawable.icon;
            Drawable dr_icon = getResources().getDrawable(iconId);
            int realWidth = dr_icon.getIntrinsicWidth();
            if (realWidth > sj_width && bit.getWidth() != sj_width) {// 当真实值比较大时，去真实值与图标的最大值，用小的；否则用自己的
                sj_width = realWidth < bit.getWidth() ? realWidth : bit.getWidth();
            }
            // 设置和收缩图标
            bit = Bitmap.createScaledBitmap(bit, sj_width, sj_width, true);
            output = Bitmap.createBitmap(sj_width, sj_width, Bitmap.Config.ARGB_8888);

            canvas = new Canvas(output);
            paint = new Paint();
            rect = new Rect(0, 0, sj_width, sj_width);
            rectF = new RectF(rect);

            paint.setAntiAlias(true);
            // Clearing to transparent keeps the corners outside the rounded rect empty after the
            // SRC_IN draw.
            canvas.drawARGB(0, 0, 0, 0);
            paint.setColor(0xff424242);
            canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

            // SRC_IN keeps the icon's pixels only where the rounded rect was painted, which cuts
            // the corners.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(bit, rect, rect, paint);

            int iconFrontId = R.drawable.icon_front;
            // When icon_front decodes, output is replaced by addBadgeToIcon applied to the scaled
            // square bitmap and that front image.
            if (iconFrontId != 0) {
                Bitmap front = BitmapFactory.decodeResource(getResources(), iconFrontId);
                if (front != null) {
                    output = AppUtils.getInstance().addBadgeToIcon(bit, front);
                }
            }
        }
        return output;
    }

    /**
     * Decides set-or-check mode from the stored PIN, resets entry state and wires up every view.
     * Both onCreate and onNewIntent call it, so a new intent starts from an empty entry.
     */
    private void initViews() {

        String pwd = getStoredPassword();
        // With no PIN stored, forgetText and resetPwdText keep the visibility the layout gives
        // them.
        if (TextUtils.isEmpty(pwd)) {
            mStatus = STATUS_NOLOCK;
        } else {
            mStatus = STATUS_LOCK;
            keypadHelper.showForgetButton();
            resetPwdText.setVisibility(View.VISIBLE);
            keypadHelper.underlineResetButton();
            resetPwdText.getPaint().setAntiAlias(true);
        }

        passwords = new ArrayList<Integer>();// 密码
        tempPasswords = new ArrayList<Integer>();
        appendString = new StringBuffer();

        tempResId = R.id.gridview_num;
        gridview = (GridView) findViewById(tempResId);
        tempResId = R.id.top_layout;
        topLayout = (RelativeLayout) findViewById(tempResId);
        tempResId = R.id.bottom_layout;
        bottomLayout = (RelativeLayout) findViewById(tempResId);
        tempResId = R.id.middle_layout;
        middleLayout = (LinearLayout) findViewById(tempResId);

        tempResId = R.id.ib_back;
        ib_back = (ImageView) findViewById(tempResId);
        tempResId = R.drawable.button_back_normal;
        ib_back.setImageResource(tempResId);
        ib_back.setOnClickListener(this);
        ib_back.setTag(tag + "_back");

        // Must follow the mStatus assignment, because updateHint chooses its text from it.
        initHintText();

        setKeypadAdapter();

        tempResId = R.id.point_layout;
        pointLayout = (LinearLayout) findViewById(tempResId);    //加载图标

        // The logout note shows only for action "logout_check"; the same action makes the unlock
        // animation return a result instead of just finishing.
        tempResId = R.id.logout_note;
        View logout = findViewById(tempResId);
        if (logout != null) {
            if ("logout_check".equals(getIntent().getStringExtra("action"))) {
                logout.setVisibility(View.VISIBLE);
            } else {
                logout.setVisibility(View.GONE);
            }
        }

        // The dots must exist before any tap, since enablePoints and markPointsError index
        // pointLayout's children.
        createPoints();

        setupKeypad();

        setupButtons();
    }

    private void setupButtons() {
        // Opens the forgot-password screen with the source, the decrypted stored phone number, a
        // non-editable flag and the current extras minus "path".
        forgetText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(LockAppActivity.this, ForgetSecretPwdActivity.class);
                it.putExtra("from", from);
                it.putExtra("phone_number",
                        SpAesUtil.getInstance().getString2(useInfoSp, CommonData.USER_PHONENUMBER));

                it.putExtra("editable", false);
                Bundle extras = getIntent().getExtras();
                if (extras != null) {
                    extras.remove("path");
                    it.putExtras(extras);
                }
                startActivity(it);
                int mLeftIntoAnimationId = R.anim.slide_left_in;
                int mLeftOutAnimationId = R.anim.slide_left_out;
                overridePendingTransition(mLeftIntoAnimationId, mLeftOutAnimationId);
            }
        });
        resetPwdText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openResetPwd();
            }
        });
    }

    /**
     * Opens the PIN reset screen, passing only the source, with the same slide transition as the
     * forgot link.
     */
    private void openResetPwd() {
        int mLeftOutAnimationId = R.anim.slide_left_out;
        int mLeftIntoAnimationId = R.anim.slide_left_in;
        Intent it = new Intent(this, SecretPwdResetActivity.class);
        it.putExtra("from", from);
        startActivity(it);
        overridePendingTransition(mLeftIntoAnimationId, mLeftOutAnimationId);
    }

    /**
     * Grid positions 0-8 enter digits 1-9, 10 enters 0, 9 is the blank key passed to the style
     * hook, and 11 deletes.
     */
    private void setupKeypad() {
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (isTranAction) {
                    return;
                }
                // Example: taps at positions 0, 1, 2 and 10 give passwords [1, 2, 3, 0], which
                // typePswd turns into "1230".
                if (position < 9 || position == 10) {
                    if (position < 9) {
                        passwords.add(passwords.size(), position + 1);
                    } else {
                        passwords.add(passwords.size(), 0);
                    }
                    // A fifth digit is removed at once, so the list never stays above four and the
                    // dots are not refreshed.
                    if (passwords.size() > 4) {
                        passwords.remove(passwords.size() - 1);
                        return;
                    }
                    enablePoints();

                    if (passwords.size() == 4) {
                        appendString.delete(0, appendString.length());
                        for (Integer item : passwords) {
                            appendString.append(item + "");
                        }
                        // Set flow. The first full entry is copied into tempPasswords and
                        // passwords is cleared, so the next check sees fewer than four digits and
                        // slides to the "enter again" hint. The second full entry is compared with
                        // the first.
                        if (mStatus == STATUS_NOLOCK) {// 首次是设置密码
                            if (tempPasswords.size() != 4) {
                                int i = 0;
                                for (Integer integer : passwords) {
                                    tempPasswords.add(i, integer);
                                    i++;
                                }
                                passwords.clear();
                            }
                            if (passwords.size() != 4) {
                                int str_id = R.string.setting_pwd_two;
                                animateSlideOut(getResources().getString(str_id));
                            } else {
                                // Each typePswd call returns its own string before the next call
                                // reuses the buffer, so both sides of the compare stay intact.
                                if (isEqual(typePswd(tempPasswords), typePswd(passwords))) {
                                    savePasswordAndFinish(typePswd(passwords));
                                } else {
                                    // On a mismatch the first entry is dropped as well, so the
                                    // user restarts from the first step with the error hint.
                                    tempPasswords.clear();
                                    int str_id = R.string.setting_error;
                                    animateSlideOut(getResources().getString(str_id));
                                }
                            }
                        } else if (mStatus == STATUS_LOCK) {// 核对密码
                            // The stored PIN is read again on every attempt, so a PIN changed by
                            // the reset screen applies without recreating the activity.
                            String storedPwd = getStoredPassword();
                            if (isEqual(storedPwd, typePswd(passwords))) {
                                found = true;
                                playUnlockAnimation();
                            } else {
                                shakeError();
                            }
                        }
                    }
                }
                // Positions 9 and 11 are checked on their own, outside the digit branch.
                if (position == 9) {
                    keypadHelper.onEmptyKeyPressed();
                }

                if (position == 11) {
                    deleteDigit();
                }
            }
        });
    }

    /**
     * Drops the last entered digit and redraws the dots. With an empty entry it only redraws.
     */
    private void deleteDigit() {
        if (mStatus == STATUS_NOLOCK) {
            if (tempPasswords.size() != 4) {
                removeLastDigit(passwords);
                enablePoints();
            } else {
                removeLastDigit(passwords);
                enablePoints();
            }
        } else {
            removeLastDigit(passwords);
            enablePoints();
        }
    }

    /**
     * Reads the PIN under "lockPass_" + userName. If that is empty but "lock_password" holds a
     * value, the value is copied to the per-user key, "lock_password" is blanked and the change is
     * committed synchronously. Returns "" when neither key has a value.
     */
    private String getStoredPassword() {
        String pwd = sharedPreferences.getString("lockPass_" + userName, "");
        if (TextUtils.isEmpty(pwd)) {
            // Migrate legacy single-key password to per-user key
            String legacy = sharedPreferences.getString("lock_password", "");
            if (!TextUtils.isEmpty(legacy)) {
                SharedPreferences.Editor e = sharedPreferences.edit();
                e.putString("lockPass_" + userName, legacy);
                e.putString("lock_password", "");
                e.commit();
                pwd = legacy;
            }
        }
        return pwd;
    }

    /**
     * Blocks further input, saves a non-empty PIN for the current user, optionally opens
     * targetActivity, and always finishes.
     */
    private void savePasswordAndFinish(String password) {
        isTranAction = true;
        if (!TextUtils.isEmpty(password)) {
            sharedPreferences.edit().putString("lockPass_" + userName, password).commit();
        }

        Bundle b = getIntent().getExtras();
        sharedPreferences.getString("lock_email", null);
        if (b != null) {
            // targetActivity is a class name inside this app's own package. Any failure to start
            // it is swallowed, and the activity still finishes.
            String cls = b.getString("targetActivity", null);
            if (cls != null) {
                try {
                    Intent intent = new Intent();
                    intent.setComponent(new ComponentName(getPackageName(), cls));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } catch (Exception e) {

                }
            }
        }
        finish();
    }

    /**
     * Looks up the app by the bundle's uid and packageName through InitialData, applies the
     * current ralArm64 flag and caches the result in appInfo. Later calls return the cached value
     * regardless of the bundle.
     */
    GaltenorAppInfo getAppInfo(Context context, Bundle bundle) {
        if (appInfo == null) {
            appInfo = InitialData.getInstance(context).findAppInfo(-1, bundle.getInt("uid"),
                    bundle.getString("packageName"), arm64);
            if (appInfo != null) {
                appInfo.setRalArm64(ralArm64);
            }
        }
        return appInfo;
    }

    /**
     * After a correct PIN (found is true), this launches the guest app or targetActivity and then
     * animates the layout apart. onBackPressed calls it with found false, which skips the launch
     * and only plays the closing animation.
     */
    private void playUnlockAnimation() {
        boolean interrupt = false;
        if (found) {
            Bundle b = getIntent().getExtras();

            if (b != null) {
                String path = b.getString("path");
                final String pkgN = b.getString("packageName");
                final int user = b.getInt("uid");
                final boolean withPlugin = b.getBoolean("withPlugin", false);
                String cls = b.getString("targetActivity");
                // A "path" extra means a guest app is launched. Without it, only targetActivity,
                // if given, is started.
                if (path != null) {
                    getAppInfo(activityContext3, b);
                    final SharedPreferences sp = activityContext3.getSharedPreferences("settings", Context.MODE_PRIVATE);
                    final boolean on = sp.getBoolean("speed_mode_on", false);
                    boolean neverRemind = sp.getBoolean(pkgN + "_never_remind", false);
                    // The speed-mode dialog is shown only when the setting is on, the package has
                    // no never-remind flag, and it is a GMS app with GMS installed. The launch
                    // then waits for the dialog's callback, and interrupt stops the animation end
                    // from finishing the activity.
                    if (on && !neverRemind) {
                        boolean isGms = AppUtils.getInstance().isGmsApp(pkgN, activityContext3);
                        boolean isGmsInstalled = AppUtils.getInstance().isGmsInstalled(activityContext3);
                        if (isGmsInstalled && isGms) {
                            SpeedModeUtil util = new SpeedModeUtil();
                            util.setContext(activityContext3);
                            util.showEnableDialog(pkgN, user, new SpeedModeUtil.SpeedModeCallback() {
                                @Override
                                public void onSpeedModeChanged(int setResult) {
                                    launchAppAnimation(appInfo);
                                    startApp(appInfo, ralArm64, withPlugin);
                                }

                                @Override
                                public void onSettingsOpened() {
                                    LockAppActivity.this.finish();
                                }
                            });
                            interrupt = true;
                        } else {
                            launchAppAnimation(appInfo);
                            startApp(appInfo, ralArm64, withPlugin);
                        }
                    } else {
                        launchAppAnimation(appInfo);
                        startApp(appInfo, ralArm64, withPlugin);
                    }
                } else {
                    if (cls != null) {
                        try {
                            Intent intent = new Intent();
                            intent.setComponent(new ComponentName(
                                    activityContext3.getPackageName(), cls));
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            activityContext3.startActivity(intent);
                        } catch (Exception e) {

                        }
                    }
                }
            }
        }
        isTranAction = true;
        // The top part slides up half the screen height, and the bottom part slides down by the
        // larger of half the height and its distance to the bottom edge. Example: height 2000 with
        // the bottom layout at y=1200 gives max(800, 1000) = 1000; at y=800 it gives 1200.
        int screenH = getScreenPixels(1);
        ObjectAnimator topAnimator = ObjectAnimator.ofFloat(topLayout, "translationY", 0, -screenH / 2);
        topAnimator.setDuration(550);
        int[] position = new int[2];
        bottomLayout.getLocationOnScreen(position);
        screenH = getScreenPixels(1);
        int top = screenH - position[1];
        top = top > (screenH / 2) ? top : (screenH / 2);
        ObjectAnimator bottomAnimator = ObjectAnimator.ofFloat(bottomLayout, "translationY", 0, top);
        bottomAnimator.setDuration(550);
        ObjectAnimator middleAnimator = ObjectAnimator.ofFloat(middleLayout, "alpha", 1, 0);
        middleAnimator.setDuration(550);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(topAnimator).with(bottomAnimator).with(middleAnimator);
        final boolean forceInterrupt = interrupt;
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Finishing is skipped when the dialog is pending or an app launch began; onStop
                // or onResume then finishes the activity. For "logout_check" it returns result
                // code 1 with "hasChecked" set to found.
                if (!forceInterrupt && !isIamlaunch) {
                    if ("logout_check".equals(getIntent().getStringExtra("action"))) {
                        Intent i = new Intent();
                        i.putExtra("hasChecked", found);
                        setResult(1, i);
                        finish();
                    } else {
                        finish();
                    }
                }
            }
        });
        animatorSet.start();
        tempResId = R.anim.lock_alpha;
        // Applies the lock_alpha exit transition along with the slide.
        overridePendingTransition(0, tempResId);
    }

    /**
     * Slides the keypad area off to the left over 500 ms and then calls animateSlideIn with the
     * hint. isTranAction stays true across both halves.
     */
    private void animateSlideOut(String hint) {
        /* 将已经输入的保存起来 */
        isTranAction = true;
        appendString.delete(0, appendString.length());
        for (Integer item : passwords) {
            appendString.append(item + "");
        }
        ObjectAnimator mAnimatorX = ObjectAnimator.ofFloat(middleLayout, "translationX", 0f,
                -getScreenPixels(0));
        mAnimatorX.setInterpolator(new AccelerateInterpolator(3));
        mAnimatorX.setDuration(500);
        mAnimatorX.start();
        mAnimatorX.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                animateSlideIn(hint);
            }
        });

    }

    /**
     * Shows a non-empty hint, clears the dots and the entry, slides the area back in from the
     * right edge, and unblocks input when that ends.
     */
    private void animateSlideIn(String hint) {
        if (!TextUtils.isEmpty(hint)) {
            hintText.setText(hint);
        }
        resetPoints();
        passwords.clear();
        ObjectAnimator mAnimatorX = ObjectAnimator.ofFloat(middleLayout, "translationX",
                getScreenPixels(0), 0f);
        mAnimatorX.setInterpolator(new AccelerateInterpolator(3));
        mAnimatorX.setDuration(500);
        mAnimatorX.start();

        mAnimatorX.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                isTranAction = false;

            }
        });
    }

    /**
     * Marks the entered dots as errors and shakes the keypad area 0 → -14 → 10 → -14 → 0 px in
     * four 80 ms steps (320 ms). Then it clears the entry and dots and unblocks input.
     */
    private void shakeError() {
        isTranAction = true;
        markPointsError();
        ObjectAnimator mAnimatorX00 = ObjectAnimator.ofFloat(middleLayout, "translationX", 0,
                -14);
        mAnimatorX00.setDuration(80);
        ObjectAnimator mAnimatorX0 = ObjectAnimator.ofFloat(middleLayout, "translationX",
                -14,
                10);
        mAnimatorX0.setDuration(80);
        ObjectAnimator mAnimatorX1 = ObjectAnimator.ofFloat(middleLayout, "translationX",
                10,
                -14);
        mAnimatorX1.setDuration(80);
        ObjectAnimator mAnimatorX2 = ObjectAnimator.ofFloat(middleLayout, "translationX",
                -14,
                0);
        mAnimatorX2.setDuration(80);

        AnimatorSet mAnimatorSet = new AnimatorSet();

        // Each after() call chains one step to the end of the previous one, so the four steps run
        // in sequence, not together.
        mAnimatorSet.play(mAnimatorX0).after(mAnimatorX00);
        mAnimatorSet.play(mAnimatorX1).after(mAnimatorX0);
        mAnimatorSet.play(mAnimatorX2).after(mAnimatorX1);
        mAnimatorSet.start();
        mAnimatorSet.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                passwords.clear();
                resetPoints();
                isTranAction = false;
            }
        });

    }

    /**
     * Only the first passwords.size() dots change, which is four when called after a full wrong
     * entry.
     */
    public void markPointsError() {
        for (int j = 0; j < passwords.size(); j++) {
            tempResId = R.drawable.little_circle_error;
            pointLayout.getChildAt(j).setBackgroundResource(tempResId);
        }
    }

    /**
     * Resets all four dots, then enables one dot for each entered digit, so the enabled state
     * marks how many digits are in.
     */
    private void enablePoints() {
        resetPoints();
        for (int j = 0; j < passwords.size(); j++) {
            pointLayout.getChildAt(j).setEnabled(true);
        }
    }

    /**
     * Assumes the four children that createPoints adds; the loop is fixed at four, whatever the
     * entry length.
     */
    private void resetPoints() {
        if (pointLayout == null) {
            return;
        }
        for (int i = 0; i < 4; i++) {
            View pointView = pointLayout.getChildAt(i);
            VmCapFlagBase.setBackground(pointView,
                    FlavorUtil.getDrawable(activityContext3, "little_circle_select"), "point");
            pointView.setEnabled(false);
        }
    }

    /**
     * Rebuilds the four indicator dots: the first has no margin and each later one has a 36 px
     * left margin. All start disabled.
     */
    private void createPoints() {
        if (pointLayout == null) {
            return;
        }
        pointLayout.removeAllViews();
        points = new ArrayList<ImageView>();
        for (int i = 0; i < 4; i++) {
            ImageView point = new ImageView(this);
            LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            if (i == 0) {
                ll.setMargins(0, 0, 0, 0);
            } else {
                ll.setMargins(36, 0, 0, 0);
            }
            point.setLayoutParams(ll);
            VmCapFlagBase.setBackground(point,
                    FlavorUtil.getDrawable(activityContext3, "little_circle_select"), "point");
            point.setEnabled(false);
            pointLayout.addView(point);
        }
    }

    @Override
    protected void onDestroy() {
        if (pointLayout != null) {
            pointLayout.removeAllViews();
        }
        if (passwords != null) {
            passwords.clear();
        }

        if (tempPasswords != null) {
            tempPasswords.clear();
        }
        if (appendString != null) {
            appendString.delete(0, appendString.length());
        }
        found = false;
        super.onDestroy();
    }

    /**
     * Finds the hint view before the style hook sets its text, so updateHint must run after this
     * lookup.
     */
    private void initHintText() {
        tempResId = R.id.textview_hint;
        hintText = (TextView) findViewById(tempResId);
        keypadHelper.updateHint();
    }

    /**
     * Builds a new cell view for every position without reusing convertView. The cell count comes
     * from keypadHelper, which is 12 by default.
     */
    private void setKeypadAdapter() {
        gridview.setAdapter(new BaseAdapter() {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                View view = null;
                TextView pwd = null;
                ImageView iv = null;
                view = FlavorUtil.getLayoutView(activityContext3, "pwd_item");
                tempResId = R.id.locker_pwd_number_fg;
                pwd = (TextView) view.findViewById(tempResId);
                keypadHelper.styleTextView(pwd);
                tempResId = R.id.locker_pwd_number_bg;
                iv = (ImageView) view.findViewById(tempResId);

                // Position 9 is the blank key, so it gets no key background.
                if (position != 9) {
                    VmCapFlagBase.setBackground(iv, FlavorUtil.getDrawable(activityContext3, "lock_bg_name"), "img");
                }

                if (position < 9) {
                    pwd.setText("" + (position + 1));
                }

                if (position == 9) {
                    keypadHelper.clearText(pwd);
                }

                if (position == 10) {
                    pwd.setText("0");
                }

                // Position 11 is the delete key; the style draws its icon.
                if (position == 11) {
                    keypadHelper.setDeleteIcon(pwd, iv);
                }

                return view;
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public int getCount() {
                return keypadHelper.getCount();
            }
        });
    }

    /**
     * A no-op on null or empty lists, so extra deletes do nothing.
     */
    private void removeLastDigit(List<Integer> list) {
        if (list != null && list.size() > 0) {
            list.remove(list.size() - 1);
        }
    }

    /**
     * Returns false when either side is null or empty, so an empty stored PIN never matches any
     * entry.
     */
    private boolean isEqual(String oldPwd, String newPwd) {
        if (!TextUtils.isEmpty(oldPwd) && !TextUtils.isEmpty(newPwd)) {
            return oldPwd.equals(newPwd);
        }
        return false;
    }

    /**
     * Joins the digits into a string, for example [0, 4, 0, 7] → "0407", and returns null for a
     * null or empty list.
     */
    private String typePswd(List<Integer> str) {
        appendString.delete(0, appendString.length());
        if (str != null && str.size() > 0) {
            for (Integer integer : str) {
                appendString.append(integer + "");
            }
            return appendString.toString();
        } else {
            return null;
        }

    }

    /**
     * 得到屏幕宽度或高度
     *
     * @param mode 0:宽度，1：高度
     */
    public int getScreenPixels(int mode) {
        Resources resources = getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        float xdpi = dm.density;

        int screenWidth = dm.widthPixels;
        int screenheight = dm.heightPixels;

        return (mode == 0 ? screenWidth : screenheight);
    }

    /**
     * Uses every KeypadStyle default without overrides.
     */
    public class DefaultKeypadStyle extends KeypadStyle {

    }

    /**
     * Does not call super, so back never closes the screen directly. A press within 1000 ms of the
     * previous one is ignored: presses at 5000 and 5600 ms differ by 600, so the second returns
     * early. When the PIN was already accepted, the press does nothing.
     */
    @Override
    public void onBackPressed() {
        mHits[0] = mHits[1];
        mHits[1] = System.currentTimeMillis();
        if (mHits[1] - mHits[0] < 1000) {
            return;
        }

        if (!found) {
            playUnlockAnimation();
        }
    }

    @Override
    public void onClick(View v) {
        // Only the back button carries this tag, so other views routed here are ignored.
        if ((tag + "_back").equals((String) v.getTag())) {
            finish();
        }
    }

    /**
     * Marks that a launch began, then picks the route. ralArm64 goes to the helper package. An
     * arm64 app starts from VersionManager's item path once arm64 support is ready and no
     * permission is pending, after any needed ABI update; otherwise handler message 0 retries
     * after 2500 ms. Other apps start from their own path.
     */
    private void startApp(GaltenorAppInfo galtenorAppInfo, boolean ralArm64, boolean withPlugin) {
        if (galtenorAppInfo == null) {
            return;
        }
        Log.d(tag, "startApp arm64=" + galtenorAppInfo.isArm64() + ", ralArm64=" + ralArm64);
        isIamlaunch = true;
        if (ralArm64) {
            startArm64Activity(galtenorAppInfo);
            return;
        }
        // 是64为应用
        if (galtenorAppInfo.isArm64()) {

            boolean hasShowPermission = AppUtils.isPermissionPending(galtenorAppInfo.getPath());
            if (AppUtils.isArm64Ready() && !hasShowPermission) {
                VersionManager versionManager = VersionManager.getInstance();
                boolean needUpdate = versionManager
                        .needUpdateForAbi(galtenorAppInfo.getAppPackageName(), -1, 0,
                                galtenorAppInfo.getUid(),
                                galtenorAppInfo.isArm64());
                if (needUpdate) {
                    versionManager.updateForAbi(galtenorAppInfo.getAppPackageName(),
                            galtenorAppInfo.getUid(),
                            galtenorAppInfo.isArm64());
                }
                AppItem item = versionManager
                        .getAppItem(galtenorAppInfo.getAppPackageName(), galtenorAppInfo.getUid());

                // item comes from VersionManager after the optional update, so the path used may
                // differ from galtenorAppInfo.getPath().
                PlatSdk.getInstance().startApp(activityContext3, item.path,
                        galtenorAppInfo.getAppPackageName(),
                        galtenorAppInfo.getUid(), withPlugin);
            } else {
                mHandler.removeMessages(0);
                Message msg = mHandler.obtainMessage(0);
                msg.obj = galtenorAppInfo;
                mHandler.sendMessageDelayed(msg, 2500);
            }

        } else {
            PlatSdk.getInstance().startApp(activityContext3, galtenorAppInfo.getPath(),
                    galtenorAppInfo.getAppPackageName(),
                    galtenorAppInfo.getUid(), withPlugin);
        }
    }

    /**
     * Starts PermissionRequestActivity in this app's package name with ".b64" added, as a new
     * task. type 4 is sent for a non-arm64 app after any needed version update, and type 2 for an
     * arm64 app, along with path, pkg and user.
     */
    private void startArm64Activity(GaltenorAppInfo galtenorAppInfo) {
        Log.d(tag, "startActivity64 path=" + galtenorAppInfo.getPath() +
                ", pkg=" + galtenorAppInfo.getAppPackageName() +
                ", uid=" + galtenorAppInfo.getUid());
        Intent intent = new Intent();
        ComponentName cmp = new ComponentName(activityContext3.getPackageName() + ".b64",
                "com.galtenor.kxqp.sdk.PermissionRequestActivity");
        intent.setComponent(cmp);
        intent.setPackage(activityContext3.getPackageName() + ".b64");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (!galtenorAppInfo.isArm64()) {
            VersionManager versionManager = VersionManager.getInstance();
            boolean needUpdate = versionManager
                    .needUpdate(galtenorAppInfo.getAppPackageName(), -1, 0,
                            galtenorAppInfo.getUid());
            if (needUpdate) {
                versionManager.update(galtenorAppInfo.getAppPackageName(),
                        galtenorAppInfo.getUid());
            }
            intent.putExtra("type", 4);
        } else {
            intent.putExtra("type", 2);
        }
        intent.putExtra("path", galtenorAppInfo.getPath());
        intent.putExtra("pkg", galtenorAppInfo.getAppPackageName());
        intent.putExtra("user", galtenorAppInfo.getUid());
        activityContext3.startActivity(intent);

    }

    /**
     * Decides off the main thread whether to play the launch animation: for a non-ralArm64 app
     * when the login check passes or the app is not running, and for a ralArm64 app when it is not
     * running in the helper. The animation itself runs on the main thread.
     */
    private void launchAppAnimation(final GaltenorAppInfo appInfo) {
        if (appInfo == null) {
            return;
        }
        final AnimationSetUtil animationSet = AnimationSetUtil.getInstance();
        Log.d(tag, "launchAppAnimation instance = " + animationSet);
        ThreadPoolManager.executeAsync(new Runnable() {
            @Override
            public void run() {
                if (!appInfo.isRalArm64()
                        && (StartCheckUtil.getInstance()
                        .checkLoginSdk(activityContext3, appInfo)
                        || !PlatSdk.getInstance().isAppRunning(activityContext3,
                        appInfo.getAppPackageName(), appInfo.getUid()))
                        || appInfo.isRalArm64()
                        && !Arm64Utils.isRunningInHelper(versionService, appInfo.getAppPackageName(),
                        appInfo.getUid())) {
                    ThreadPoolManager.runOnMain(new Runnable() {

                        @Override
                        public void run() {
                            animationSet.bindView(activityContext3, lockRootLayout,
                                    appInfo.getAppName());
                            animationSet.setAppInfo(appInfo);
                            // The icon comes from the appInfo field, not the parameter; both are
                            // the same object when called from playUnlockAnimation.
                            animationSet.startAnimation(activityContext3,
                                    new BitmapDrawable(StoreUtil.getAppIcon(LockAppActivity.this.appInfo, activityContext3)));
                            //安全解锁界面的动画结束超时问题
                            mHandler.removeMessages(1);
                            // Queues message 1 to end the animation after 60000 ms if nothing ends
                            // it earlier.
                            mHandler.sendEmptyMessageDelayed(1, 60000);
                        }
                    });
                }
            }
        });
    }

    /**
     * After a launch, or when opened from a shortcut, leaving the screen ends any running launch
     * animation at once (when animations are enabled) and finishes.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (isIamlaunch || getIntent().getBooleanExtra("fromShortCut", false)) {
            if (AppConfig.animationEnabled) {
                mHandler.removeMessages(1);
                mHandler.sendEmptyMessage(1);
            }
            finish();
        }
    }

    /**
     * Returning to this screen after a launch finishes it, so the lock is not shown again over the
     * launcher.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (isIamlaunch) {
            finish();
        }
    }

    /**
     * Inner, non-static class, so its hooks read and change the activity's fields directly.
     * Subclasses override these to restyle the keypad; getCount sets how many grid cells the
     * adapter makes.
     */
    public abstract class KeypadStyle {

        /**
         * In check mode the hint is blanked and hidden when the screen height is at least 360 dp
         * in pixels. In set mode it is shown with the set-PIN prompt; animateSlideIn changes it
         * later.
         */
        public void updateHint() {
            if (mStatus == STATUS_LOCK) {
                hintText.setText("");
                if (DefaultUtils.dip2px(activityContext3, 360f) <= DefaultUtils
                        .getScreenHeight(activityContext3)) {
                    hintText.setVisibility(View.GONE);
                }
            } else {
                hintText.setVisibility(View.VISIBLE);
                tempResId = R.string.setting_pwd;
                hintText.setText(tempResId);
            }
        }

        public void showForgetButton() {
            forgetText.setVisibility(View.VISIBLE);
        }

        /**
         * setFlags replaces every paint flag with underline alone; initViews re-enables
         * anti-aliasing right after this call.
         */
        public void underlineResetButton() {
            resetPwdText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        }

        public void styleTextView(TextView numView) {
            numView.setTextSize(28f);
            VmCapFlagBase.setTextColor(numView,
                    FlavorUtil.getColor(activityContext3, "app_title_white"), "tv");
        }

        public void onRootViewCreated(View rootView) {
        }

        public void onEmptyKeyPressed() {
        }

        public void clearText(TextView numView) {
            numView.setText("");
        }

        /**
         * Bounds must be set by hand because setCompoundDrawables does not measure the drawable;
         * the icon is placed left of the empty text.
         */
        public void setDeleteIcon(TextView numView, ImageView bkgView) {
            numView.setText("");
            Drawable d = FlavorUtil.getDrawable(activityContext3,
                    "lock_back");
            d.setBounds(0, 0, d.getMinimumWidth(), d.getMinimumHeight());
            numView.setCompoundDrawables(d, null, null, null);
        }

        public int getCount() {
            return 12;
        }
    }
}
