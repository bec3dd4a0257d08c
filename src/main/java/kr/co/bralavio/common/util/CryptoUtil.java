/*
 * Thin JDK wrappers: SHA-1 digests, returned raw or as 40 hex characters via CodecUtil, and
 * HMAC-SHA256 keyed by the UTF-8 bytes of a string key.
 */
package kr.co.bralavio.common.util;

import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtil {

	public static byte[] doHashSHA1(byte[] value) throws Exception {
		return MessageDigest.getInstance("SHA-1").digest(value);
	}

	public static String doHashSHA1String(byte[] value) throws Exception {
		return CodecUtil.getString(doHashSHA1(value), CodecUtil.CODEC.HEXSTR);
	}

	public static byte[] doHmac(byte[] value, String key) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA256"));
		return mac.doFinal(value);
	}

}
