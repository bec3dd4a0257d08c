/*
 * Produces and checks license signatures. Each signature is an HMAC over the license's compact
 * JSON, given as a hex string. The HMAC key is derived from the signer's key plus a fixed salt by
 * repeated SHA-1 hashing, and it is recomputed on every call. The signer key is read from the
 * first line of a key file, with a built-in key as fallback. getInstance caches one signer made
 * from the default relative path.
 */
package kr.co.bralavio.support.license;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.UnsupportedEncodingException;

import kr.co.bralavio.common.util.CodecUtil;
import kr.co.bralavio.common.util.CryptoUtil;
import kr.co.bralavio.common.util.IOUtil;
import kr.co.bralavio.support.license.model.License;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmartLicenseSigner {

	private static final Logger logger = LoggerFactory.getLogger(SmartLicenseSigner.class);

	/**
	 * A relative path, resolved against the process working directory.
	 */
	private static final String _KEY_FILENAME = "license" + File.separator + "license.key";

	/**
	 * Compact, non-indented output keeps the signed text fixed for a given license. The property
	 * orders declared on License keep the field sequence fixed. Changing this configuration
	 * changes every signature, so existing sign files would stop matching.
	 */
	private static ObjectMapper _MAPPER = new ObjectMapper();

	static {
		_MAPPER.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		_MAPPER.configure(SerializationFeature.INDENT_OUTPUT, false);
	}

	/**
	 * The derived key is rebuilt from this field on each sign call, so setSingKey takes effect at
	 * once.
	 */
	String signKey;

	public SmartLicenseSigner(String signKey) {
		super();
		this.signKey = signKey;
	}

	public String getSingKey() {
		return signKey;
	}

	public void setSingKey(String signKey) {
		this.signKey = signKey;
	}

	/**
	 * Returns the hex HMAC, or null if hashing or encoding throws. If serialization fails,
	 * normalize yields "", and the empty text is signed rather than the call failing.
	 */
	public String sign(License license) {

		if (logger.isDebugEnabled()) {

			logger.debug("Start::sign()");
			try {
				logger.debug("  > license : " + _MAPPER.writeValueAsString(license));
			} catch (Exception e) {
				logger.debug("  > license : " + license);
			}

		}

		String value = null;

		String plainText = normalize(license);
		String key = derivateKey("C&CM");

		byte[] plainBytes;
		try {
			// Explicit UTF-8 makes non-ASCII values produce the same bytes on every platform; the
			// platform default is used only if UTF-8 is unavailable.
			plainBytes = plainText.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			logger.warn("UTF-8 unsupported!");
			plainBytes = plainText.getBytes();
		}

		try {
			byte[] signValue = CryptoUtil.doHmac(plainBytes, key);
			value = CodecUtil.getString(signValue, CodecUtil.CODEC.HEXSTR);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}

		if (logger.isDebugEnabled()) {
			logger.debug("End::sign()");
		}

		return value;
	}

	/**
	 * Recomputes the signature and compares it with signValue, ignoring case.
	 */
	public boolean verify(License license, String signValue) {

		if (logger.isDebugEnabled()) {

			logger.debug("Start::verify()");
			logger.debug("  > signValue : " + signValue);

			try {
				logger.debug("  > license : " + _MAPPER.writeValueAsString(license));
			} catch (Exception e) {
				logger.debug("  > license : " + license);
			}

		}

		boolean verify = false;

		String newSignValue = sign(license);
		verify = newSignValue.equalsIgnoreCase(signValue);

		if (logger.isDebugEnabled()) {

			logger.debug("Signed Value from license : " + newSignValue);
			logger.debug("  > RV(verify) : " + verify);

			logger.debug("End::verify()");
		}

		return verify;
	}

	private String normalize(License license) {
		try {
			return _MAPPER.writeValueAsString(license);
		} catch (Exception e) {
			logger.warn("Normalization failed! Cause: ", e);
		}

		return "";
	}

	/**
	 * The bytes of signKey + salt (UTF-8) are hashed nine times in the loop (i = 0 to 8).
	 * doHashSHA1String then applies one more SHA-1 and renders the result as a string, so ten
	 * hashes in total. A null signKey concatenates as "null". Returns null if any step throws.
	 */
	private String derivateKey(String salt) {
		byte[] key = null;

		String derivateKey = null;

		try {

			key = (signKey + salt).getBytes("UTF-8");

			for (int i = 0; i < 9; i++) {
				key = CryptoUtil.doHashSHA1(key);
			}

			derivateKey = CryptoUtil.doHashSHA1String(key);

		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}

		return derivateKey;
	}

	public static SmartLicenseSigner createSigner() {
		return createSigner(_KEY_FILENAME);
	}

	/**
	 * Created lazily on first use and then kept. Later edits to the key file are not picked up,
	 * and the lazy check is not synchronized.
	 */
	static SmartLicenseSigner _INSTANCE;
	public static SmartLicenseSigner getInstance() {
		if (_INSTANCE == null) {
			_INSTANCE = createSigner();
		}
		return _INSTANCE;
	}

	/**
	 * Reads the first line of the key file, trimmed. A missing or empty file, or any read error,
	 * falls back to the built-in key, so the result is never null.
	 */
	public static SmartLicenseSigner createSigner(String keyFileName) {

		SmartLicenseSigner signer = null;

		BufferedReader in = null;
		try {

			in = new BufferedReader(new FileReader(new File(keyFileName)));

			signer = new SmartLicenseSigner(in.readLine().trim());

		} catch (Exception e) {

			logger.warn("Failed to read a key for license verification! Cause: ", e);
			logger.warn("Use default key!");

			signer = new SmartLicenseSigner("<default-sign-key>");

		} finally {
			IOUtil.closeQuietly(in);
		}

		return signer;
	}

}
