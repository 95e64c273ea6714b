/*
 * Computes MD5 hex digests of streams and strings, a signing digest over request parameters, and a
 * file check that compares digests of a file's first and last chunks with values kept in
 * SdkPreference. It also provides a reversible XOR encoding written as four-digit decimal groups.
 * The key tables are turned into int arrays by buildKeys, which chains xorDecode, Base64 decoding
 * and bytesToInt, and those arrays are handed to M9Encrpt. The decrypting methods read the
 * decrypted text back from the input array, dropping its first 8 and last 2 bytes. Every member is
 * static, and the only shared state is constant tables.
 */
package cn.uc.paysdk.utils;

import android.text.TextUtils;

import cn.uc.paysdk.setting.SdkPreference;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SecurityUtil {
	/**
	 * Put in front of each table entry before xorDecode, so a six-digit entry becomes eight
	 * digits: two whole four-digit groups, giving two characters.
	 */
	private static final String xorKey = "00";
	
	// key pairs
	private static final String[] decodeKeys = { "050050", "330050", "120004", "500034", "630050", "560034",
			"000020", "610050", "230050", "480020", "570034", "700004", "680004", "600020", "160020", "570004" };
	/**
	 * encryptBytes and decryptToString use encodeKeys; decodeString and decryptToStringAlt use
	 * decodeKeys.
	 */
	private static final String[] encodeKeys = { "710050", "610004", "370020", "220004", "610020", "120020",
			"500050", "220050", "510020", "390034", "250034", "380050", "370034", "270050", "450034", "440004" };

	/**
	 * Reads in 1 KB blocks until read returns 0 or less. Any exception, including an IOException
	 * from the stream, yields null. The stream is left open for the caller to close.
	 */
	public static String digestStream(InputStream inputStream) {
		try {
			MessageDigest digester = MessageDigest.getInstance("MD5");
			byte[] buffer = new byte[1024];
			int n;
			while ((n = inputStream.read(buffer)) > 0) {
				digester.update(buffer, 0, n);
			}
			byte[] digestBytes = digester.digest();
			return toHex(digestBytes);
		} catch (Exception e) {
			return null;
		}
	}

	private static char[] hexDigits = "0123456789abcdef".toCharArray();

	/**
	 * Writes two lowercase characters per byte, high nibble first; the & 0xf drops the
	 * sign-extended bits, so byte -1 gives "ff".
	 */
	private static String toHex(byte[] bytes) {
		int length = bytes.length;
		char[] hexChars = new char[length * 2];
		int index = 0;
		int charIndex = 0;
		while (index < length) {
			int b = bytes[index];
			hexChars[charIndex++] = hexDigits[b >>> 4 & 0xf];
			hexChars[charIndex++] = hexDigits[b & 0xf];
			index++;
		}
		return new String(hexChars);
	}

	public static boolean isValid(String str) {
		return !TextUtils.isEmpty(str) && str.startsWith("");
	}

	/**
	 * The bytes come from the platform default charset. A null s throws, because getBytes is
	 * called outside the catch. If MD5 is unavailable, the warning is logged and "" is returned.
	 */
	public static String digestString(String s) {
		String encodeStr = "";
		try {
			MessageDigest messagedigest = MessageDigest.getInstance("MD5");
			StringBuilder sb = new StringBuilder();
			messagedigest.reset();
			byte[] bt = messagedigest.digest(s.getBytes());
			sb.setLength(0);
			for (int i = 0; i < bt.length; i++) {
				int j = bt[i] & 0xFF;
				// Pads values below 16 so each byte gives exactly two digits, e.g. 0x0a becomes
				// "0a" rather than "a".
				if (j < 16)
					sb.append('0');
				sb.append(Integer.toHexString(j));
			}
			encodeStr = sb.toString();
		} catch (NoSuchAlgorithmException e) {
			SDKLog.logWarn("static", e.toString());
		}
		return encodeStr;
	}

	/**
	 * The decrypted result is read from data itself, so the caller's array is overwritten. Arrays
	 * shorter than 10 bytes make the String constructor throw.
	 */
	public static String decryptToString(byte data[]) {
		M9Encrpt.decrypt(data, buildKeys(encodeKeys));
		return new String(data, 8, data.length - 10);
	}

	/**
	 * Digests the three strings followed by the sorted "key=value" pairs of the map,
	 * leaving out the "sign" entry.
	 */
	public static String signParams(String first, String second, String third,
			HashMap<String,String> map) {
		// Sorting compares whole "key=value" strings. Example: first "p", second "q", third "r"
		// and map {b=2, a=1, sign=x} digest the string "pqra=1b=2".
		List<String> params = toParamList(map);
		StringBuilder sb = new StringBuilder();
		sb.append(first);
		sb.append(second);
		sb.append(third);
		Collections.sort(params);
		for (String param : params) {
			sb.append(param);
		}
		return digestString(sb.toString());
	}

	private static List<String> toParamList(Map<String, String> map) {
		List<String> params = new ArrayList<String>(map.size());
		Iterator<Map.Entry<String, String>> iterator = map.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, String> entry = iterator.next();
			String value = entry.getValue();
			// Only the exact key "sign" is skipped; a null value is still added, as "key=null".
			if (entry.getKey().equals("sign")) {
				continue;
			}
			params.add(entry.getKey() + "=" + value);
		}
		return params;
	}

	private final static int chunkSize = 5120;

	/**
	 * Compares the digests of the first and the last chunk of the file with the stored ones.
	 * Stores them when overwrite is set or nothing is stored yet.
	 */
	public static boolean verifyFile(String filePath, String key, boolean overwrite) {
		RandomAccessFile randomaccessfile;
		boolean matched = false;
		randomaccessfile = null;
		try {
			randomaccessfile = new RandomAccessFile(filePath, "r");
			long fileLength = randomaccessfile.length();
			// After the length check below, this offset is never negative. For a file of exactly
			// 5120 bytes, the head and tail chunks are the same bytes.
			long tailOffset = fileLength - chunkSize;
			if (fileLength < chunkSize)
				return false;
			if (tailOffset < 0L) {
				return false;
			}
			byte headBytes[] = new byte[chunkSize];
			byte tailBytes[] = new byte[chunkSize];
			if (randomaccessfile.read(headBytes) == -1) {

				return matched;
			}

			// The digest is taken over the Base64 text of the chunk, not over its raw bytes.
			String headDigest = digestString(Base64.encodeBase64String(headBytes));
			SDKLog.logDebug(key + "", headDigest);
			// With overwrite, the head digest is stored unconditionally. Otherwise an empty stored
			// value is filled in, and a mismatch fails before the tail is read.
			if (overwrite)
				SdkPreference.saveHeadDigest(key, headDigest);
			else {
				String savedHead = SdkPreference.getHeadDigest(key);
				if (TextUtils.isEmpty(savedHead))
					SdkPreference.saveHeadDigest(key, headDigest);
				else if (!savedHead.equals(headDigest))
					return false;
			}
			randomaccessfile.seek(tailOffset);
			if (randomaccessfile.read(tailBytes) == -1) {

				return matched;
			}

			String base64 = Base64.encodeBase64String(tailBytes);
			SDKLog.logDebug("Base64-2", base64);
			String tailDigest = digestString(base64);
			SDKLog.logDebug("", tailDigest);
			// With overwrite, the check always passes once both digests are stored.
			if (overwrite) {
				SdkPreference.saveTailDigest(key, tailDigest);
				return true;
			} 

			// When nothing is stored yet, the first run records the tail digest and passes; later
			// runs must match it.
			String savedTail = SdkPreference.getTailDigest(key);
			if (TextUtils.isEmpty(savedTail)) {
				SdkPreference.saveTailDigest(key, tailDigest);
				return true;
			}

			matched = savedTail.equals(tailDigest);
			return matched;
		} catch (IOException ioexception) {
			ioexception.printStackTrace();
		} finally{
			// Runs on every return path, so the file is closed even after an early return.
			if (randomaccessfile != null)
				try {
					randomaccessfile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
		return matched;
	}


	/**
	 * Parses each four-digit decimal group and XORs it with the key, cycling through the key's
	 * characters. Digits past the last full group are ignored, and a group that is not a number
	 * throws NumberFormatException. Example: "0032" with key "A" gives 32 ^ 65 = 97, which is 'a'.
	 */
	public static String xorDecode(String str,String key){
		char[] chars = new char[str.length() / 4];
		int count = 0;
		for (int i = 0; i < str.length() / 4; i++) {
			if (count == key.length())
				count = 0;
			chars[i] = (char) (Integer.parseInt(str.substring(i * 4, i * 4 + 4)) ^ key
					.charAt(count));
			count++;
		}
		String decoded = "";
		for (int i = 0; i < str.length() / 4; i++) {
			decoded += chars[i];
		}
		return decoded;
	}

	/**
	 * The inverse of xorDecode: each character is XORed with the cycling key and written as a
	 * zero-padded four-digit decimal. Example: 'a' with key "A" gives 97 ^ 65 = 32, written as
	 * "0032".
	 */
	public static String xorEncode(String str, String key) {
		int keyPos = 0;
		int[] codes = new int[str.length()];
		for (int i = 0; i < str.length(); i++) {
			if (keyPos == key.length())
				keyPos = 0;
			codes[i] = str.charAt(i) ^ key.charAt(keyPos);
			keyPos++;
		}
		String encoded = "";
		String group = "";
		for (int i = 0; i < str.length(); i++) {
			if (codes[i] < 10) {
				group = "000" + codes[i];
			} else if (codes[i] < 100) {
				group = "00" + codes[i];
			} else if (codes[i] < 1000) {
				group = "0" + codes[i];
			} else {
				group = "" + codes[i];
			}
			encoded += group;
		}
		return encoded;
	}
	
	/**
	 * Turns each encoded key string into an int.
	 */
	private static int[] buildKeys(String keys[]) {
		// For each entry: add the prefix, xorDecode it, wrap it as "AAAA" + text + "==",
		// Base64-decode it, and read the first four bytes as an int. A decode failure is only
		// logged, which leaves bytes null for bytesToInt.
		int[] rn = new int[keys.length];
		for (int i = 0; i < keys.length; i++) {
			byte[] bytes = null;
			String key = keys[i];
			key = xorDecode(xorKey + key, "uc");
			key = "AAAA" + key + "==";
			try {
				bytes = Base64.decode(key);
			} catch (Base64DecoderException ex) {
				SDKLog.logWarn("getDecodeKey", ex.getMessage());
			}
			rn[i] = bytesToInt(bytes);
		}
		return rn;
	}
	 

	/**
	 * Reads the first four bytes as a big-endian int.
	 */
	private static int bytesToInt(byte[] bytes) {
		// Needs at least four bytes; {0, 0, 1, 2} gives 258.
		int addr = 0;
		for (int i = 0; i < 4; i++) {
			addr <<= 8;
			addr |= (bytes[i] & 0xFF);
		}
		return addr;
	}
	
	/**
	 * Decrypts the ISO-8859-1 bytes of the string; returns it unchanged on failure.
	 */
	public static String decodeString(String orig){
		// ISO-8859-1 turns each char into exactly one byte. On any exception the trace is printed
		// and the original string is returned.
		String ret = orig;
		try {
			byte[] origData = orig.getBytes("ISO-8859-1");
			M9Encrpt.decrypt(origData, buildKeys(decodeKeys));
			int validDataLen = origData.length - 10;
			ret =  new String(origData,8, validDataLen);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * Same steps as decryptToString, but with decodeKeys. Unlike decodeString, it takes bytes,
	 * overwrites them, and lets exceptions propagate.
	 */
	public static String decryptToStringAlt(byte data[]) {
		M9Encrpt.decrypt(data, buildKeys(decodeKeys));
		return new String(data, 8, data.length - 10);
	}
	
	
	public static byte[] encryptBytes(String text){
		// The text is converted with the platform default charset, and the 5 is passed through to
		// M9Encrpt as it stands.
		return M9Encrpt.encrypt(5,  text.getBytes(), buildKeys(encodeKeys));
	}
}
