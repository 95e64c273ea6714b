/*
 * Encodes to one unbroken line and decodes with the platform codec.
 */
package cn.uc.paysdk.utils;

/**
 * Base64编解码，交给android.util.Base64
 */
public class Base64 {
	public static String encodeBase64String(byte[] data) {
		return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
	}

	public static byte[] decode(String data) throws Base64DecoderException {
		try {
			return android.util.Base64.decode(data, android.util.Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			// Decode failures surface as Base64DecoderException with the platform's message.
			throw new Base64DecoderException(e.getMessage());
		}
	}
}
