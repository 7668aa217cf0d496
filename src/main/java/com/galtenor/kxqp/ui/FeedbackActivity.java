/*
 * Builds and runs a feedback form: a text box with a live character count, phone and qq inputs
 * with clear buttons, a row of single-choice issue-type chips, up to three picture slots, contact
 * links and a help link. onCreate must run setContentView and initViews before anything else,
 * because the later setup and every text listener read the view fields that initViews assigns.
 * Edits to the three inputs all go to afterTextChanged, which enables submit and refreshes the
 * counter and clear buttons. Tapping submit checks the inputs, reads the selected type and the
 * picture paths gathered by pickPicture, and hands them to VersionManager. It then swaps the form
 * for a finish view.
 */
package com.galtenor.kxqp.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galtenor.kxqp.res.R;
import com.galtenor.app.GameUtil;
import com.galtenor.app.VersionManager;
import com.galtenor.app.Versioning;
import com.galtenor.kxqp.info.PhoneInfoUser;
import com.galtenor.kxqp.model.FeedbackRequestInfo;
import com.galtenor.kxqp.photo_selector.bitmap.CustomImageUtil;
import com.galtenor.kxqp.pay.VipManager;
import com.galtenor.kxqp.swipe.GradeDialogHelper;
import com.galtenor.kxqp.swipe.util.DeviceViewHelper;
import com.galtenor.kxqp.util.CommonData;
import com.galtenor.kxqp.util.FlavorUtil;
import com.galtenor.kxqp.util.SpAesUtil;
import com.galtenor.kxqp.util.ToastUtil;
import com.galtenor.kxqp.util.VmCapFlagBase;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * 意见反馈Activity
 */
public class FeedbackActivity extends BaseActivity implements TextWatcher {

	private VersionManager versionManager;
	private Context context;
	private EditText contentInput;
	private EditText phoneInput;
	private EditText qqInput;
	private Button submitButton;
	private ImageView clearPhoneButton;
	private ImageView clearQqButton;
	private String logTag = "FeedbackActivity";
	private TextView wordCount;
	private TextView wordCountTotal;
	private TextView typeTitle;
    private RelativeLayout typeLayout;
    private LinearLayout uploadPicContainer;
    private TextView uploadPicTitle;

	/**
	 * Scratch holder reused in onCreate and initContacts for whichever layout, view or string
	 * resource id is being looked up next; it carries no state between steps.
	 */
	private int pendingResId;	//用来记录ID

	/** 存放类型选项item */
	private List<FeedbackTypeItem> typeItems = new ArrayList<>();
	/**
	 * Radio buttons in the same order as they are built in initTypes; the check listener walks
	 * this list to uncheck every other button, which keeps a single choice.
	 */
	private List<RadioButton> typeButtons = new ArrayList<>();
	/** 已选中的问题 */
	private int selectedType = -1;

    /**
     * Index-aligned with picturePaths: each add and each delete touches both lists at the same
     * index, so bitmap i is always the preview of path i.
     */
    private ArrayList<Bitmap> pictureBitmaps = new ArrayList<>();
    private ArrayList<String> picturePaths = new ArrayList<>();

    /**
     * Caps the picture slots; refreshPictures never builds more than this many and hides the add
     * slot once it is reached.
     */
    private final int maxPictureCount = 3;
    private final int maxPictureBytes = 200 * 1024;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Must be set before initViews, which passes context to FlavorUtil when styling the submit
		// button.
		context = this;

		pendingResId = R.layout.ly_feedback;
		if(pendingResId > 0) {
			setContentView(pendingResId);
			// Assigns phoneInput, qqInput, contentInput and submitButton; the code below reads
			// phoneInput and qqInput directly, so this call has to come first.
			initViews();
		}

		versionManager = VersionManager.getInstance();
		versionManager.init(context);

