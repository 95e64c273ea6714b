/*
 * Command names, a Bundle key and numeric listener identifiers shared with the SDK's callers.
 */
package cn.uc.gamesdk.sa.iface.open;

/**
 * 常量
 *
 */
public class SDKConst {
	public static final String EXEC_UPLOAD_BOARD_DATA = "exec_upload_board_data";
	public static final String KEY_UPLOAD_BOARD_DATA_JSON = "key_upload_board_data_json";

	
	public static final String EXEC_OPEN_BOARD = "exec_open_board";
	
	/**
	 * These two distinct ids keep the SDK-init listener and the pay-init listener apart.
	 */
	public static final int SDK_INIT_LISTENER 	= 0X00;
	public static final int PAY_INIT_LISTENER 	= 0X01;
}
