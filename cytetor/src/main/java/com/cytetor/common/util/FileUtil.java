/*
 * Creates the missing parent directories of a file path; a bare file name has no parent, so
 * nothing is created for it.
 */
package com.cytetor.common.util;

import java.io.File;

public class FileUtil {

	/**
	 * 创建文件所在的目录
	 */
	public static void mkdir(String filePath) {
		File parent = new File(filePath).getParentFile();
		if (parent != null) {
			parent.mkdirs();
		}
	}
}