        EditText et = (EditText) findViewById(R.id.et_address);
        Versioning.setBackgroundDrawable(R.drawable.dr_feeback2, et, getResources());
        et.addTextChangedListener(this);
        et = (EditText) findViewById(R.id.et_qq);
        Versioning.setBackgroundDrawable(R.drawable.dr_feeback2, et, getResources());
        et.addTextChangedListener(this);
		clearPhoneButton = (ImageView) findViewById(R.id.iv_clear);
		// Sets the initial visibility of the clear button from any text already present;
		// afterTextChanged keeps it in step after that.
		if (TextUtils.isEmpty(this.phoneInput.getText().toString().trim())) {
			clearPhoneButton.setVisibility(View.GONE);
		} else {
			clearPhoneButton.setVisibility(View.VISIBLE);
		}
		clearPhoneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (phoneInput != null) {
					phoneInput.setText("");
				}
			}
		});
		phoneInput.addTextChangedListener(this);

		clearQqButton = (ImageView) findViewById(R.id.iv_clear_qq);
		if (TextUtils.isEmpty(this.qqInput.getText().toString().trim())) {
			clearQqButton.setVisibility(View.GONE);
		} else {
			clearQqButton.setVisibility(View.VISIBLE);
		}
		clearQqButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (qqInput != null) {
					qqInput.setText("");
				}
			}
		});
		qqInput.addTextChangedListener(this);

        et = (EditText) findViewById(R.id.editTextFeedback);

        Versioning.setBackgroundDrawable(R.drawable.dr_feeback2, et, getResources());
        et.addTextChangedListener(this);

        findViewById(R.id.noInput).setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					InputMethodManager imm=(InputMethodManager)FeedbackActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
					// hideSoftInputFromWindow is only called on API level 3 and above; on older
					// levels the tap does nothing.
					if(android.os.Build.VERSION.SDK_INT >= 3) {
						imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					}
				}
			});

        uploadPicContainer = (LinearLayout) findViewById(R.id.ll_upload_pic);
        uploadPicTitle = (TextView) findViewById(R.id.tv_upload_pic_title);
        String uploadPicTitleStr = String.format(context.getResources().getString(R.string.upload_pic_title)
                                                , maxPictureCount);
        SpannableString uploadPicTitleSpan = new SpannableString(uploadPicTitleStr);
        // Colors everything from the first "(" to the end of the title. The formatted string must
        // contain "(", because indexOf returns -1 without it and setSpan throws on a negative
        // start.
        uploadPicTitleSpan.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.add_header_text_color)),
                uploadPicTitleStr.indexOf("("), uploadPicTitleStr.length(),  Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        uploadPicTitle.setText(uploadPicTitleSpan);
        // Builds the first picture row, which with no pictures is a single add slot.
        refreshPictures();

        initTypes();
        initTitleBar();
	    initFaqLink();  /*相关FAQ*/
	    initContacts();
    }

    private void initTypes() {
        typeTitle = (TextView) findViewById(R.id.type_title);
        typeLayout = (RelativeLayout) findViewById(R.id.rl_type);
        if (typeTitle == null || typeLayout == null) {
            return;
        }
        // Each entry must look like "label||id", for example "Crash||3", which gives label "Crash"
        // and typeId 3. An entry without the separator or with a non-numeric id throws here and
        // stops onCreate.
        String[] types = getResources().getStringArray(R.array.feedback_tag_list);

        //类型内容填充，格式为 "名称||类型ID"
        for (int i = 0; i < types.length; i++) {
            // The pipes are escaped because split takes a regex, where a bare "|" means
            // alternation.
            String[] split = types[i].split("\\|\\|");
            Log.d(logTag, "initType: split = " + split[0] + ", " + split[1]);
            typeItems.add(new FeedbackTypeItem(split[0], Integer.valueOf(split[1])));
        }

        // With no entries the whole type section is hidden, and nothing can set selectedType, so
        // submit keeps showing the type notice.
        if(typeItems.size() < 1) {
            typeTitle.setVisibility(View.GONE);
            typeLayout.setVisibility(View.GONE);
            return;
        }
        typeTitle.setVisibility(View.VISIBLE);
        typeLayout.setVisibility(View.VISIBLE);

        // 测量类型布局
        typeLayout.measure(0, 0);
        // 一行可用的宽度
        int realWidth = getWindowManager().getDefaultDisplay().getWidth() - dpToPx(24);
        // 当前行已占用的宽度
        int clearedWidth = 0;
        // 当前行的上边距
        int realHeight = 0;

        //动态设置 radioButton，放到 relativeLayout 中
        for (int i = 0; i < typeItems.size(); i++) {
            FeedbackTypeItem item = typeItems.get(i);
            if(TextUtils.isEmpty(item.label)){
                // Entries with an empty label get no button, so their typeId can never be chosen.
                continue;
            }
            RadioButton button = new RadioButton(context);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, dpToPx(32));

            //去掉前面的小圆点
            button.setButtonDrawable(null);
            button.setText(item.label);
            button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            button.setTextColor(Color.parseColor("#555555"));
            button.setSingleLine();
            button.setPadding(dpToPx(15), 0, dpToPx(15), 0);
            button.setBackgroundResource(R.drawable.item_feedback_type);

            typeButtons.add(button);
            typeLayout.addView(button);

            //计算左右边距，放不下时换行
            button.measure(0, 0);
            int widthSize = button.getMeasuredWidth();
            if(clearedWidth + widthSize > realWidth) {
                clearedWidth = 0;
                realHeight += dpToPx(40);
            }
            params.leftMargin = clearedWidth;
            //计算上下边距
            params.topMargin = realHeight;
            button.setLayoutParams(params);
                    // Advances by the chip width plus a 7dp gap; the wrap check above does not
                    // count this gap, so a chip may end flush with realWidth.
                    clearedWidth += widthSize + dpToPx(7);

            //选中监听处理，保持单选
            button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if(isChecked) {
                        buttonView.setTextColor(Color.parseColor("#4267b2"));
                        // Reads the tag set at the end of this loop pass; the tag is in place
                        // before any user can check the button.
                        selectedType = (Integer) buttonView.getTag();
                        for (int i = 0; i < typeButtons.size(); i++) {
                            RadioButton b = typeButtons.get(i);
                            if(buttonView != b) {
                                // Unchecking each other button fires its own listener with
                                // isChecked false, which resets its color to the default grey.
                                b.setChecked(false);
                            }
                        }
                    } else {
                        buttonView.setTextColor(Color.parseColor("#555555"));
                    }
                }
            });
            Log.d(logTag, "initType: " + item);
            button.setTag(item.typeId);
        }
        //类型布局的高度为最后一行的上边距加一行的高度
        typeLayout.getLayoutParams().height = realHeight + dpToPx(40);
        typeLayout.invalidate();
    }

    /** 类型类 */
    class FeedbackTypeItem{
        String label;
        Integer typeId;

        public FeedbackTypeItem(String label, Integer typeId) {
            this.label = label;
            this.typeId = typeId;
        }
    }

    /**
     * Converts with the current display density and truncates toward zero, so 24dp at density 2.0
     * gives 48 and 7dp at 1.5 gives 10.
     */
    private int dpToPx(int dp) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
    }

	/**
	 * 设置客服电话和QQ群
	 */
	private void initContacts() {
		// Values saved in "appsConfig" take priority over the bundled string resources for both
		// the phone number and the group.
		SharedPreferences preferences =  getSharedPreferences("appsConfig", MODE_PRIVATE);
		TextView view;

		pendingResId = R.id.tv_tel;
		if(pendingResId != 0){
			view = (TextView) findViewById(pendingResId);
			String telNumber = preferences.getString("tel", null);
			if(telNumber == null || telNumber.length() == 0){
				telNumber = context.getResources().getString(R.string.telephone);
			}
			pendingResId = R.string.tx_tel;
			// The number is wrapped in an underline tag and dropped into the tx_tel format string,
			// then parsed as HTML.
			view.setText(Html.fromHtml(
					context.getResources().getString(pendingResId, "<u>" + telNumber + "</u>")));
			final String dialNumber = telNumber;
			view.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							// ACTION_DIAL only opens the dialer with the number filled in; the
							// user still places the call.
							Intent intent = new Intent(Intent.ACTION_DIAL,
									Uri.parse("tel:" + dialNumber));
							startActivity(intent);
						}
					});
		}

		pendingResId = R.id.tv_qg;
		if(pendingResId != 0){
			view = (TextView) findViewById(pendingResId);
			String qqGroup = preferences.getString("qg", null);
			if(qqGroup == null || qqGroup.length() == 0){
				pendingResId = R.string.qq_group;
				if(pendingResId != 0){
					qqGroup = context.getResources().getString(pendingResId);
				}
			}
			pendingResId = R.string.tx_qg;
			if(pendingResId != 0){
				view.setText(Html.fromHtml(context.getResources().getString(pendingResId, "<u>" + qqGroup + "</u>")));
			}
			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					PackageManager pm = getPackageManager();
					try {
						// Tries the two hard-coded packages in order and launches the first one
						// that is installed; if neither is installed the tap does nothing, and any
						// exception is only printed.
						if(GameUtil.isAppInstalled(context, "com.tencent.mobileqq")){
							Intent intent = pm.getLaunchIntentForPackage("com.tencent.mobileqq");
							startActivity(intent);
						}else if(GameUtil.isAppInstalled(context, "com.tencent.qqlite")){
							Intent intent = pm.getLaunchIntentForPackage("com.tencent.qqlite");
							startActivity(intent);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

	@Override
    protected void onResume() {
        super.onResume();
        GradeDialogHelper.dismissGradeThreeDialog();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
	}

	public boolean isQQNumber(String number) {
		// Accepts 5 to 10 digits with no leading zero: "12345" matches, while "01234" and "1234"
		// do not.
		return Pattern.compile("^[1-9][0-9]{4,9}$").matcher(number).matches();
	}


	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		GradeDialogHelper.dismissGradeThreeDialog();
	}

	/**
	 * 是否是手机号
	 */
	public boolean isValidPhone(String number) {
		// Accepts 11-digit numbers whose first three digits fit one of the listed prefix groups,
		// for example "13812345678"; the 14x and 15x groups exclude a 4 in the third place.
		return Pattern.compile(
				"^((13[0-9])|(14[^4,\\D])|(15[^4,\\D])|(17[\\d])|(18[0-9])|166|198|199)\\d{8}$")
				.matcher(number).matches();
	}

	/**
	 * 初始化相关FAQ
	 */
	private void initFaqLink() {
		TextView txPrompt = (TextView) findViewById(R.id.tx_prompt);
		txPrompt.setTypeface(DeviceViewHelper.getTypeface(this));
		String keyword = getResources().getString(R.string.faq);
		String txPromptStr = txPrompt.getText().toString();
		if (keyword != null) {
			SpannableStringBuilder ssb = new SpannableStringBuilder(txPromptStr);
			// Finds the FAQ keyword inside the prompt text so that only that word becomes the
			// clickable span.
			int s = txPromptStr.indexOf(keyword);
			int e = s + keyword.length();
			s = s < 0 ? 0 : s;
			ssb.setSpan(new HelpLinkSpan(null), s, e, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			txPrompt.setText(ssb);
			txPrompt.setMovementMethod(LinkMovementMethod.getInstance());
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Clickable span for the FAQ keyword; the listener passed in is stored but onClick opens the
	 * help screen itself.
	 */
	class HelpLinkSpan extends ClickableSpan {
		private final View.OnClickListener listener;

		public HelpLinkSpan(View.OnClickListener l) {
			listener = l;
		}

		@Override
		public void updateDrawState(TextPaint textPaint) {
			// super is not called, so the span takes this color without the default link
			// underline.
			textPaint.setColor(getResources().getColor(R.color.feedback_tx_c2));
		}

		@Override
		public void onClick(View widget) {
			Intent intent = new Intent(widget.getContext(), HelpCenterActivity.class);
			// setPackage keeps the intent inside this app's own package.
			intent.setPackage(widget.getContext().getPackageName());
			widget.getContext().startActivity(intent);
		}

	}


	/**
	 * Wires the back button, which finishes the activity and hides the keyboard, and swaps in a
	 * flavor-specific title background when a channel name is set.
	 */
	private void initTitleBar() {
		ImageButton imageButton = (ImageButton) findViewById(R.id.ib_back);
		imageButton.setImageResource(R.drawable.button_back);

		TextView title = (TextView) findViewById(R.id.title);

		imageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FeedbackActivity.this.finish();
				InputMethodManager imm = (InputMethodManager) FeedbackActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
				if (android.os.Build.VERSION.SDK_INT >= 3) {
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			}
		});

		// This compares content, so any empty channel name counts as no channel and keeps the
		// default background.
		if (!"".equals(FlavorUtil.getChannelName())) {
            // The background goes on the back button's parent view, which is the title bar
            // container, and only when that parent is a View.
            ViewParent parent = imageButton.getParent();
            if (parent instanceof View) {
                View v = (View) parent;
                Drawable drawable = FlavorUtil.getDrawable(context, "add_title_bg");
                VmCapFlagBase.setBackgroundWithTag(v, drawable, "viewParent");
            }
		}
	}

	@Override
    public boolean onTouchEvent(MotionEvent event) {
		// Masking with ACTION_MASK strips the pointer index bits, so ACTION_DOWN is matched even
		// when other bits are set.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
        	case MotionEvent.ACTION_DOWN:
    			InputMethodManager imm = (InputMethodManager) getSystemService(
    	                Context.INPUT_METHOD_SERVICE);
    			// Reaches here only for touches that no child view consumed; submitButton's window
    			// token is used because any view in the window can close the keyboard.
    			if(Build.VERSION.SDK_INT >= 3 && submitButton != null){
    				imm.hideSoftInputFromWindow(submitButton.getWindowToken(), 0);
    			}
    			break;
    	}
        return super.onTouchEvent(event);
    }

	public void initViews() {
		this.phoneInput = (EditText) findViewById(R.id.et_address);
		this.phoneInput.setTypeface(DeviceViewHelper.getTypeface(this));
		this.qqInput = (EditText) findViewById(R.id.et_qq);
		this.qqInput.setTypeface(DeviceViewHelper.getTypeface(this));
		this.contentInput = (EditText) findViewById(R.id.editTextFeedback);
		this.contentInput.setTypeface(DeviceViewHelper.getTypeface(this));
		this.wordCount = (TextView) findViewById(R.id.word_num);
		this.wordCountTotal = (TextView) findViewById(R.id.word_num_total);
		int submitId = R.id.button_feedback_submit;
		if (submitId > 0) {
			this.submitButton = (Button) findViewById(submitId);
			Drawable drawableByName = FlavorUtil.getDrawableByName(context, "dr_feedback_br_dr");
			VmCapFlagBase.setBackgroundWithTag(submitButton, drawableByName, "button_feedback_submit");
			submitButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String address = phoneInput.getText().toString();
					// An invalid phone is not rejected but sent as empty; the same applies to an
					// invalid qq number below.
					if (!isValidPhone(address)) {
						address = "";
					}
					String feedback = contentInput.getText().toString();
					String qq = qqInput.getText().toString();
					if(!isQQNumber(qq)){
						qq = "";
					}
					GameUtil.getInstance();
					//判断手机网络可用性
					if(!PhoneInfoUser.isNetworkAvailable(context)){
						int resId = R.string.network_error_retry;
						Toast.makeText(getApplicationContext(),resId, Toast.LENGTH_SHORT).show();
						return;
					}
					// Checks run in a fixed order (network, phone length, empty content, content
					// over 128 characters, type chosen), and only the first failure is shown as a
					// toast.
					if(address.length() > 32){
						int resId = R.string.error_ceelphone_long;
						Toast.makeText(getApplicationContext(),resId, Toast.LENGTH_SHORT).show();
						return;
					}
					if(feedback == null || feedback.length() <= 0){
						int resId = R.string.error_feedback_content;
						Toast.makeText(getApplicationContext(),resId, Toast.LENGTH_SHORT).show();
						return;
					}else if (feedback.length() > 128) {
						int resId = R.string.error_feedback_content_long;
						Toast.makeText(getApplicationContext(),resId, Toast.LENGTH_SHORT).show();
						return;
					}
                    //检查是否有勾选问题
                    if(selectedType < 0){
                        int resId = R.string.type_notice;
                        Toast.makeText(getApplicationContext(),resId, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // 需要发送的反馈内容
                    FeedbackRequestInfo feedbackRequestInfo = new FeedbackRequestInfo();
                    feedbackRequestInfo.setContent(feedback);
                    feedbackRequestInfo.setType(selectedType);
                    feedbackRequestInfo.setPhoneNum(address);
                    feedbackRequestInfo.setQqNum(qq);
					// Hands over the live picturePaths list, in the order the pictures were added.
					feedbackRequestInfo.setLocalPathList(picturePaths);
					versionManager.submitFeedback(feedbackRequestInfo);

					int successTipsId = R.string.feedback_success_tips;
					// Clearing the inputs runs afterTextChanged again, which disables submit and
					// hides the counter and clear buttons.
					phoneInput.setText("");
					contentInput.setText("");
					qqInput.setText("");
					int noInputId = R.id.noInput;
					if(successTipsId > 0){
						((LinearLayout)findViewById(noInputId)).setVisibility(View.GONE);
						int finishId = R.id.finish;
						if(successTipsId > 0){
							View view = findViewById(finishId);
							view.setVisibility(View.VISIBLE);

							InputMethodManager imm = (InputMethodManager) context
									.getSystemService(Context.INPUT_METHOD_SERVICE);
							if (imm != null) {
								imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
							}

							Drawable drawable = FlavorUtil.getDrawableByName(
									context, "feedbakc_finish");
							VmCapFlagBase.setBackgroundWithTag(VmCapFlagBase.findViewByName("feedbakc_finish", view),
									drawable, "feedbakc_finish");
						}
					}

				}
			});
		}

		Button buttonFinish = (Button) findViewById(R.id.button_feedback_finish);
		Drawable drawable = FlavorUtil.getDrawableByName(context, "user_button_bg_selector");
		VmCapFlagBase.setBackgroundWithTag(buttonFinish, drawable, "button_feedback_finish");

       buttonFinish.setOnClickListener(new View.OnClickListener() {

           @Override
           public void onClick(View v) {
               FeedbackActivity.this.finish();
           }
       });

        //设置填写QQ群
	  	//判断是否为贵族用户
			String channel = "";
			// The "vip_" prefix is applied only when both the stored status flag and
			// VipManager.isVipWithRefresh are true; it then selects the prefixed resource names
			// and config keys below.
			SharedPreferences sp = getSharedPreferences("USERINFO", Context.MODE_PRIVATE);
			boolean isVip =  SpAesUtil.getInstance().getBoolean2(sp, CommonData.USER_STATUS);
			Log.d(logTag, "status = " + isVip);
			if(isVip && VipManager.isVipWithRefresh(context)){
				channel = "vip_";
			}
			final SharedPreferences appsConfig = getSharedPreferences("appsConfig", Context.MODE_PRIVATE);
			//QQ群，优先取配置，默认取资源
	    	String defaultQqGroup = null;
	    	// getIdentifier returns 0 when no string with that name exists, leaving defaultQqGroup
	    	// null.
	    	int res_id = getResources().getIdentifier(channel+"qq_group", "string", getPackageName());
	    	if(res_id > 0){
	    		defaultQqGroup = getResources().getString(res_id);
	    	}
	    	// A saved value under prefix+"qg" overrides the resource; with neither, qq_group is
	    	// null and the contact text keeps its layout default.
	    	String qq_group = appsConfig.getString(channel+"qg", defaultQqGroup);
			final String prefix = channel;
			Log.d(logTag, "qq_group = " + qq_group + ", " + defaultQqGroup);

			TextView mContactQq = (TextView) findViewById(R.id.tv_contact_qq);
			if(!TextUtils.isEmpty(qq_group)){
				// The format result's newlines become HTML line breaks, and each occurrence of the
				// group number is colored.
				mContactQq.setText(Html.fromHtml(String.format(
						getResources().getString(R.string.feedback_contact_qq), qq_group)
						.replace("\n", "<br>").replace(qq_group, "<font color='#4267b2'>" + qq_group + "</font>")));
			}
			mContactQq.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The key is looked up the same way as the group: saved config first, then the
					// prefixed resource, else null, which is passed on unchanged.
					String key = appsConfig.getString(prefix + "qgk", null);
					if (key == null || key.length() == 0) {
						int resId = getResources().getIdentifier(
								prefix + "qq_group_key", "string", getPackageName());
						if (resId > 0) {
							key = getResources().getString(resId);
						}
					}
					GameUtil.openQqQrCode(context, key);

				}
			});

    }

	@Override
	public void afterTextChanged(Editable s) {
		// Submit is enabled when the content is non-empty and either the phone or the qq field
		// holds a valid value; for example content "hi" with qq "12345" and an empty phone enables
		// it.
		boolean isTrueWithMobile =  phoneInput.getText().toString() != null && phoneInput.getText().toString().length() > 0 && contentInput.getText().toString() != null && contentInput.getText().toString().length() > 0
					&& isValidPhone(phoneInput.getText().toString());
		boolean isTrueWithQq =  qqInput.getText().toString() != null && qqInput.getText().toString().length() > 0 && contentInput.getText().toString() != null && contentInput.getText().toString().length() > 0
				&& isQQNumber(qqInput.getText().toString());
		submitButton.setEnabled(isTrueWithMobile || isTrueWithQq);

		int wordNum = contentInput.getText().toString().length();
		if(wordNum == 0) {
			wordCount.setVisibility(View.GONE);
			wordCountTotal.setVisibility(View.GONE);
		} else {
			wordCount.setVisibility(View.VISIBLE);
			wordCountTotal.setVisibility(View.VISIBLE);
			// The count is updated only while the length is at most 128, the same limit that
			// submit enforces.
			if(wordNum <= 128) {
				wordCount.setText(String.valueOf(wordNum));
			}
		}
		if(phoneInput.getText().toString().length() > 0){
			clearPhoneButton.setVisibility(View.VISIBLE);
		}else{
			clearPhoneButton.setVisibility(View.GONE);
		}
		if(qqInput.getText().toString().length() > 0){
			clearQqButton.setVisibility(View.VISIBLE);
		}else{
			clearQqButton.setVisibility(View.GONE);
		}
	}

    /**
     * 刷新图片
     */
    private void refreshPictures() {
        uploadPicContainer.removeAllViews();
        // One slot per picture plus one add slot, capped at three: 0 pictures give 1 slot, 2 give
        // 3 slots with the last one for adding, and 3 give 3 picture slots with no add slot.
        final int size = Math.min(pictureBitmaps.size() + 1, maxPictureCount);
        for (int i = 0; i < size; i++) {
            View uploadPicView = LayoutInflater.from(context).inflate(
                    R.layout.item_feedback_upload_pic, null);
            final ImageView imageView = (ImageView) uploadPicView.findViewById(R.id.iv_upload_pic);
            ImageView delIv = (ImageView) uploadPicView.findViewById(R.id.iv_upload_pic_del);
            // The last slot is the add slot unless the list is already full.
            if(i == size - 1 && pictureBitmaps.size() != maxPictureCount) {
                delIv.setVisibility(View.GONE);
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        hideKeyboard(context, imageView);
                        // Checked again at tap time because the slot view was built before the
                        // most recent change to the list.
                        if (pictureBitmaps.size() < maxPictureCount) {
                            pickPicture(imageView);
                        }
                    }
                });
            } else {
                delIv.setVisibility(View.VISIBLE);
                imageView.setImageBitmap(pictureBitmaps.get(i));
                // Captured so the delete handler removes the same index from both lists before
                // rebuilding the row.
                final int I = i;
                delIv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        pictureBitmaps.remove(I);
                        picturePaths.remove(I);
                        refreshPictures();
                    }
                });
            }
            uploadPicContainer.addView(uploadPicView);
        }
    }

    /**
     * 选择图片
     * @param imageView
     */
    private void pickPicture(final ImageView imageView) {
        Log.d(logTag, "getBitmap: ");
        CustomImageUtil.getInstance().openImageShow(this, new CustomImageUtil.SimpleCallback() {
            @Override
            public void handleImagePath(String imagePath) {
                Log.d(logTag, "imageLoadComplete: path = " + imagePath);
                // Decodes the image scaled to the slot's current size, then rotates it by the EXIF
                // orientation before storing it.
                Bitmap bitmap = CustomImageUtil.decodeSampledBitmap(imagePath, imageView.getWidth(), imageView.getHeight());
                if(bitmap != null) {
                    bitmap = CustomImageUtil.rotateBitmap(CustomImageUtil.readExifRotation(imagePath), bitmap);
                    pictureBitmaps.add(bitmap);
                    picturePaths.add(imagePath);
                    refreshPictures();
                } else {
                    // A failed decode adds nothing to either list and only shows the error toast.
                    ToastUtil.showToast(context, context.getResources().getString(R.string.custom_more_error));
                }
            }

            @Override
            public void onFailed(String description) {
                Log.d(logTag, "imageLoadFailed: ");
                ToastUtil.showToast(context, getResources().getString(R.string.custom_more_error));
            }
        }, false, true);

    }

	/**
	 * 隐藏键盘
	 * @param context
	 * @param view
	 */
	private void hideKeyboard(Context context, View view) {
		// Returns quietly when the view or context is null.
		if (view == null || context == null) {
			return;
		}
		InputMethodManager imm =
				(InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

}
