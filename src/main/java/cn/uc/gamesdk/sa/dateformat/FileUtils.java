/*
 * File helpers that swallow failures: I/O errors are logged through Preconditions and failed
 * deletes are ignored, so callers get no signal of failure.
 */
package cn.uc.gamesdk.sa.dateformat;

import cn.uc.paysdk.utils.StreamUtil;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtils {

	public static boolean fileExists(String path) {
		return new File(path).exists();
	}

	public static void ensureDir(String path) {
		new File(path).mkdirs();
	}

	/**
	 * 删除目录下的所有内容，保留目录
	 */
	public static void clearDir(String path) {
		// listFiles returns null for a plain file or a missing path, which ends the recursion
		// through deleteDir.
		File[] files = new File(path).listFiles();
		if (files != null) {
			for (File file : files) {
				deleteDir(file.getPath());
			}
		}
	}

	public static void deleteDir(String path) {
		// Contents go first because File.delete removes a directory only when it is empty.
		clearDir(path);
		new File(path).delete();
	}

	public static void closeQuietly(Closeable closeable) {
		StreamUtil.closeQuietly(closeable);
	}

	public static void writeBytes(String path, byte[] data) {
		FileOutputStream out = null;
		try {
			// Creates or truncates the file; on a write error the file may be left partly written.
			out = new FileOutputStream(path);
			out.write(data);
		} catch (IOException e) {
			Preconditions.logThrowable(e);
		} finally {
			closeQuietly(out);
		}
	}

	public static void copyFile(String srcPath, String destPath) {
		FileInputStream in = null;
		FileOutputStream out = null;
		try {
			in = new FileInputStream(srcPath);
			out = new FileOutputStream(destPath);
			StreamUtil.copy(in, out);
		} catch (IOException e) {
			Preconditions.logThrowable(e);
		} finally {
			closeQuietly(in);
			closeQuietly(out);
		}
	}
}
