/*
 * Logs failed checks and caught throwables at error level instead of throwing.
 */
package cn.uc.gamesdk.sa.dateformat;

import cn.uc.gamesdk.sa.log.Logger;

/**
 * 状态检查：只记录不成立的状态，不抛异常，调用方继续执行
 */
public class Preconditions {

	public static void checkState(boolean state) {
		checkState(state, "");
	}

	public static void checkState(boolean state, String message) {
		if (!state) {
			// The exception is built only to carry a stack trace into the log.
			Logger.log("Preconditions", "checkState", "INNER", message, new IllegalStateException(message), 2);
		}
	}

	public static void logThrowable(Throwable t) {
		Logger.log("Preconditions", "logThrowable", "INNER", t.getMessage(), t, 2);
	}
}
