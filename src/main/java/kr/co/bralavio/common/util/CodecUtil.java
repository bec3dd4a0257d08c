/*
 * Turns bytes into lowercase hex, two digits per byte, so a byte of -1 becomes ff.
 */
package kr.co.bralavio.common.util;

public class CodecUtil {

	public enum CODEC {
		HEXSTR
	}

	public static String getString(byte[] value, CODEC codec) {
		StringBuilder sb = new StringBuilder(value.length * 2);
		for (byte b : value) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

}
