/*
 * The constructor does all the parsing once; each getter returns null for any key the answer
 * lacked.
 */
package com.cytalor.platform.bean;

import java.util.Map;

/**
 * Alipay's answer to an authorization: the status, and result_code and auth_code from the result
 * text ("k=v&k=v", values in quotes removed when removeBrackets is set).
 */
public class AuthResult {
	private String resultStatus;
	private String resultCode;
	private String authCode;

	public AuthResult(Map<String, String> rawResult, boolean removeBrackets) {
		resultStatus = rawResult.get("resultStatus");
		String result = rawResult.get("result");
		// result must be present, because it is split directly. For
		// result_code="200"&auth_code="abc" with removeBrackets set, resultCode is 200 and
		// authCode is abc. Parts without '=' are skipped, and a later pair with the same key wins.
		for (String pair : result.split("&")) {
			int eq = pair.indexOf('=');
			if (eq < 0) {
				continue;
			}
			String value = pair.substring(eq + 1);
			// A lone quote character both starts and ends with a quote but stays unchanged,
			// because of the length check.
			if (removeBrackets && value.startsWith("\"") && value.endsWith("\"") && value.length() > 1) {
				value = value.substring(1, value.length() - 1);
			}
			if (pair.startsWith("result_code=")) {
				resultCode = value;
			} else if (pair.startsWith("auth_code=")) {
				authCode = value;
			}
		}
	}

	public String getResultStatus() {
		return resultStatus;
	}

	public String getResultCode() {
		return resultCode;
	}

	public String getAuthCode() {
		return authCode;
	}
}
