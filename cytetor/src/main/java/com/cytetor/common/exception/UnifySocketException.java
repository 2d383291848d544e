/*
 * Socket-level failure that can keep the raw request and response texts. A message alone gets
 * UNKNOW_FAIL through the parent's fallback, and a message with a cause is also filed under
 * UNKNOW_FAIL.
 */
package com.cytetor.common.exception;

/**
 * Socket通信异常，可保留请求与响应报文
 */
public class UnifySocketException extends UnifyException {
	private static final long serialVersionUID = 1L;
	//请求报文
	private String request;
	//响应报文
	private String response;

	public UnifySocketException(String msg) {
		super(msg);
	}

	public UnifySocketException(String msg, Throwable cause) {
		super(UnifyErrorCode.UNKNOW_FAIL, msg, cause);
	}

	/**
	 * request and response stay null unless this constructor is used.
	 */
	public UnifySocketException(String msg, Throwable cause, String request, String response) {
		this(msg, cause);
		this.request = request;
		this.response = response;
	}

	public String getRequest() {
		return request;
	}

	public String getResponse() {
		return response;
	}
}
