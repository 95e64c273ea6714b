/*
 * Checked exception type carrying an optional detail message, with nothing else added.
 */
package cn.uc.paysdk.utils;

public class Base64DecoderException extends Exception {

	public Base64DecoderException() {
	}

	public Base64DecoderException(String info) {
		super(info);
	}

	private static final long serialVersionUID = 1L;

}
