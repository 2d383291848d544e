/*
 * Runtime exception that carries a string error code alongside the usual message and cause.
 * Enum-based constructors pass the enum's code on to the string-based ones, and constructors
 * without a code fall back to UNKNOW_FAIL. getCustomState returns that code so handlers can put it
 * into a reply.
 */
package com.cytetor.common.exception;

/**
 * 统一异常，携带错误码（未指定时为UNKNOW_FAIL的错误码）
 */
public class UnifyException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	//错误码
	private final String customState;

	public UnifyException(UnifyErrorCode error, String msg) {
		this(error.getCode(), msg);
	}

	/**
	 * Only this enum form takes the enum's default message; the other two use the message the
	 * caller supplies.
	 */
	public UnifyException(UnifyErrorCode error, Throwable cause) {
		this(error.getCode(), error.getMsg(), cause);
	}

	public UnifyException(UnifyErrorCode error, String msg, Throwable cause) {
		this(error.getCode(), msg, cause);
	}

	public UnifyException(String code, String msg) {
		super(msg);
		this.customState = code;
	}

	public UnifyException(String code, Throwable cause) {
		super(cause);
		this.customState = code;
	}

	public UnifyException(String code, String msg, Throwable cause) {
		super(msg, cause);
		this.customState = code;
	}

	public UnifyException(String msg) {
		this(UnifyErrorCode.UNKNOW_FAIL.getCode(), msg);
	}

	public UnifyException(Throwable cause) {
		this(UnifyErrorCode.UNKNOW_FAIL.getCode(), cause);
	}

	public String getCustomState() {
		return customState;
	}
}
