/*
 * Static wrappers over Android log levels that emit only while the shared debug flag is on.
 */
package cn.uc.paysdk.utils;

import android.util.Log;

import cn.uc.paysdk.SharedVars;

public class SDKLog {
	public static void logDebug(String tag, String message) {
		// Callers still build the message argument even when logging is off.
		if (SharedVars.debugMode) {
			Log.d(tag, message);
		}
	}

	public static void logVerbose(String tag, String message) {
		if (SharedVars.debugMode) {
			Log.v(tag, message);
		}
	}

	public static void logWarn(String tag, String message) {
		if (SharedVars.debugMode) {
			Log.w(tag, message);
		}
	}

	public static void logError(String tag, String message) {
		if (SharedVars.debugMode) {
			Log.e(tag, message);
		}
	}
}
