/*
 * Holds one SDK answer: the constructor fixes type and data, and message can only be set later and
 * has no getter here.
 */
package cn.uc.paysdk.face.commons;

/**
 * sdk回调结果：type 100 初始化，101 支付
 */
public class Response {
	private int type;
	private String data;
	private String message;

	public Response(int type, String data) {
		this.type = type;
		this.data = data;
	}

	public int getType() {
		return type;
	}

	public String getData() {
		return data;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
