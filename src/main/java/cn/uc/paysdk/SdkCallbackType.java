/*
 * Integer callback type codes: 0 for the activity callback and 1 for a forced-upgrade result.
 */
package cn.uc.paysdk;

public class SdkCallbackType {
	/**
	 * Activity回调
	 */
	public static final int LISTENER_CALLSDKACTIVITY = 0;
		
	/**
	 * 强制升级
	 */
	public static final int RESULT_FORCE_UPGRADE = 1;		
}
