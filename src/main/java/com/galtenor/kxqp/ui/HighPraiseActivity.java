/*
 * Shows the screen for a review-screenshot reward and drives its whole flow against the server.
 * loadHighPraiseInfo fetches the user's status into highPraiseBean and status, then sets the
 * banner, texts and two buttons for that status. The mode field picks between an intro-text view
 * (1) and a screenshot-picker view (2), and showHighPraiseContent draws whichever view is current.
 * The right button either switches from intro to picker, claims the reward, or starts the upload
 * chain queryPicUploadToken → uploadPic → uploadHighPraiseImage. Every branch that succeeds ends
 * by calling loadHighPraiseInfo again, so the UI is always rebuilt from the server's latest
 * status.
 */
package com.galtenor.kxqp.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.galtenor.app.VersionManager;
import com.galtenor.kxqp.info.PhoneInfoUser;
import com.galtenor.kxqp.model.CDNData;
import com.galtenor.kxqp.model.HighPraiseBean;
import com.galtenor.kxqp.model.ResponseData;
import com.galtenor.kxqp.model.UploadConfig;
import com.galtenor.kxqp.pay.ali.PayUtil;
import com.galtenor.kxqp.photo_selector.bitmap.CustomImageUtil;
import com.galtenor.kxqp.res.R;
import com.galtenor.kxqp.swipe.GradeDialogHelper;
import com.galtenor.kxqp.user.LoginActivity;
import com.galtenor.kxqp.util.CommonData;
import com.galtenor.kxqp.util.DisplayUtil;
import com.galtenor.kxqp.util.FeedbackNetUtil;
import com.galtenor.kxqp.util.FlavorUtil;
import com.galtenor.kxqp.util.HttpRequestHelper;
import com.galtenor.kxqp.util.DebugLog;
import com.galtenor.kxqp.util.ProgressDialogHelper;
import com.galtenor.kxqp.util.SpAesUtil;
import com.galtenor.kxqp.util.SyncInfoUtil;
import com.galtenor.kxqp.util.ThreadPoolManager;
import com.galtenor.kxqp.util.ToastUtil;
import com.galtenor.kxqp.util.VersionInfo;
import com.galtenor.kxqp.util.VmCapFlagBase;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles clicks for the back icon, the image area and both buttons. The fields status, mode,
 * highPraiseBean and picPath are shared between UI callbacks and the upload chain.
 */
