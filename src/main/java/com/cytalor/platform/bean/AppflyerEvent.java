/*
 * Names the AppsFlyer events the SDK reports; getEventString gives the name the tracking service
 * receives for each one.
 */
package com.cytalor.platform.bean;

/**
 * The events reported to AppsFlyer, with the names they are tracked under.
 */
public enum AppflyerEvent {
	DAILY_ACTIVE("daily_active"),
	CONSUME_EVENT("consume"),
	PURCHASE_EVENT("af_purchase");

	private final String eventString;

	AppflyerEvent(String eventString) {
		this.eventString = eventString;
	}

	public String getEventString() {
		return eventString;
	}
}
