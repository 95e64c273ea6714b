/*
 * Frames data with a header and checksum, then XORs the whole frame, header included, with a
 * key-driven stream.
 */
package cn.uc.paysdk.utils;

/**
 * 对称加密：数据前加8字节头（标识、版本、长度），后加2字节校验和，
 * 再与由16个密钥生成的字节流异或，原地解密
 */
public class M9Encrpt {
	private static final int HEAD_LEN = 8;
	private static final int TAIL_LEN = 2;

	public static byte[] encrypt(int version, byte[] data, int[] keys) {
		byte[] rn = new byte[HEAD_LEN + data.length + TAIL_LEN];
		rn[0] = 'M';
		rn[1] = '9';
		rn[2] = (byte) version;
		int sum = 0;
		for (int i = 0; i < 4; i++) {
			// Byte 3 stays 0; the length goes big-endian in bytes 4 to 7: data {1, 2} gives
			// 0,0,0,2 there and a tail of 0,3.
			rn[4 + i] = (byte) (data.length >>> (24 - 8 * i));
		}
		for (byte b : data) {
			sum += b & 0xFF;
		}
		System.arraycopy(data, 0, rn, HEAD_LEN, data.length);
		rn[rn.length - 2] = (byte) (sum >>> 8);
		rn[rn.length - 1] = (byte) sum;
		decrypt(rn, keys);
		return rn;
	}

	/**
	 * 异或的字节流只取决于密钥与位置，加密与解密是同一运算
	 */
	public static void decrypt(byte[] data, int[] keys) {
		int state = 0;
		for (int i = 0; i < data.length; i++) {
			// Needs at least one key when data is non-empty.
			state = state * 31 + keys[i % keys.length] + i;
			data[i] ^= (byte) (state ^ (state >>> 8));
		}
	}
}
