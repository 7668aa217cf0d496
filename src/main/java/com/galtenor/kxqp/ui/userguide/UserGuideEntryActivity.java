/*
 * Shows the guide entry screen with four image-backed tiles and a back button, and reports a
 * statistics event when it is created and on each tile click. Three tiles open
 * UserGuideContentActivity with guide type 1, 2 or 3 in the "user_guide_type" extra, and the
 * fourth opens ShareForPay; each of them uses the same slide-left transition. Glide fetches the
 * tile backgrounds as bitmaps, and each one is applied when it arrives.
 */
package com.galtenor.kxqp.ui.userguide;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.galtenor.kxqp.res.R;
import com.galtenor.kxqp.pay.share.ShareForPay;
import com.galtenor.kxqp.sdk.StatisticsManager2;
import com.galtenor.kxqp.ui.BaseFragmentActivity;

public class UserGuideEntryActivity extends BaseFragmentActivity implements View.OnClickListener {
    LinearLayout quickStartContainer;
    LinearLayout vipRightsContainer;
    LinearLayout userTipsContainer;
    LinearLayout shareForCouponContainer;
    ImageView backButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_guide_entry);
        initViews();
        //打点
        StatisticsManager2.getInstance().builder().setDescription("Banner位新手攻略页面展示")
                .setCategory(113000).setAction(2).build().report(this);
    }

    /**
     * 初始化视图
     */
    private void initViews() {
        // Every view must be found before listeners and backgrounds are set, because both steps
        // dereference them.
        quickStartContainer = findViewById(R.id.quickly_start_container);
        vipRightsContainer = findViewById(R.id.vip_rights_container);
        userTipsContainer = findViewById(R.id.user_tips_container);
        shareForCouponContainer = findViewById(R.id.share_for_coupon_container);
        backButton = findViewById(R.id.user_guide_back);
        quickStartContainer.setOnClickListener(this);
        vipRightsContainer.setOnClickListener(this);
        userTipsContainer.setOnClickListener(this);
        shareForCouponContainer.setOnClickListener(this);
        backButton.setOnClickListener(this);
        // Backgrounds load asynchronously, so each tile keeps whatever background it already had
        // until its bitmap arrives.
        loadBackground("https://img.example/app_img/41/1601364150411706.png", quickStartContainer);
        loadBackground("https://img.example/app_img/44/1601364607951496.png", vipRightsContainer);
        loadBackground("https://img.example/app_img/43/1601364210291257.png", userTipsContainer);
        loadBackground("https://img.example/app_img/42/1601364177354651.png", shareForCouponContainer);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        // Each tile branch reports an event in category 113000 with its own action number before
        // it navigates; the back button only finishes, with no report.
        int id = v.getId();
        if (id == R.id.quickly_start_container) { // 快速启动
            //打点
            StatisticsManager2.getInstance().builder().setDescription("新手攻略-快速上手点击")
                    .setCategory(113000).setAction(6).build().report(this);
            startActivity(1);
        } else if (id == R.id.vip_rights_container) { // 会员权益
            //打点
            StatisticsManager2.getInstance().builder().setDescription("新手攻略-会员权益点击")
                    .setCategory(113000).setAction(7).build().report(this);
            startActivity(2);
        } else if (id == R.id.user_tips_container) { // 使用贴士
            //打点
            StatisticsManager2.getInstance().builder().setDescription("新手攻略-使用贴士点击")
                    .setCategory(113000).setAction(10).build().report(this);
            startActivity(3);
        } else if (id == R.id.share_for_coupon_container) { // 邀请与兑奖
            //打点
            StatisticsManager2.getInstance().builder().setDescription("双开秘籍-邀请与兑奖点击")
                    .setCategory(113000).setAction(3).build().report(this);
            Intent intent = new Intent(this, ShareForPay.class);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
        } else if (id == R.id.user_guide_back) { // 返回按钮
            finish();
        }
    }

    /**
     * Overload taking a guide type: the type goes into the "user_guide_type" extra, which
     * UserGuideContentActivity reads with a default of 1.
     */
    private void startActivity(int type) {
        Intent intent = new Intent(this, UserGuideContentActivity.class);
        intent.putExtra("user_guide_type", type);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
    }

    /**
     * 加载背景图
     *
     * @param url  背景图链接
     * @param view 背景图显示的位置
     */
    private void loadBackground(String url, View view) {
        // Once the bitmap is loaded, the target wraps it in a drawable and sets it as the given
        // view's background.
        CustomTarget<Bitmap> poolTarget = new CustomTarget<Bitmap>() {
            @Override
            public void onResourceReady(@NonNull Bitmap bitmap,
                          @Nullable com.bumptech.glide.request.transition.Transition<? super Bitmap> transition) {
                // setBackground exists from API 16 (Jelly Bean); older devices use the deprecated
                // setBackgroundDrawable with the same drawable.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    view.setBackground(new BitmapDrawable(bitmap));
                } else {
                    view.setBackgroundDrawable(new BitmapDrawable(bitmap));
                }
            }

            @Override
            public void onLoadCleared(@Nullable Drawable placeholder) {

            }
        };
        // Glide.with(this) ties the request to this activity's lifecycle, so it is paused or
        // cancelled along with the activity.
        Glide.with(this).asBitmap().load(url).placeholder(R.drawable.default_icon).into(poolTarget);
    }

}
