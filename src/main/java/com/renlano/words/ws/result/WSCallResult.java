/*
 * Base result of a web-service call, a numeric code and a message, both read-only.
 */
package com.renlano.words.ws.result;

public class WSCallResult {

	public int getCode() {
		return code;
	}
	public String getMessage() {
		return message;
	}
	
	private int code;
	private String message;
}
