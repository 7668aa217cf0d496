/*
 * Holds one payment's flag, payable amount, original amount and order content as strings; the
 * order type is set separately after construction, and toString prints every field.
 */
package com.galtenor.kxqp.pay.ali;

public class PayBean {
	/**
	 * Null until setOrderType is called.
	 */
	String orderType;
	String flag;
	String needPayMoney;
	/**
	 * Always "" from the constructor and has no accessor here, so it only appears in toString.
	 */
	String favourableMoney;//优惠的钱数
	String originMoney;//原始金额
	String orderContent;

	public PayBean(String flag, String needPayMoney, String originMoney, String orderContent) {
		this.flag = flag;
		this.needPayMoney = needPayMoney;
		this.favourableMoney = "";
		this.originMoney = originMoney;
		this.orderContent = orderContent;
	}

	public String getFlag() {
		return flag;
	}

	public String getNeedPayMoney() {
		return needPayMoney;
	}

	public String getOriginMoney() {
		return originMoney;
	}

	public String getOrderContent() {
		return orderContent;
	}

	public String getOrderType() {
		return orderType;
	}

	public void setOrderType(String orderType) {
		this.orderType = orderType;
	}

	@Override
	public String
	toString() {
		return "PayBean{" +
				"flag='" + flag + '\'' +
				", needPayMoney='" + needPayMoney + '\'' +
				", favourableMoney='" + favourableMoney + '\'' +
				", originMoney='" + originMoney + '\'' +
				", orderContent='" + orderContent + '\'' +
				", orderType='" + orderType + '\'' +
				'}';
	}
}
