/*
 * Copies resultStatus and result from Alipay's raw map; either one is null when the map lacks that
 * key.
 */
package com.cytalor.platform.bean;

import java.util.Map;

/**
 * Alipay's answer to payV2.
 */
public class PayResult {
	private String resultStatus;
	private String result;

	public PayResult(Map<String, String> rawResult) {
		resultStatus = rawResult.get("resultStatus");
		result = rawResult.get("result");
	}

	public String getResultStatus() {
		return resultStatus;
	}

	public String getResult() {
		return result;
	}
}
