/*
 * Parses a payment result map into status, result and memo, then unpacks the JSON in result to
 * expose trade numbers, timestamp, total amount and signature. resultCode and resultType are not
 * parsed; they default to 0 and change only through their setters.
 */
package com.galtenor.kxqp.pay.ali;

import android.text.TextUtils;

import java.util.Map;

import org.json.JSONObject;

public class PayResult {
	private String resultStatus;
	private String result;
	private String memo;
	private String tradeNo;//支付宝交易号
	private String outTradeNo;//商户交易号
	private String timestamp;//交易时间
	private String totalAmount;//交易总金额
	private String tradeAppPayResponse;
	private String sign;
	private int resultCode;
	private int resultType;


	public PayResult() {

	}

	/**
	 * A null map leaves every field null, and keys other than resultStatus, result and memo are
	 * ignored.
	 */
	public PayResult(Map<String, String> rawResult) {
		if (rawResult == null) {
			return;
		}

		String tempStatus;

		for (String key : rawResult.keySet()) {
			if (TextUtils.equals(key, "resultStatus")) {
				tempStatus = rawResult.get(key);
				resultStatus = tempStatus;
			} else if (TextUtils.equals(key, "result")) {
				result = rawResult.get(key);
			} else if (TextUtils.equals(key, "memo")) {
				memo = rawResult.get(key);
			}
		}
		// JSONObject.get throws on a missing key. The catch then stops parsing and leaves the
		// remaining fields null. The nested response is skipped when it reads "null", which
		// String.valueOf gives for JSONObject.NULL.
		if (!TextUtils.isEmpty(result)) {
			try {
				JSONObject resultJson = new JSONObject(result);
				// String.valueOf turns a nested JSONObject back into text, which is parsed again
				// below.
				tradeAppPayResponse = String.valueOf(resultJson.get("alipay_trade_app_pay_response"));
				sign = String.valueOf(resultJson.get("sign"));
				if (!TextUtils.isEmpty(tradeAppPayResponse) && !tradeAppPayResponse.equalsIgnoreCase("null")) {
					JSONObject payJson = new JSONObject(tradeAppPayResponse);
					tradeNo = String.valueOf(payJson.get("trade_no"));
					outTradeNo = String.valueOf(payJson.get("out_trade_no"));
					timestamp = String.valueOf(payJson.get("timestamp"));
					totalAmount = String.valueOf(payJson.get("total_amount"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	public int getResultCode() {
		return resultCode;
	}

	public void setResultCode(int resultCode) {
		this.resultCode = resultCode;
	}

	public int getResultType() {
		return resultType;
	}

	public void setResultType(int resultType) {
		this.resultType = resultType;
	}

	public String getTotalAmount() {
		return totalAmount;
	}

	public String getTradeNo() {
		return tradeNo;
	}

	public String getOutTradeNo() {
		return outTradeNo;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public String getSign() {
		return sign;
	}

	public String getTradeAppPayResponse() {
		return tradeAppPayResponse;
	}

	public String getResult() {
		return result;
	}

	public String getResultStatus() {
		return resultStatus;
	}

	@Override
	public String toString() {
		return "PayResult{" +
				"resultStatus='" + resultStatus + '\'' +
				", result='" + result + '\'' +
				", memo='" + memo + '\'' +
				", aliTrade='" + tradeNo + '\'' +
				", ourTrade='" + outTradeNo + '\'' +
				", timestamp='" + timestamp + '\'' +
				", sign='" + sign + '\'' +
				'}';
	}
}
