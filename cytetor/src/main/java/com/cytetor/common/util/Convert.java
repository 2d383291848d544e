/*
 * Formats a date with a new SimpleDateFormat on every call, so no formatter instance is shared
 * between calls.
 */
package com.cytetor.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Convert {

	/**
	 * 按格式(如yyyyMMdd)格式化日期
	 */
	public static String toString(Date date, String pattern) {
		return new SimpleDateFormat(pattern).format(date);
	}
}
