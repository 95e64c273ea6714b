/*
 * Trims array items and drops blank ones.
 */
package cn.uc.gamesdk.sa.dateformat;

import java.util.ArrayList;
import java.util.List;

public class ArrayUtils {

	/**
	 * 去掉空字符串，如 "".split(",") 得到的 [""]
	 */
	public static String[] removeEmpty(String[] array) {
		List<String> list = new ArrayList<String>();
		for (String item : array) {
			// Items are trimmed both for the test and for the result: ["a ", " ", "b"] gives ["a",
			// "b"].
			if (item.trim().length() > 0) {
				list.add(item.trim());
			}
		}
		return list.toArray(new String[list.size()]);
	}
}
