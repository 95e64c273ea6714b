/*
 * Names the calls the pay jar serves and maps a text name back to one.
 */
package cn.uc.paysdk.face;

/**
 * 支付jar包提供的接口，名称与entry.xml中jarApi的name一致
 */
public enum Commands {
	InitSdk, ExitSdk, CheckAndDownload, Pay, ActivityCallback;

	/**
	 * 根据名称查找接口，找不到返回null
	 */
	public static Commands getCommand(String name) {
		for (Commands command : values()) {
			// Case-sensitive; a null name matches nothing.
			if (command.name().equals(name)) {
				return command;
			}
		}
		return null;
	}
}