public class HighPraiseActivity extends BaseFragmentActivity implements View.OnClickListener {
    private TextView titleView;
    private TextView contentView;
    private TextView ruleView;
    private RelativeLayout chooseImageLayout;
    private ImageView pictureView;
    private TextView chooseImageHint;
    private TextView leftButton;
    private TextView rightButton;
    private ImageView bannerView;
    private Context context;
    /**
     * Set only after a picked image decodes successfully; queryPicUploadToken uploads nothing
     * while it is still null.
     */
    private String picPath;
    /**
     * Changed by the right button, by onBackPressed and on every status load, which resets it to 2
     * unless the status is 5.
     */
    private int mode = 2; // 1 -> 默认文案模式, 2 -> 图片截图时选图模式
    /**
     * Shared progress dialog, dismissed by the 2000 ms timer in queryPicUploadToken and by the
     * result callbacks of the server requests.
     */
    private ProgressDialogHelper loadingDialog =  ProgressDialogHelper.getInstance();
    private HighPraiseBean highPraiseBean;
    /**
     * Bound to the main looper so the delayed dismiss runs on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private boolean isEnLocale;
    private TextView toolbarTitle;
    /**
     * Server "isGet" value from the last successful load. It stays 0 until then, so picking an
     * image is blocked and the right button's switch has no matching case.
     */
    private int status;

    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        this.context = this;
        setContentView(R.layout.activity_high_praise);
        // Compares only the language code, so any English region (for example en-GB) selects the
        // English texts and banner.
        isEnLocale = TextUtils.equals(Locale.getDefault().getLanguage(), Locale.ENGLISH.getLanguage());
        DebugLog.info("HighPraiseActivity", "onCreate: mIsEnLocale="+ isEnLocale);
        initViews();
        // Must come after initViews because the response callback writes straight into the view
        // fields.
        loadHighPraiseInfo();
    }

    private void loadHighPraiseInfo() {
        // Request type 0 queries the current state; onClick uses type 2 for claiming.
        VersionManager.getInstance().requestHighPraise(context, 0, new HttpRequestHelper.ResultCallback() {
            @Override
            public void onSuccess(String response) {
                DebugLog.info("HighPraiseActivity", "onSuccess: response=" + response);
                try {
                    // The TypeToken keeps the generic HighPraiseBean type, which a plain class
                    // literal would erase.
                    ResponseData<HighPraiseBean> responseData = new Gson().fromJson(response,
                            new TypeToken<ResponseData<HighPraiseBean>>() {
                            }.getType());
                    // Any other code, or a null bean, leaves the screen as the layout defines it.
                    if (responseData.code == 1) {
                        highPraiseBean = responseData.data;
                        if (highPraiseBean == null) {
                            return;
                        }
                        DebugLog.info("HighPraiseActivity", "onSuccess: highPraiseBean=" + highPraiseBean);

                        Glide.with(context)
                                .asBitmap()
                                .load(isEnLocale ? highPraiseBean.getBannerEn() : highPraiseBean.getBanner())
                                .placeholder(R.drawable.default_icon)
                                .into(bannerView);

                        toolbarTitle.setText(isEnLocale ? highPraiseBean.getTitleEn() : highPraiseBean.getTitle());

                        String ruleMsg;
                        // Stored before the branches because showHighPraiseContent reads status to
                        // choose the smiling or crying icon.
                        status = highPraiseBean.getIsGet();
                        if (isEnLocale) {
                            ruleMsg = highPraiseBean.getRuleEn();
                        } else {
                            ruleMsg = highPraiseBean.getRuleCn();
                        }

                        // Re-enabled on every load because earlier states (picker waiting for an
                        // image, under review) may have disabled it.
                        rightButton.setEnabled(true);
                        // Every status except 5 shows the picker view; only status 5 starts in the
                        // intro-text view.
                        mode = 2;
                        if (status == 5) { //未提交截图
                            mode = 1;
                            // Only the intro text is switched here; the buttons keep their current
                            // text and visibility.
                            showHighPraiseContent(ruleMsg);
                        } else if (status == 1) { //审核中
                            showHighPraiseContent(ruleMsg);
                            chooseImageLayout.setClickable(false);
                            leftButton.setVisibility(View.GONE);
                            rightButton.setText(R.string.under_review);
                            rightButton.setEnabled(false);
                        } else if (status ==3) {  //审核不通过
                            // Clearing the URL stops showHighPraiseContent from loading the
                            // rejected screenshot into the picker.
                            highPraiseBean.setImgUrl(null);
                            showHighPraiseContent(isEnLocale ? highPraiseBean.getNoMsgEn() : highPraiseBean.getNoMsgCn());
                            pictureView.setImageResource(R.drawable.icon_add_picture);
                            // Restores the small 40dp add-picture icon 60dp below the top,
                            // replacing the 133x193dp preview layout a past upload may have set.
                            int pixel = DisplayUtil.dip2px(context, 40.0F);
                            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(pixel, pixel);
                            layoutParams.topMargin = DisplayUtil.dip2px(context, 60.0F);
                            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                            pictureView.setLayoutParams(layoutParams);
                            chooseImageHint.setVisibility(View.VISIBLE);
                            chooseImageLayout.setClickable(true);
                            // Stays disabled until a new picture decodes in handleImagePath.
                            rightButton.setEnabled(false);
                            rightButton.setText(R.string.upload_screenshot_again);
                            leftButton.setVisibility(View.VISIBLE);
                        } else if (status == 2) { // 审核通过
                            // Approved: the right button, already enabled above, now claims the
                            // reward through case 2 in onClick.
                            showHighPraiseContent(isEnLocale ? highPraiseBean.getPassMsgEn() : highPraiseBean.getPassMsgCn());
                            leftButton.setVisibility(View.GONE);
                            rightButton.setText(R.string.get_vip_member);
                        } else if (status == 4) { //已领取
                            leftButton.setVisibility(View.GONE);
                            chooseImageLayout.setClickable(false);
                            showHighPraiseContent(isEnLocale ? highPraiseBean.getPassMsgEn() : highPraiseBean.getPassMsgCn());
                            rightButton.setText(R.string.high_praise_vip_has_get);
                            rightButton.setEnabled(false);
                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(String info) {
                Log.d("HighPraiseActivity", "onFailed: info=" + info);
            }
        });
    }

    /**
     * Texts use '#' as a separator: everything before the first '#' is the title, and each later
     * '#' becomes a line break. For example "Great!#Step one#Step two" gives title "Great!" and
     * body "Step one\nStep two".
     */
    private void showHighPraiseContent(String ruleMsg) {
        // Mode 1 splits the bean's message for title and content, and shows the whole rule text
        // with '#' turned into line breaks.
        if (mode == 1) {
            if (highPraiseBean == null) {
                return;
            }
            String msg;
            if (isEnLocale) {
                msg = highPraiseBean.getMsgEn();
            } else {
                msg =  highPraiseBean.getMsgCn();
            }
            // With no '#' at all, the title, content and rule views keep their previous text, but
            // the visibility changes below still run.
            int index = msg.indexOf("#");
            if (index != -1) {
                String msgTitle = msg.substring(0, index);
                titleView.setText(msgTitle);
                String msgCn = msg.substring(index + 1);
                DebugLog.info("HighPraiseActivity", "onSuccess: msgTitle="+ msgTitle +", msgCn=" + msgCn);
                msgCn = msgCn.replaceAll("#", "\n");
                contentView.setText(msgCn);
                String ruleMsgCn = ruleMsg.replaceAll("#", "\n");
                ruleView.setText(ruleMsgCn);
            }
            chooseImageLayout.setVisibility(View.GONE);
            contentView.setVisibility(View.VISIBLE);
        } else if (mode == 2) {
            // A null text returns before the view switch and the icon update.
            if (ruleMsg == null) {
               return;
            }
            int index = ruleMsg.indexOf("#");
            if (index != -1) {
                String msgTitle = ruleMsg.substring(0, index);
                titleView.setText(msgTitle);
                String content = ruleMsg.substring(index + 1);
                content = content.replaceAll("#", "\n");
                ruleView.setText(content);
            }
            contentView.setVisibility(View.GONE);
            chooseImageLayout.setVisibility(View.VISIBLE);
            // A screenshot URL from the server is shown as the same 133x193dp centered preview
            // that a locally picked image uses, with the hint hidden.
            if (!TextUtils.isEmpty(highPraiseBean.getImgUrl())) {
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(DisplayUtil.dip2px(context, 133.0F),
                        DisplayUtil.dip2px(context, 193.0F));
                params.addRule(RelativeLayout.CENTER_IN_PARENT);
                pictureView.setLayoutParams(params);
                chooseImageHint.setVisibility(View.GONE);
                Glide.with(context).asBitmap().load(highPraiseBean.getImgUrl())
                        .placeholder(R.drawable.default_icon).into(pictureView);
            }
        }
        // Runs for both modes; the crying face appears only for status 3 (rejected).
        Drawable icon = getResources().getDrawable(R.drawable.face_smile);
        if (status == 3) {
            icon = getResources().getDrawable(R.drawable.face_cry);
        }
        // setCompoundDrawables draws the bounds as given, so without these 60x60 pixel bounds the
        // icon would not appear.
        icon.setBounds(0, 0, 60, 60);
        titleView.setCompoundDrawables(icon, null, null, null);
    }

    /**
     * Looks up every view and attaches this activity as click listener for the back icon, image
     * area and both buttons.
     */
    private void initViews() {
        findViewById(R.id.iv_back).setOnClickListener(this);
        toolbarTitle = findViewById(R.id.title);
        bannerView = findViewById(R.id.high_praise_banner);
        titleView = findViewById(R.id.high_praise_title);
        contentView = findViewById(R.id.high_praise_content);
        ruleView = findViewById(R.id.high_praise_rule);
        chooseImageLayout = findViewById(R.id.choose_image_layout);
        pictureView = findViewById(R.id.icon_choose_image);
        chooseImageHint = findViewById(R.id.tv_choose_image);
        chooseImageLayout.setOnClickListener(this);
        leftButton = findViewById(R.id.left_btn);
        rightButton = findViewById(R.id.right_btn);
        leftButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);
        // Both buttons get the drawable named "user_button_bg_selector"; only the last argument
        // differs.
        VmCapFlagBase.setButtonBackground(leftButton, FlavorUtil.getDrawableByName(context, "user_button_bg_selector"), "left_btn");
        VmCapFlagBase.setButtonBackground(rightButton, FlavorUtil.getDrawableByName(context, "user_button_bg_selector"), "right_btn");
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.choose_image_layout) {
            // Picking is allowed only while nothing is submitted (5) or after a rejection (3).
            if (status != 5 && status != 3) {
                return;
            }
            CustomImageUtil.getInstance().openImageShow(this, new CustomImageUtil.SimpleCallback() {
                @Override
                public void handleImagePath(String path) {
                    // The preview is resized to 133x193dp and the hint hidden before decoding,
                    // whether or not the decode succeeds.
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(DisplayUtil.dip2px(context, 133.0F),
                            DisplayUtil.dip2px(context, 193.0F));
                    params.addRule(RelativeLayout.CENTER_IN_PARENT);
                    pictureView.setLayoutParams(params);
                    chooseImageHint.setVisibility(View.GONE);
                    // Decodes a scaled-down bitmap using pictureView's current width and height as
                    // the target size.
                    Bitmap bitmap = CustomImageUtil.decodeSampledBitmap(path, pictureView.getWidth(), pictureView.getHeight());
                    Log.d("HighPraiseActivity", "imageLoadComplete: path = " + path + ",bitmap=" + bitmap);
                    if (bitmap != null) {
                        // Applies the image's EXIF rotation so the preview matches the photo's
                        // orientation.
                        int rotateState = CustomImageUtil.readExifRotation(path);
                        Bitmap rotateBitmap = CustomImageUtil.rotateBitmap(rotateState, bitmap);
                        pictureView.setImageBitmap(rotateBitmap);
                        // Only a path that decoded is kept for upload, and only then is the upload
                        // button enabled.
                        picPath = path;
                        rightButton.setEnabled(true);
                    } else {
                        rightButton.setEnabled(false);
                        ToastUtil.showToast(context, context.getResources().getString(R.string.custom_more_error));
                    }
                }

                @Override
                public void onFailed(String message) {
                    rightButton.setEnabled(false);
                    Log.d("HighPraiseActivity", "imageLoadFailed: ");
                    ToastUtil.showToast(context, getResources().getString(R.string.custom_more_error));
                }
            }, false,true);
        } else if (id == R.id.left_btn) {
            // The left button opens the app-rating flow so the user can write the review first.
            GradeDialogHelper.rateCurrentApp(context);
        } else if (id == R.id.right_btn) {
            // Intro view to picker view: the rule text is shown and the button waits for a picked
            // image.
            if (mode == 1) { //如果是UI1，切换到UI2
                mode = 2;
                if (highPraiseBean != null) {
                    showHighPraiseContent(isEnLocale ? highPraiseBean.getRuleEn() : highPraiseBean.getRuleCn());
                }
                leftButton.setVisibility(View.GONE);
                rightButton.setText(R.string.upload_high_praise_screenshot);
                rightButton.setEnabled(false);
            } else if (mode == 2) {
                // Every server action from the picker view needs a logged-in user; otherwise the
                // login screen opens and nothing else runs.
                if (!SpAesUtil.getInstance().isUserStatus(context)) {
                    ToastUtil.showToastRes(context, R.string.login_for_high_praise, false);
                    startActivity(new Intent(context, LoginActivity.class));
                    return;
                }
                switch (status) {
                    case 2: //审核通过
                        // Type 2 claims the reward; on success the status reloads (normally to
                        // "claimed") and the user info is synced.
                        VersionManager.getInstance().requestHighPraise(context, 2, new HttpRequestHelper.ResultCallback() {
                            @Override
                            public void onSuccess(String response) {
                                loadingDialog.dismissProgressDialog();
                                DebugLog.info("HighPraiseActivity", "right_btn onSuccess: response=" + response);
                                loadHighPraiseInfo();
                                SyncInfoUtil.syncUserInfo(context);
                            }

                            @Override
                            public void onFailure(String info) {
                                loadingDialog.dismissProgressDialog();
                                Log.d("HighPraiseActivity", "right_btn onFailed: info=" + info);
                            }
                        });
                        break;
                    case 3: //审核不通过
                    case 5: //未提交截图
                        // Both "not submitted" and "rejected" start the upload chain, which needs
                        // picPath to be set.
                        queryPicUploadToken(context);
                        break;
                    case 1: //审核中
                    case 4: //已领取
                    default:
                        break;
                }
            }
        } else if (id == R.id.iv_back) {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // In the picker view with status 5, back returns to the intro view instead of closing;
        // every other case closes the screen.
        if (status == 5 && mode == 2) {
            mode = 1;
            leftButton.setVisibility(View.VISIBLE);
            rightButton.setText(R.string.upload_screenshot);
            rightButton.setEnabled(true);
            if (highPraiseBean != null) {
                showHighPraiseContent(isEnLocale ? highPraiseBean.getRuleEn() : highPraiseBean.getRuleCn());
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * 方法介绍: 获取图片上传的url信息
     */
    public void queryPicUploadToken(final Context context) {
        // Asks the server for upload settings (token, target, path prefix, domain, size) and then
        // hands picPath to uploadPic. The request body is a JSON of device and version fields
        // encoded with PayUtil.xorEncode.
        loadingDialog.setContext(context);
        loadingDialog.showProgressDialog("loading");
        // Dismisses the dialog 2000 ms after it appears, even if the requests below are still
        // running.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadingDialog.dismissProgressDialog();
            }
        }, 2000);
        Log.d("HighPraiseActivity", "queryPicUploadToken: ");
        String aid = PhoneInfoUser.getAndroidId(context);
        String pkgName = context.getPackageName();
        String model = PhoneInfoUser.getModel();
        String screen = PhoneInfoUser.getScreenInfo(context);
        int vc = VersionInfo.ChannelInfo.getApkVersion(context);
        int compVersion = VersionInfo.ChannelInfo.getCompVersion(context);
        int mainVersion = VersionInfo.ChannelInfo.getMainVersion(context);
        int otaVersion = VersionInfo.ChannelInfo.getOTAVersion(context);
        int apkMainCh = VersionInfo.ChannelInfo.getApkMainCh(context);
        int apkSubCh = VersionInfo.ChannelInfo.getApkSubCh(context);
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            jsonObject.put("aid", aid);
            jsonObject.put("pkgName", pkgName);
            jsonObject.put("model", model);
            jsonObject.put("screen", screen);
            jsonObject.put("vc", vc);
            jsonObject.put("compVer", compVersion);
            jsonObject.put("mainVer", mainVersion);
            jsonObject.put("otaVer", otaVersion);
            jsonObject.put("chid", apkMainCh);
            jsonObject.put("subchid", apkSubCh);
            String rid = SpAesUtil.getInstance().getUserId(context);
            // The user id is sent only when one is stored.
            if (!TextUtils.isEmpty(rid)) {
                jsonObject.put("rid", rid);
            }
            // bucketKey is always 1 in this request.
            jsonObject.put("bucketKey", 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        DebugLog.info("HighPraiseActivity", "queryPicUploadToken: jsonObject=" + jsonObject.toString());
        // The reply is turned back into JSON with xorDecode using the same CommonData key and
        // UTF-8.
        String aes256 = PayUtil.xorEncode(jsonObject.toString(), CommonData.AESKey);
        HttpRequestHelper.getInstance().fetchWithParams(CommonData.GET_IMAGE_UPLOAD_INFO_URL, aes256, new HttpRequestHelper.ResultCallback() {
            @Override
            public void onSuccess(String data) {
                String decryptResult = PayUtil.xorDecode(data, CommonData.AESKey, "utf-8");
                try {
                    ResponseData<UploadConfig> responseData = new Gson().fromJson(decryptResult,
                            new TypeToken<ResponseData<UploadConfig>>() {
                            }.getType());
                    DebugLog.info("HighPraiseActivity", "queryPicUploadToken: responseData = " + responseData + ", mPicPath="+ picPath);
                    // Without code 1 or a chosen picture the chain stops here, and the dialog
                    // closes through the timer.
                    if (responseData != null && responseData.code == 1) {
                        if (picPath != null) {
                            uploadPic(context, responseData.data, picPath);
                        }
                    }
                } catch (Exception e) {
                    Log.e("HighPraiseActivity", "queryPicUploadToken onSuccess Exception ", e);
                }

            }

            @Override
            public void onFailure(String info) {
                loadingDialog.dismissProgressDialog();
                Log.d("HighPraiseActivity", "queryPicUploadToken onFailed: " + info);
            }
        });
    }

    /**
     * 方法介绍: 上传图片
     */
    public void uploadPic(final Context context, final UploadConfig uploadConfig, final String pathImage) {
        // Compression and the multipart post are blocking, so they run on a pool thread instead of
        // the UI thread.
        ThreadPoolManager.executeInBackground(new Runnable() {
            @Override
            public void run() {
                Log.d("HighPraiseActivity", "uploadPic: imagePath = " + pathImage);
                Map<String, String> sParams = new HashMap<>();
                sParams.put("token", uploadConfig.token);
                String aid = PhoneInfoUser.getAndroidId(context);

                Map<String, File> fileParams = new HashMap<>();
                // The object key is the server's path prefix plus "<androidId>_<millis>.jpg"; for
                // example prefix "hp/", id "a1" and 123 ms give "hp/a1_123.jpg".
                String fileName = aid + "_" + System.currentTimeMillis() + ".jpg";
                String key = uploadConfig.path + fileName;
                sParams.put("key", key);
                // Compresses the image using the server-given size. A null result ends the upload
                // silently.
                File imageFile = CustomImageUtil.compressImage(context, pathImage, uploadConfig.size);
                if (imageFile == null) {
                    return;
                }
                // The multipart part is keyed by the compressed file's own name.
                fileParams.put(imageFile.getName(), imageFile);
                String data = FeedbackNetUtil.postMultipart(uploadConfig.upload, sParams, fileParams);
                // Any non-null parsed reply counts as a stored file; its public URL is built as
                // domain plus key instead of being read from the reply.
                CDNData cdnData = new Gson().fromJson(data, CDNData.class);
                DebugLog.info("HighPraiseActivity", "uploadPic: cdnData = " + cdnData);
                if (cdnData != null) {
                    String filePath = uploadConfig.domain + key;
                    Log.d("HighPraiseActivity", "run: fileName=" + filePath);
                    // Reports type 1 for a first submission and type 3 when resubmitting after a
                    // rejection, based on status at this moment.
                    int type = 1; // 1=已提交截图审核中, 3=未通过
                    if (status == 3) {
                        type = 3;
                    }
                    // Sends the screenshot URL to the server to record the submission.
                    VersionManager.getInstance().uploadHighPraiseImage(HighPraiseActivity.this.context, type, filePath, new HttpRequestHelper.ResultCallback() {
                        @Override
                        public void onSuccess(String response) {
                            loadingDialog.dismissProgressDialog();
                            DebugLog.info("HighPraiseActivity", "uploadPic onSuccess: response=" + response);
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                int code = jsonObject.optInt("code");
                                int msg = jsonObject.optInt("msg");
                                // Code 1 reloads the status, which moves the screen to its new
                                // state, such as "under review".
                                if (code == 1) {
                                    loadHighPraiseInfo();
                                } else {
                                    // Any other code shows a toast using the reply's integer "msg"
                                    // value as a string resource id.
                                    ToastUtil.showToastRes(HighPraiseActivity.this.context, msg, false);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(String info) {
                            loadingDialog.dismissProgressDialog();
                            Log.d("HighPraiseActivity", "uploadPic onFailed: info=" + info);
                        }
                    });
                }
            }
        });

    }
}
