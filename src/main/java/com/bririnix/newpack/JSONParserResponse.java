package com.bririnix.newpack;

import org.json.JSONObject;

/**
 * Outcome of one JSONParser request: the decoded object, the HTTP status code and, on failure,
 * the name of the exception. Unset values stay null, 0 and null.
 */
public class JSONParserResponse {

	private JSONObject resultJSONObject;
	/**
	 * Stays 0 while unset; no HTTP status is 0, so 0 tells a missing response apart from a real
	 * code.
	 */
	private int statusCode;
	private String error;

	public JSONObject getResultJSONObject() {
		return resultJSONObject;
	}

	public void setResultJSONObject(JSONObject resultJSONObject) {
		this.resultJSONObject = resultJSONObject;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	public void setError(String error) {
		this.error = error;
	}

}
