/*
 * Lists the shared failure codes, each pairing a six-digit code string with a default Chinese
 * message. UnifyException reads both values, and UNKNOW_FAIL is its fallback when no code is
 * given.
 */
package com.cytetor.common.exception;

/**
 * 统一错误码（ReturnCode为6位数字，成功码000000不在其中）
 */
public enum UnifyErrorCode {
	BUSINESS_FAILD("999001", "业务处理失败"),
	VALIDATE_FAILD("999002", "数据验证失败"),
	NON_DATA("999003", "数据不存在"),
	NETWORK_FAIL("999004", "网络通信失败"),
	NON_INTERFACE("999005", "请求的接口不存在"),
	UNKNOW_FAIL("999999", "未知错误");

	private final String code;
	private final String msg;

	UnifyErrorCode(String code, String msg) {
		this.code = code;
		this.msg = msg;
	}

	public String getCode() {
		return code;
	}

	public String getMsg() {
		return msg;
	}
}
