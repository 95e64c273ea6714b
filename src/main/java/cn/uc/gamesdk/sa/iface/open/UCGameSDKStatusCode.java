/*
 * Integer status codes: 0 for success and negative values for the failure cases.
 */
package cn.uc.gamesdk.sa.iface.open;

/**
 * 状态码
 *
 */
public class UCGameSDKStatusCode {

	/**
	 * 失败
	 */
	public static final int FAIL = -2;

	/**
	 * 成功
	 */
	public static final int SUCCESS = 0;
	
	/**
	 * 未初始化SDK
	 */
	public static final int NO_INIT = -10;

	/**
	 * 初始化失败
	 */
	public static final int INIT_FAIL = -100;
	
	/**
	 * The private constructor keeps the class a holder of constants only.
	 */
	private UCGameSDKStatusCode() {
		
	}
}
