/*
 * Holds the outcome of one API call: the raw body text, a success flag, the retry count and the
 * details shown or used when the call fails. The one-string constructor reads the body itself,
 * while the other constructors build failure results from a message instead of a body.
 */
package com.fenvolia.web;

import android.content.Intent;

import com.fenvolia.intents.library.R;

public class HttpResult {
	/**
	 * Result code that marks an invalid-authorization response, set by the body constructor.
	 */
	public static int RESULT_CODE_AUTH=31231;
	private String result;
	private int retries;
	private boolean success;
	private Integer errorPreference;
	private String errorMessage;
	private Intent errorIntent;
	private int resultCode;
	/**
	 * Success means the body contains the text "code":200 anywhere. A body containing the
	 * invalid_auth error type gets an authorization message, an error preference and
	 * RESULT_CODE_AUTH; otherwise resultCode stays 0.
	 */
	public HttpResult(String result) {
		super();
		this.result = result;
		this.success=(result!=null && result.contains("\"code\":200"));
		if(result!=null && result.contains("\"errorType\":\"invalid_auth\"")){
			this.errorMessage="Invalid or Absent authorization from Foursquare. Touch here to authorize.";
			this.errorPreference=R.string.settings_notification_unknown_error;
			this.resultCode=RESULT_CODE_AUTH;
		}
	}
	public HttpResult(String result, Intent errorIntent) {	
		this(result, errorIntent, null);
	}
	/**
	 * Uses an empty Intent as the error intent.
	 */
	public HttpResult(String result, Integer errorPreference) {	
		this(result, new Intent(), errorPreference);
	}
	/**
	 * Here the string is stored as the error message, not as the body, so getResult() returns null
	 * and isSuccess() returns false.
	 */
	public HttpResult(String result, Intent errorIntent, Integer errorPreference) {
		super();
		this.result = null;
		this.retries=0;
		this.success=false;
		this.errorMessage = result;
		this.errorIntent = errorIntent;
		this.errorPreference = errorPreference;
	}
	public void setRetries(int retries) {
		this.retries = retries;
	}
	public int getRetries() {
		return retries;
	}
	public void setResult(String result) {
		this.result = result;
	}
	public String getResult() {
		return result;
	}
	public void setSuccess(boolean success) {
		this.success = success;
	}
	public boolean isSuccess() {
		return success;
	}
	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorIntent(Intent errorIntent) {
		this.errorIntent = errorIntent;
	}

	public Intent getErrorIntent() {
		return errorIntent;
	}
	public void setErrorPreference(Integer errorPreference) {
		this.errorPreference = errorPreference;
	}
	public Integer getErrorPreference() {
		return errorPreference;
	}
	public int getResultCode() {
		return resultCode;
	}
	public void setResultCode(int resultCode) {
		this.resultCode = resultCode;
	}
	
	
}
