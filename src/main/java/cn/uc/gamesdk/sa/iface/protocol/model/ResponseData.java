/*
 * Base for parsed server responses. parseFrom pulls the status code and message out of the
 * response's state object, and success() compares that code with the protocol success value 1. The
 * TYPE constants number the response kinds.
 */
package cn.uc.gamesdk.sa.iface.protocol.model;

import org.json.JSONObject;

/**
 * 请求响应数据结构
 *
 */
public abstract class ResponseData {

	/**
	 * 渠道检查
	 */
	public static final int TYPE_CHANNEL_CHECK = 1;
	
	/**
	 * 升级检查
	 */
	public static final int TYPE_UPGRADE_CHECK = 3;
	
	/**
	 * 上传日志
	 */
	public static final int TYPE_UPLOAD_LOG = 2;
	
	/**
	 * 资源升级检查
	 */
	public static final int TYPE_RES_UPGRADE_CHECK = 6;
	
	public static final int TYPE_MSG_LIST = 5;
	
	/**
	 * 服务端配置接口检测
	 */
	public static final int TYPE_CONFIG_CHECK = 4;
	/**
	 * 协议定义的code
	 */
	public int mCode = 0;
	
	/**
	 * 协议定义的msg
	 */
	public String mMsg;

	/**
	 * 根据json结果对象，解析请求返回的结果。
	 * <br/>true:解析成功，false:解析失败
	 */
	public boolean parseFrom(JSONObject json) {
		// Without a state object, parsing fails and any earlier code and message are kept.
		JSONObject jstate = json.optJSONObject(ProtocolConstantsBase.RES_STATE);
		if (jstate == null) {
			return false;
		}
		// A missing code reads as 0, so success() stays false; {"state":{"code":1}} makes it true.
		mCode = jstate.optInt(ProtocolConstantsBase.RES_STATE_CODE);
		mMsg = jstate.optString(ProtocolConstantsBase.RES_STATE_MSG);
		return true;
	}
	
	/** 
	 * 判断调用是否成功
	 */
	public boolean success() {
		// mCode starts at 0, so this stays false until a state with code 1 has been parsed.
		return mCode == ProtocolConstantsBase.RES_CODE_SUCC;
	}
	
	/**
	 * 调用返回的消息
	 */
	public String message() {
		return mMsg;
	}

}
