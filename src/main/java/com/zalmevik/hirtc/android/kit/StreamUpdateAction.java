/*
 * Where a stream update goes; BOTH's id 3 is the bitwise union of APP and RTC.
 */
package com.zalmevik.hirtc.android.kit;

public enum StreamUpdateAction {
	/**
	 * 通知应用服务器
	 */
	APP(0X01),

	/**
	 * 通知rtc
	 */
	RTC(0X02),

	/**
	 * 同时通知rtc与应用服务器
	 */
	BOTH(0X03);

	private final int id;

	StreamUpdateAction(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}
}
