/*
 * Streams a file through SecurityUtil.digestStream to get its MD5. Any IOException is logged
 * through Preconditions and null is returned instead.
 */
package cn.uc.gamesdk.sa.dateformat;

import cn.uc.paysdk.utils.SecurityUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class Md5Utils {

	/**
	 * 文件的md5，小写十六进制，与modules.list中一致；读取失败返回null
	 */
	public static String md5(File file) {
		FileInputStream in = null;
		try {
			in = new FileInputStream(file);
			return SecurityUtil.digestStream(in);
		} catch (IOException e) {
			Preconditions.logThrowable(e);
			return null;
		} finally {
			// The finally block runs after the return and after the catch alike, so the stream is
			// closed on both paths.
			FileUtils.closeQuietly(in);
		}
	}
}
