/*
 * Shows a help page whose text lists device models after a full-width colon and turns each listed
 * model into a tappable link. On creation the activity inflates its layout by name, finds the
 * finish button and the content TextView, and rebuilds the content text as a spannable: the
 * full-width parenthesised note is styled smaller and in another colour, and each model gets a
 * ClickableSpan. Tapping a model maps its display name to a lowercase model identifier and asks
 * GuidelinePresenter to show the launch guideline for it. The selectedModel field is shared by
 * every span and decides which link is drawn in the selected colour.
 */
package com.galtenor.kxqp.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.galtenor.kxqp.background.GuidelinePresenter;
import com.galtenor.kxqp.guideline.model.ModelUtils;
import com.galtenor.kxqp.swipe.util.DeviceViewHelper;
import com.galtenor.kxqp.util.DensityUtil;
import com.galtenor.kxqp.util.FlavorUtil;
import com.galtenor.kxqp.util.VmCapFlagBase;

/**
 * 处理机型显示页面
 */
public class HowHandleActivity extends BaseFragmentActivity implements View.OnClickListener {
    private Context context;
    /**
     * Display name of the model whose guideline was last shown; every ClickableSpan compares its
     * own model with this at draw time, and an empty string means nothing is selected.
     */
    private String selectedModel;

    private TextView finishButton;
    private TextView contentText;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        context = this;
        Intent intent = getIntent();
        if (intent != null) {
            // The extra defaults to true when the intent does not carry it, so the inherited
            // enabled flag is only cleared when a caller explicitly passes false.
            boolean needFinishAnim = intent.getBooleanExtra("needFinishAnim", true);
            this.enabled = needFinishAnim;
        }
        // The layout is looked up by resource name rather than a compiled id, so views in it are
        // also resolved by name in initViews.
        setContentView(DeviceViewHelper.inflateLayout(context, "activity_how_handle"));
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The finish button's background drawable is applied again on every resume, not only once
        // at creation.
        VmCapFlagBase.setViewBackground(finishButton, FlavorUtil.getDrawable(context, "dialog_bt_right_selector"), "tv_finish");
    }

    private void initViews() {
        int resourceId = DeviceViewHelper.getViewId(context, "tv_finish");
        // A non-positive id means the name did not resolve, in which case the view is left null
        // and no listener is attached.
        if (resourceId > 0) {
            finishButton = ((TextView) findViewById(resourceId));
            finishButton.setOnClickListener(this);
            // The tag is what onClick switches on; tag 1 closes the page.
            finishButton.setTag(1);
        }

        resourceId = DeviceViewHelper.getViewId(context, "tv_how_handle_02");
        if (resourceId > 0) {
            contentText = ((TextView) findViewById(resourceId));
            // The text already set in the layout is the source for the spans, so the model list
            // and punctuation come from the layout resource itself.
            showContent(contentText.getText().toString());
        }

    }

    private void showContent(final String content) {
        // LinkMovementMethod is what delivers taps to the ClickableSpans; without it the links
        // draw but never fire.
        contentText.setMovementMethod(LinkMovementMethod.getInstance());
        contentText.setText(buildHighlightedText(content), TextView.BufferType.SPANNABLE);
    }

    private SpannableStringBuilder buildHighlightedText(String text) {
        SpannableStringBuilder spannable = new SpannableStringBuilder(text);
        // The span runs from the full-width opening parenthesis through the closing one, the +1
        // making the closing character part of the range.
        spannable.setSpan(new ForegroundColorSpan(Color.parseColor("#666666")),
                text.indexOf("（"), text.indexOf("）") + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new AbsoluteSizeSpan(DensityUtil.dip2px(context, 12f)),
                text.indexOf("（"), text.indexOf("）") + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Takes everything after the full-width colon except the final character; for "...：A、B、C。"
        // this gives "A、B、C", which the split below turns into three models.
        String contentTmp = text.substring(text.indexOf("：") + 1, text.length() - 1);
        Log.d("HowHandleActivity", "contentTmp = " + contentTmp);
        String[] members = contentTmp.split("、");
        if (members.length > 0) {
            for (int i = 0; i < members.length; i++) {
                final String model = members[i];
                // Position of the model's first occurrence anywhere in the full text, used as the
                // start of its clickable range.
                int start = text.indexOf(model);
                Log.d("HowHandleActivity", "model = " + model + ", start = " + start);
                ClickableSpan clickableSpan = new ClickableSpan() {
                    @Override
                    public void onClick(View view) {
                        // Clearing the selection and rebuilding the text first means any earlier
                        // highlight is gone before this model is tried.
                        selectedModel = "";
                        showContent(text);
                        String currentModel = ModelUtils.getCurrentModel(context);
                        String mdLower = "";
                        // Maps each known display name to the lowercase identifier
                        // GuidelinePresenter expects; a name not listed here passes an empty
                        // string.
                        if (model.equalsIgnoreCase("OPPO R9")) {
                            mdLower = "oppo r9";
                        } else if (model.equalsIgnoreCase("红米Note3")) {
                            mdLower = "redmi note 3";
                        } else if (model.equalsIgnoreCase("荣耀5C")) {
                            mdLower = "hi6250";
                        } else if (model.equalsIgnoreCase("华为P10")) {
                            mdLower = "vtr-al00";
                        } else if (model.equalsIgnoreCase("VIVO X6A")) {
                            mdLower = "vivo x6a";
                        } else if (model.equalsIgnoreCase("魅蓝M1 Metal")) {
                            mdLower = "m1 metal";
                        } else if (model.equalsIgnoreCase("魅族MX5")) {
                            mdLower = "mx5";
                        } else if (model.equalsIgnoreCase("华为")) {
                            mdLower = "hi6250";
                        }

                        Log.d("HowHandleActivity", "onCLick model = " + model
                                + ", tmpModel = " + currentModel + ", realModel = " + mdLower);
                        boolean shown = GuidelinePresenter.showLaunchGuideline(
                                HowHandleActivity.this, false, mdLower);
                        Log.d("HowHandleActivity", "b = " + shown);
                        // When no guideline was shown, the selection stays empty, so no link is
                        // drawn as selected.
                        if (!shown) {
                            return;
                        }
                        selectedModel = model;
                        spannable.setSpan(new BackgroundColorSpan(Color.TRANSPARENT),
                                text.indexOf(model), text.indexOf(model) + model.length(),
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }

                    @Override
                    public void updateDrawState(TextPaint textPaint) {
                        super.updateDrawState(textPaint);
                        // Because selectedModel is read during drawing, the span for the tapped
                        // model in the rebuilt text picks up the selected colour on the next
                        // redraw.
                        if (TextUtils.equals(model, selectedModel)) {
                            textPaint.setColor(Color.parseColor("#364e7f"));
                        } else {
                            textPaint.setColor(Color.parseColor("#618ff5"));
                        }

                        textPaint.setUnderlineText(false);
                    }
                };
                // The span covers exactly the model's characters starting at its first occurrence.
                spannable.setSpan(clickableSpan, start, start + model.length(), 0);
            }
        }
        return spannable;
    }

    @Override
    public void onClick(View v) {
        // Views are told apart by their numeric tag rather than their id; only tag 1 is set in
        // this activity.
        int id = Integer.parseInt(v.getTag().toString());
        switch (id) {
            case 1:
                finish();
                break;
        }
    }
}
