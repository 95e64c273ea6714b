/*
 * Compares dotted version strings field by field.
 */
package cn.uc.paysdk.utils;

public class CommonUtil {
	/**
	 * 比较点分版本号，如3.3.0与3.2.10；返回负数、0或正数
	 */
	public static int compareVersion(String first, String second) {
		String[] a = first.split("\\.");
		String[] b = second.split("\\.");
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			// Missing fields count as 0, so "1.0" equals "1"; a non-numeric field throws
			// NumberFormatException.
			int x = i < a.length ? Integer.parseInt(a[i].trim()) : 0;
			int y = i < b.length ? Integer.parseInt(b[i].trim()) : 0;
			if (x != y) {
				return x < y ? -1 : 1;
			}
		}
		return 0;
	}
}
