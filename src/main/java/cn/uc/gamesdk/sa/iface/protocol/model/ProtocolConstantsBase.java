/*
 * Names shared by the request protocol: the JSON field names of a response envelope, the numeric
 * result codes carried in state.code, and the service method names. ResponseData.parseFrom reads
 * the envelope as state.code and state.msg. Protocol success is code 1, unlike the SDK-level
 * success status 0 in UCGameSDKStatusCode.
 */
package cn.uc.gamesdk.sa.iface.protocol.model;

/**
 * 协议常量
 *
 */
public class ProtocolConstantsBase {

	/**
	 * Literal text of an empty JSON object.
	 */
	public static final String EMPTY_JSONOBJ = "{}";

	/**
	 * 请求响应数据结构里的字段名
	 */
	public static final String RES_DATA 			= "data";
	/**
	 * Name of the object that holds the code and msg fields below; the data field sits beside it
	 * at the top level.
	 */
	public static final String RES_STATE 			= "state";
	public static final String RES_STATE_CODE   	= "code";
	public static final String RES_STATE_MSG    	= "msg";

	/***************  返回值常量  ***********************************/
	/**
	 *  执行成功
	 */
	public static final int RES_CODE_SUCC = 1;

	/**
	 * 忙  --> 网络忙
	 */
	public static final int RES_CODE_NET_BUSY = 99;
	
	/**
	 * 忙  -->系统 忙
	 */
	public static final int RES_CODE_SYSTEM_BUSY = 98;

	/**
	 * 请求参数错误
	 */
	public static final int RES_CODE_PARAM_ERROR = 10;

	
	/**************  核心接口  ********************************************/
	/**
	 * 配置参数检测
	 */
	public static final String SERVICE_BASE_CONFIG_CHECK = "base.config.check";
	/**
	 * 渠道检查
	 */
	public static final String SERVICE_BASE_CHANNEL_CHECK = "base.channel.check";
	
	/**
	 * 升级检查
	 */
	public static final String SERVICE_UPDATE_MODULE_CHECK="update.module.check";
	
	/**
	 * 上传日志
	 */
	public static final String SERVICE_LOG_COLLECT="sg.log.collect";
	public static final String SERVICE_RES_PKGINFO_GET = "res.pkginfo.get";

	/**
	 * 获取消息列表
	 */
	public static final String SERVICE_MSG_LIST_GET = "msg.list.get";
	
	
	/**************  游戏接口  **********************************************/
	/**
	 * 游戏数据接口
	 */
	public static final String SERVICE_UCID_GAME_GAMEDATA = "ucid.game.gameData";
	/**
	 * 公告 获取接口
	 */
	public static final String SERVICE_BOARD_LIST_QUERY = "board.list.query";
	/**
	 * 查询用户昵称
	 */
	public static final String SERVICE_USER_NICKNAME_QUERY = "user.nickname.query";

}
