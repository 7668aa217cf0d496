/*
 * Static helpers for the pay screens. They log in again with stored credentials and save the login
 * reply, show rule dialogs whose text is fetched and bolded from the server, and send device
 * parameters to the payment-status and SVIP-upgrade URLs after xor-encoding them. They also fetch
 * the random-coupon config and a coupon at most once a day, cache the results in the
 * "random_coupon" prefs file and set an alarm for the coupon's expiry. Network results arrive
 * asynchronously through HttpRequestHelper.ResultCallback or OnFinishedListener. login reads the
 * phone and "USER_P002" values that saveUserInfo later writes back under the same keys.
 */
package com.galtenor.kxqp.pay.ali;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.galtenor.kxqp.res.R;
import com.galtenor.app.SmtServService;
import com.galtenor.app.VersionManager;
import com.galtenor.kxqp.bean.ActivityTicketBean;
import com.galtenor.kxqp.common.PrefsHelper;
import com.galtenor.kxqp.util.AesUtils;
import com.galtenor.kxqp.util.CommonData;
import com.galtenor.kxqp.util.DebugLog;
import com.galtenor.kxqp.util.HttpRequestHelper;
import com.galtenor.kxqp.util.NoticeDialogUtil;
import com.galtenor.kxqp.util.RewardAdManager2;
import com.galtenor.kxqp.util.SpAesUtil;
import com.galtenor.kxqp.util.UserUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PayActivitiesUtil {

	/**
	 * Reads the stored phone and password through SpAesUtil, builds the login JSON, encrypts it
	 * with AesUtils' default key and posts it to loginUrl; the raw reply goes to the callback,
	 * which may pass it on to saveUserInfo.
	 */
	public static void login(Context context, SharedPreferences sp, HttpRequestHelper.ResultCallback callback) {
		String phoneNumber = SpAesUtil.getInstance().getString2(sp, CommonData.USER_PHONENUMBER);
		String password = SpAesUtil.getInstance().getString2(sp, "USER_P002");
		String jsonInfo = UserUtil.getInstance().buildLoginJson(context, phoneNumber, password, 1);
		String content = AesUtils.encryptWithDefaultKey(jsonInfo);
		HttpRequestHelper.getInstance().fetchWithParams(CommonData.loginUrl, content, callback);
	}

	/**
	 * Returns true only when flag is 1, after marking the user as logged in and copying the
	 * profile fields; any other flag, including a missing one that optInt reads as 0, writes
	 * nothing and returns false.
	 */
	public static boolean saveUserInfo(JSONObject json, SharedPreferences sp) {
		String phoneNumber = SpAesUtil.getInstance().getString2(sp, CommonData.USER_PHONENUMBER);
		String password = SpAesUtil.getInstance().getString2(sp, "USER_P002");

		int flag = json.optInt("flag");
		Log.d("PayActivitiesUtil", "flag = " + flag);
		if (flag == 1) {
			SpAesUtil.getInstance().saveBoolean(sp, CommonData.USER_STATUS, true);
			SpAesUtil.getInstance().putBoolean2(sp, "SWITCH_ACCOUNT", true);
			// USER_NAME gets the phone number read before this update, not the phoneNum from the
			// reply, which is written on its own line below.
			SpAesUtil.getInstance().putString2(sp, "USER_NAME", phoneNumber);
			SpAesUtil.getInstance().putString2(sp, "USER_P002", password);

			// Missing keys fall back to optInt's 0 and optString's "", so those defaults are
			// stored in place of the absent values.
			int vip = json.optInt("vip");
			String nickname = json.optString("nickname");
			int sex = json.optInt("sex", 0);
			String birthday = json.optString("birthday");
			String phoneNum = json.optString("phoneNum");
			Log.d("PayActivitiesUtil", "phoneNumber = " + phoneNum);
			int rid = json.optInt("rid");
			SpAesUtil.getInstance().putInt2(sp, "USER_V001", vip);
			SpAesUtil.getInstance().putString2(sp, CommonData.USER_NICKNAME, nickname);
			SpAesUtil.getInstance().putInt2(sp, CommonData.USER_SEX, sex);
			SpAesUtil.getInstance().putString2(sp, CommonData.USER_BIRTHDAY, birthday);
			SpAesUtil.getInstance().putString2(sp, CommonData.USER_PHONENUMBER, phoneNum);
			SpAesUtil.getInstance().putInt2(sp, "USER_ID", rid);
			// Stores the user id as a string, e.g. a missing rid becomes "0".
			PayUtil.activityRid = "" + rid;
			return true;
		} else {
			return false;
		}

	}

	/**
	 * Builds a full-width, centred dialog from dialog_rule; an empty detail leaves the layout's
	 * own text, and the dialog closes on the close icon or a touch outside it.
	 */
	public static void showRuleDialog(Context context, String title, String detail) {
		final Dialog dialog = new Dialog(context, R.style.pop_custom_dialog_theme);
		LayoutInflater inflater = LayoutInflater.from(context);
		View contentView = inflater.inflate(R.layout.dialog_rule, null);
		dialog.setContentView(contentView);
		Window window = dialog.getWindow();
		if (window != null) {
			window.setBackgroundDrawableResource(R.color.dialog_bg_color);
			WindowManager.LayoutParams params = window.getAttributes();
			params.width = WindowManager.LayoutParams.MATCH_PARENT;
			params.height = WindowManager.LayoutParams.WRAP_CONTENT;
			params.gravity = Gravity.CENTER;
			window.setAttributes(params);
		}
		TextView title_tv = (TextView) contentView.findViewById(R.id.tv_title);
		title_tv.setText(title);
		TextView rule_tv = (TextView) contentView.findViewById(R.id.tv_detail);
		if (!TextUtils.isEmpty(detail)) {
			rule_tv.setText(detail);
		}
		ImageView dismiss = (ImageView) contentView.findViewById(R.id.iv_dismiss);
		dismiss.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	/**
	 * Shows and dismisses the dialog through RewardAdManager2; the rule text is requested with
	 * type 1 and filled in when the reply arrives, which can be after the dialog is on screen.
	 */
	public static void showUpgradeSvipRule(final Context context) {
		final Dialog dialog = NoticeDialogUtil.createLayoutDialog(context, R.layout.dialog_upgrade_svip_rule);
		ImageView dismiss = (ImageView) dialog.findViewById(R.id.iv_dismiss);
		TextView rule_text = (TextView) dialog.findViewById(R.id.tv_detail);
		loadRuleText(context, 1, rule_text);
		dismiss.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				RewardAdManager2.getInstance(context).dismissDialog(dialog);
			}
		});
		if (dialog != null) {
			dialog.setCanceledOnTouchOutside(true);
			RewardAdManager2.getInstance(context).showDialog(dialog);
		}
	}

	/**
	 * Asynchronous: ruleText is updated only inside onSuccess, and only when the reply has a data
	 * object.
	 */
	public static void loadRuleText(Context context, final int type, final TextView ruleText) {
		VersionManager.getInstance().queryUpgradeSvipRules(context, type, new HttpRequestHelper.ResultCallback() {
			@Override
			public void onSuccess(String info) {
				Log.d("PayActivitiesUtil", "onSuccess: response=" + info);
				try {
					JSONObject jsonResponse = new JSONObject(info);
					JSONObject data = jsonResponse.optJSONObject("data");
					if (data != null) {
						String rule = data.optString("rule");
						Log.d("PayActivitiesUtil", "onSuccess: rule=" + rule);

						// '#' marks line breaks, e.g. "A#B" becomes "A\nB"; this is done before
						// bolding so the indexOf positions below match the text shown.
						rule = rule.replaceAll("#", "\n");
						SpannableString spannableString = new SpannableString(rule);
						JSONArray replace = data.optJSONArray("replace");
						if (replace != null) {
							for (int i = 0; i < replace.length(); i++) {
								String s = replace.optString(i);
								// Only the first match of each replace entry is bolded, e.g. rule
								// "Pay 10 get 5" with replace ["10"] bolds characters 4 to 6.
								int index = spannableString.toString().indexOf(s);
								if (index != -1) {
									spannableString.setSpan(new StyleSpan(Typeface.BOLD), index, index + s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
								}
							}
						}
						ruleText.setText(spannableString);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(String info) {
				Log.d("PayActivitiesUtil", "onFailed: info=" + info);
			}
		});
	}

	/**
	 * Adds the user id to the device parameters, xor-encodes the JSON through PayUtil.xorEncode
	 * and posts it; reading the reply is left to the caller's callback.
	 */
	public static void checkUnionPayStatus(Context context, HttpRequestHelper.ResultCallback callback) {
		JSONObject jsonObject = VersionManager.getInstance().buildDeviceParams(context, SpAesUtil.getInstance().getUserId(context));
		String jsonInfo = PayUtil.xorEncode(jsonObject.toString(), "PAY_KEY_PLACEHOLDER");
		DebugLog.log("PayActivitiesUtil", "checkUnionPayStatus: jsonInfo=" + jsonObject + "\n" + jsonInfo + "\n" + CommonData.UNION_PAY_STATUS_URL);
		HttpRequestHelper.getInstance().fetchWithParams(CommonData.UNION_PAY_STATUS_URL, jsonInfo, callback);
	}

	/**
	 * On code 1, stores the status, floating words, rule and title under "random_coupon" and then
	 * calls onFinished; on any other code, an empty reply, bad JSON or a failure it only sets the
	 * switch to 0 and does not call onFinished.
	 */
	public static void queryRandomCouponConfig(final Context context, final OnFinishedListener finishedListener) {
		Log.d("PayActivitiesUtil", "queryRandomCouponConfig");
		VersionManager.getInstance().queryRandomCoupon(context, 1, new HttpRequestHelper.ResultCallback() {
			@Override
			public void onSuccess(String info) {
				Log.d("PayActivitiesUtil", "queryRandomCouponConfig onSuccess: " + info);
				if (!TextUtils.isEmpty(info)) {
					try {
						JSONObject response = new JSONObject(info);
						int code = response.optInt("code", 0);
						if (code == 1) {
							JSONObject data = response.optJSONObject("data");
							int cid = data.optInt("status");
							String content = data.optString("content");
							String rule = data.optString("rule");
							String title = data.optString("title");
							// The data field "status" is saved as random_coupon_switch, the same
							// key that the failure paths set to 0.
							PrefsHelper.put(context, "random_coupon", "random_coupon_switch", cid);
							PrefsHelper.put(context, "random_coupon", "random_coupon_float_words", content);
							PrefsHelper.put(context, "random_coupon", "random_coupon_rule", rule);
							PrefsHelper.put(context, "random_coupon", "random_coupon_rule_title", title);
							finishedListener.onFinished();
						} else {
							PrefsHelper.put(context, "random_coupon", "random_coupon_switch", 0);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						PrefsHelper.put(context, "random_coupon", "random_coupon_switch", 0);
					}
				} else {
					PrefsHelper.put(context, "random_coupon", "random_coupon_switch", 0);
				}
			}

			@Override
			public void onFailure(String info) {
				Log.d("PayActivitiesUtil", "queryRandomCouponConfig onFailed: " + info);
				PrefsHelper.put(context, "random_coupon", "random_coupon_switch", 0);
			}
		});
	}

	/**
	 * Every path calls onFinished exactly once: right away when a request already succeeded on the
	 * same day by PayUtil.isSameDay, or else after the reply or failure, whether or not a coupon
	 * was saved.
	 */
	public static void queryRandomCoupon(final Context context, final OnFinishedListener finishedListener) {
		final long lastRequestTime = PrefsHelper.get(context, "random_coupon", "coupon_last_request_time", 0L);
		final long now = System.currentTimeMillis();
		if (lastRequestTime != 0 && PayUtil.isSameDay(lastRequestTime, now)) {
			//同一天已经请求过，直接返回
			finishedListener.onFinished();
			return;
		}
		VersionManager.getInstance().queryRandomCoupon(context, 2, new HttpRequestHelper.ResultCallback() {
			@Override
			public void onSuccess(String info) {
				Log.d("PayActivitiesUtil", "onSuccess: response=" + info);
				if (info != null) {
					try {
						JSONObject jsonResponse = new JSONObject(info);
						int code = jsonResponse.optInt("code");
						// Any positive code records the time, even with no usable coupon, so later
						// calls that day skip the network; now was taken before the request, so
						// the stored time is the request's start.
						if (code > 0) {
							//请求成功，记录下来
							PrefsHelper.put(context, "random_coupon", "coupon_last_request_time", now);
						}
						if (code == 1) {
							//拉取成功。
							JSONObject couponInfo = jsonResponse.optJSONObject("data");
							if (couponInfo != null) {
								int cid = couponInfo.optInt("cid");
								float discount = (float) couponInfo.optDouble("discount");
								long endTime = couponInfo.optLong("end_time");
								long nowMill = System.currentTimeMillis();
								// end_time is in seconds and the alarm needs milliseconds, e.g.
								// 86400 becomes 86400000.
								long endTimeMill = 1000L * endTime;
								// A coupon that has expired, or a missing end_time read as 0, is
								// neither saved nor scheduled.
								if (endTimeMill > nowMill) {
									//有效时间比当前要长，保存优惠卷相关。
									PrefsHelper.put(context, "random_coupon", "coupon_id", cid);
									PrefsHelper.putFloat(context, "random_coupon", "coupon_discount", discount);
									// The end time is stored in seconds, not in the milliseconds
									// used for the alarm.
									PrefsHelper.put(context, "random_coupon", "coupon_end_time", endTime);
									Intent intent = new Intent(context.getPackageName() + ".action.recovery.coupon");
									intent.setClass(context, SmtServService.class);
									PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, 0);
									AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
									// At expiry the alarm starts SmtServService with the package
									// name plus ".action.recovery.coupon"; RTC does not wake the
									// device, so a sleeping device gets it on its next wake.
									alarmManager.set(AlarmManager.RTC, endTimeMill, pendingIntent);
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				finishedListener.onFinished();
			}

			@Override
			public void onFailure(String info) {
				Log.d("PayActivitiesUtil", "queryRandomCoupon onFailed: " + info);
				finishedListener.onFinished();
			}
		});
	}

	/**
	 * A concrete class with a no-op onFinished, so callers override it only when they need the
	 * signal.
	 */
	public static class OnFinishedListener {

		public void onFinished() {

		}
	}

	/**
	 * time is a Unix-seconds string; appending "000" gives milliseconds, e.g. "86400" becomes
	 * 86400000, which is formatted as yyyy.MM.dd in the device's time zone. A non-numeric string
	 * makes Long.parseLong throw NumberFormatException.
	 */
	public static String formatDate(String time) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd");
		Date date = new Date(Long.parseLong(time + "000"));
		return sdf.format(date);
	}

	/**
	 * Makes one JSON object per bean in list order; if a put throws, the object so far is still
	 * appended, and a null orderIdList becomes an empty array.
	 */
	public static JSONArray ticketsToJson(List<ActivityTicketBean> tmp) {
		JSONArray jsonArray = new JSONArray();
		Log.d("PayActivitiesUtil", "tmp list = " + tmp.size());
		for (int i = 0; i < tmp.size(); i++) {
			JSONObject jobj = new JSONObject();
			ActivityTicketBean item = tmp.get(i);
			try {
				jobj.put("ticketId", item.getTicketId());
				jobj.put("reducePrice", item.getReducePrice());
				jobj.put("fullPrice", item.getFullPrice());
				jobj.put("fixedPrice", item.getFixedPrice());
				jobj.put("experienceDays", item.getExperienceDays());
				jobj.put("orderType", item.getOrderType());
				jobj.put("ticketDiscount", item.getTicketDiscount());
				jobj.put("ticketStartTime", item.getStartTime());
				jobj.put("ticketEndTime", item.getEndTime());
				jobj.put("ticketText", item.getTicketText());
				jobj.put("ticketType", item.getTicketType());
				jobj.put("canUse", item.isCanUse());
				jobj.put("rid", item.getRid());
				List<String> orderIdList = item.getOrderIdList();
				JSONArray idListJson = new JSONArray();
				if (orderIdList != null) {
					for (int j = 0; j < orderIdList.size(); j++) {
						idListJson.put(orderIdList.get(j));
					}
				}
				jobj.put("orderIdList", idListJson);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			jsonArray.put(jobj);
		}
		return jsonArray;
	}

	/**
	 * Builds the same request as checkUnionPayStatus with an added "from" field; if that put
	 * fails, the error is only printed and the request is sent without it.
	 */
	public static void queryUpgradeSVip(Context context, int from, HttpRequestHelper.ResultCallback callback) {
		JSONObject jsonObject = VersionManager.getInstance().buildDeviceParams(context, SpAesUtil.getInstance().getUserId(context));
		try {
			jsonObject.put("from", from);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String jsonInfo = PayUtil.xorEncode(jsonObject.toString(), "PAY_KEY_PLACEHOLDER");
		DebugLog.log("PayActivitiesUtil", "queryUpgradeSVip: jsonInfo=" + jsonObject + "\n" + jsonInfo + "\n" + CommonData.UPGRADE_SVIP_URL);
		HttpRequestHelper.getInstance().fetchWithParams(CommonData.UPGRADE_SVIP_URL, jsonInfo, callback);
	}
}
