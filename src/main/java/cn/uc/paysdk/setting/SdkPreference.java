/*
 * Keeps pay SDK settings in one private SharedPreferences file; digest keys join a fixed prefix
 * and a caller-given name, one head and one tail value per name.
 */
package cn.uc.paysdk.setting;

import android.content.Context;
import android.content.SharedPreferences;

import cn.uc.paysdk.SharedVars;

/**
 * 支付SDK的设置：资源标识，及各入口odex文件首尾块的摘要
 */
public class SdkPreference {
	private static final String PREF_NAME = "cn.uc.paysdk.pref";
	private static final String KEY_RESOURCE_FLAG = "resource_flag";
	private static final String KEY_HEAD_DIGEST = "head_digest_";
	private static final String KEY_TAIL_DIGEST = "tail_digest_";

	private static SharedPreferences getPreferences() {
		// SharedVars.context must be set before any method here is used.
		return SharedVars.context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	private static String getString(String key) {
		// A key never saved reads as "", the same as a saved empty string.
		return getPreferences().getString(key, "");
	}

	private static void putString(String key, String value) {
		// commit writes to disk before returning, so the value is kept even if the process ends
		// right after.
		getPreferences().edit().putString(key, value).commit();
	}

	public static String getResourceFlag() {
		return getString(KEY_RESOURCE_FLAG);
	}

	public static void setResourceFlag(String flag) {
		putString(KEY_RESOURCE_FLAG, flag);
	}

	public static String getHeadDigest(String key) {
		return getString(KEY_HEAD_DIGEST + key);
	}

	public static void saveHeadDigest(String key, String digest) {
		putString(KEY_HEAD_DIGEST + key, digest);
	}

	public static String getTailDigest(String key) {
		return getString(KEY_TAIL_DIGEST + key);
	}

	public static void saveTailDigest(String key, String digest) {
		putString(KEY_TAIL_DIGEST + key, digest);
	}
}
