/*
 * Writes SDK messages to the Android log under one tag.
 */
package cn.uc.gamesdk.sa.log;

import android.util.Log;

/**
 * 游戏SDK日志，写到Android日志
 */
public class Logger {
	private static final String TAG = "UCGameSDK";

	/**
	 * level：1 信息，2 错误
	 */
	public static void log(String clazz, String method, String type, String message, Throwable t, int level) {
		// For example ("A", "b", "INNER", "m", t, 2) logs "[INNER]A.b: m" with Log.e; any level
		// below 2 goes to Log.i.
		String msg = "[" + type + "]" + clazz + "." + method + ": " + message;
		if (level >= 2) {
			Log.e(TAG, msg, t);
		} else {
			Log.i(TAG, msg, t);
		}
	}

	public static void info(String clazz, String method, String message) {
		log(clazz, method, "INFO", message, null, 1);
	}
}
