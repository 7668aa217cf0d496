/*
 * Displays a single message with an optional title, body and tail taken from intent extras, and
 * offers back and feedback actions. onCreate inflates the layout by name, finds the views, binds
 * the three extras, and, when the intent also names a push notification type with a positive
 * index, reports that click through AppUtils. The back button and the system back key share
 * closePage, which finishes with a slide-out animation, while the feedback button launches the
 * feedback screen by an implicit action limited to this package.
 */
package com.galtenor.kxqp.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.spush.PushItem;
import com.galtenor.kxqp.res.R;
import com.galtenor.app.AppUtils;
import com.galtenor.kxqp.swipe.util.DeviceViewHelper;
import com.galtenor.kxqp.util.FindViewUtil;

public class InfoDetailActivity extends BaseActivity implements View.OnClickListener {
    private Context context;
    private View rootView;

    private ImageView backButton;
    private View feedButton;

    private TextView messageTitleView;
    private TextView messageContentView;
    private TextView messageTailView;

    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        context = this;
        rootView = DeviceViewHelper.inflateLayout(context, "activity_info_detail");
        // When the layout cannot be inflated, no content view is set and views are neither found
        // nor bound, but the notification check below still runs.
        if (rootView != null) {
            setContentView(rootView);
            initViews();
            // 绑定消息
            bindMessage();
        }
        // The notification extra and index identify the push that opened this page; callers that
        // omit them, such as the list screen's detail opener, skip the click report because the
        // index defaults to 0.
        String notification = getIntent().getStringExtra("notification");
        int index = getIntent().getIntExtra("index", 0);
        Log.d("InfoDetailActivity", "notification = " + notification + ", index = " + index);
        // Only the target and batch push types with an index above 0 are reported; any other
        // value, or index 0, does nothing.
        if (TextUtils.equals(notification, PushItem.TARGET_TYPE) && index > 0) {
            AppUtils.handleNotificationClick(context, PushItem.TARGET_TYPE, index);
        } else if (TextUtils.equals(notification, PushItem.BATCH_TYPE) && index > 0) {
            AppUtils.handleNotificationClick(context, PushItem.BATCH_TYPE, index);
        }
    }

    /**
     * 绑定消息
     */
    private void bindMessage() {
        Intent intent = getIntent();
        String title = intent.getStringExtra("message_title");
        String content = intent.getStringExtra("message_content");
        String tail = intent.getStringExtra("message_tail");
        // Each of the three views is shown with its text when the extra is non-empty and hidden
        // with GONE otherwise, so an absent or empty extra leaves no blank gap.
        if (messageTitleView != null) {
            if (!TextUtils.isEmpty(title)) {
                messageTitleView.setText(title);
                messageTitleView.setVisibility(View.VISIBLE);
            } else {
                messageTitleView.setVisibility(View.GONE);
            }
        }
        if (messageContentView != null) {
            if (!TextUtils.isEmpty(content)) {
                messageContentView.setText(content);
                messageContentView.setVisibility(View.VISIBLE);
            } else {
                messageContentView.setVisibility(View.GONE);
            }
        }
        if (messageTailView != null) {
            if (!TextUtils.isEmpty(tail)) {
                messageTailView.setVisibility(View.VISIBLE);
                messageTailView.setText(tail);
            } else {
                messageTailView.setVisibility(View.GONE);
            }
        }
    }

    private void initViews() {
        FindViewUtil finder = FindViewUtil.getInstance(context);
        // Tags 1 and 2 given here are the values onClick switches on: 1 for back, 2 for feedback.
        backButton = (ImageView) finder.findViewByIdWithTag(rootView, R.id.iv_back, 1);
        backButton.setOnClickListener(this);

        TextView title = (TextView) findViewById(R.id.title);

        feedButton = finder.findViewByIdWithTag(rootView, R.id.iv_go_feed, 2);
        feedButton.setOnClickListener(this);

        messageTitleView = (TextView) findViewById(R.id.tv_message_title);
        messageContentView = (TextView) findViewById(R.id.tv_message_content);
        messageTailView = (TextView) findViewById(R.id.tv_message_tail);
    }

    @Override
    public void onClick(View v) {
        switch (Integer.parseInt(v.getTag().toString())) {
            case 1: // 返回
                closePage();
                break;
            case 2: // 意见反馈
                // An implicit intent by action name, pinned to this package on API levels where
                // setPackage exists, so only a component of this app resolves it.
                Intent intent = new Intent("show_feedback");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.DONUT) {
                    intent.setPackage(getPackageName());
                }
                // NEW_TASK is set on the feedback intent before it is launched.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                // Animations are resolved by name at run time; getIdentifier returns 0 for a
                // missing name, and overridePendingTransition treats 0 as no animation.
                int idEnterAnim = getResources().getIdentifier("slide_left_in", "anim",
                        getPackageName());
                int idExitAnim = getResources().getIdentifier("slide_left_out", "anim",
                        getPackageName());
                overridePendingTransition(idEnterAnim, idExitAnim);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        closePage();
    }

    private void closePage() {
        // Finishing first and then overriding the transition gives no enter animation (0) and the
        // slide-right-out exit for this page.
        finish();
        int idExitAnim = getResources().getIdentifier("slide_right_out", "anim", getPackageName());
        overridePendingTransition(0, idExitAnim);
    }

}
