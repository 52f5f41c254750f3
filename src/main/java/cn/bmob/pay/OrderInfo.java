/*
 * Plain mutable record of one order, holding its id, amount, state, state code, time and card
 * type. Each value is set and read with no checks.
 */
package cn.bmob.pay;

/**
 * 订单信息（BmobPay.queryPay的结果）
 */
public class OrderInfo {

	private String orderId;
	/**
	 * Held as an int, so only whole amounts can be stored.
	 */
	private int money;
	private int orderState;
	private int stateCode;
	/**
	 * Kept as the raw string; no date parsing is done.
	 */
	private String time;
	private String cardType;

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	/** 金额（元） */
	public int getMoney() {
		return money;
	}

	public void setMoney(int money) {
		this.money = money;
	}

	/** 订单状态，0为未支付 */
	public int getOrderState() {
		return orderState;
	}

	public void setOrderState(int orderState) {
		this.orderState = orderState;
	}

	public int getStateCode() {
		return stateCode;
	}

	public void setStateCode(int stateCode) {
		this.stateCode = stateCode;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	/** 充值卡类型（SZX、UNICOM、TELECOM） */
	public String getCardType() {
		return cardType;
	}

	public void setCardType(String cardType) {
		this.cardType = cardType;
	}
}
