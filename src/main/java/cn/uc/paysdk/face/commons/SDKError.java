/*
 * Checked exception for SDK failures; code stays 0 when the exception is built from a message
 * alone.
 */
package cn.uc.paysdk.face.commons;

public class SDKError extends Exception {

	private static final long serialVersionUID = 1L;

	private int code;

	public SDKError(String message) {
		super(message);
	}

	public SDKError(String message, int code) {
		super(message);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
