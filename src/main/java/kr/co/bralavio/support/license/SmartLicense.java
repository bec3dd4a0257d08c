/*
 * Checks and stores signed licenses: a license is kept as a JSON file beside a sign file whose
 * first line holds the expected signature. The two getLicense variants parse the license, have the
 * given SmartLicenseSigner recompute the signature and compare it, ignoring case, with the stored
 * value; they return null on a mismatch or on any error. setLicense works the other way round: it
 * signs first and writes both files only when a signature was produced. One static mapper is
 * shared here and with License.toString.
 */
package kr.co.bralavio.support.license;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

import kr.co.bralavio.common.util.IOUtil;
import kr.co.bralavio.common.util.StringUtil;
import kr.co.bralavio.support.license.model.License;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmartLicense {

	private static final Logger logger = LoggerFactory.getLogger(SmartLicense.class);

	/**
	 * Unknown JSON fields are ignored when reading, so extra keys in a license file do not break
	 * parsing. Output is indented, but that only affects written files and toString, because the
	 * signer serializes with its own compact mapper.
	 */
	private static ObjectMapper _MAPPER = new ObjectMapper();

	static {
		_MAPPER.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		_MAPPER.configure(SerializationFeature.INDENT_OUTPUT, true);
	}

	/**
	 * Returns null both for a bad signature and for unreadable input, so callers cannot tell these
	 * cases apart. The sign file may be edited freely after its first line.
	 */
	public static License getLicense(File licenseFile, File signFile, SmartLicenseSigner signer) {

		if (logger.isDebugEnabled()) {
			logger.debug("Start::getLicense()");
			logger.debug("  > licenseFile : " + licenseFile);
			logger.debug("  > signFile : " + signFile);
			logger.debug("  > signer key : " + StringUtil.ellipsis(signer.getSingKey(), 3));
		}

		License obj = null;

		String signedValue = null;

		BufferedReader in = null;
		try {

			obj = getObjectMapper().readValue(licenseFile, License.class);

			in = new BufferedReader(new FileReader(signFile));

			// Only the first line counts, and it is trimmed, so a trailing newline or spaces still
			// match. If the file is empty, readLine returns null, and the exception path returns
			// null.
			signedValue = in.readLine().trim();

			// A null signature from a failed signer becomes an empty string, so the comparison
			// below always has a non-null receiver.
			String signText = StringUtil.defaultString(signer.sign(obj), "");

			// The hex signature is compared without regard to letter case, so "AB12" and "ab12"
			// match.
			if (!signText.equalsIgnoreCase(signedValue)) {
				logger.warn("Invalid sign!");
				obj = null;
			} else {
				logger.debug("License No : " + obj.getLicenseNo());
			}

		} catch (Exception e) {
			logger.warn("Failed to read signed value! Cause: ", e);
			obj = null;
		} finally {
			IOUtil.closeQuietly(in);
			logger.debug("End::getLicense()");
		}

		return obj;
	}

	/**
	 * Does the same check as the file variant, but on in-memory text. Here signedValue is not
	 * trimmed, so surrounding whitespace makes it fail.
	 */
	public static License getLicense(String licenseText, String signedValue, SmartLicenseSigner signer) {

		if (logger.isDebugEnabled()) {
			logger.debug("Start::getLicense()");
			logger.debug("  > licenseText : " + licenseText);
			logger.debug("  > signedValue : " + signedValue);
			logger.debug("  > signer key : " + StringUtil.ellipsis(signer.getSingKey(), 3));
		}

		License obj = null;

		BufferedReader in = null;
		try {

			obj = getObjectMapper().readValue(licenseText, License.class);

			String signText = StringUtil.defaultString(signer.sign(obj), "");

			if (!signText.equalsIgnoreCase(signedValue)) {
				logger.warn("Invalid sign!");
				obj = null;
			} else {
				logger.debug("License No : " + obj.getLicenseNo());
			}

		} catch (Exception e) {
			logger.warn("Failed to read signed value! Cause: ", e);
			obj = null;
		} finally {
			IOUtil.closeQuietly(in);
			logger.debug("End::getLicense()");
		}

		return obj;
	}

	/**
	 * Failures are only logged, never thrown, so callers get no signal that the write did not
	 * happen.
	 */
	public static void setLicense(License license, File licenseFile, File signFile, SmartLicenseSigner signer) {

		if (logger.isDebugEnabled()) {
			logger.debug("Start::setLicense()");
			logger.debug("  > license no. : " + license.getLicenseNo());
			logger.debug("  > licenseFile : " + licenseFile);
			logger.debug("  > signFile : " + signFile);
			logger.debug("  > signer key : " + StringUtil.ellipsis(signer.getSingKey(), 3));
		}

		String signText = StringUtil.defaultString(signer.sign(license), "");

		BufferedWriter out = null;
		// An empty signature means the signer failed, because sign returns null when the HMAC step
		// throws. Neither file is written then, so no unsigned license is produced.
		if (signText.length() > 0) {
			try {
				// The license file is written first, then the sign file holding the bare signature
				// with no newline.
				getObjectMapper().writeValue(licenseFile, license);

				out = new BufferedWriter(new FileWriter(signFile));
				out.write(signText);

				out.flush();
				logger.info("Success to write a license!");
			} catch (Exception e) {
				logger.warn("Failed to write a license! Cause: ", e);
			} finally {
				IOUtil.closeQuietly(out);
			}
		} else {
			logger.warn("Failed to write a license due to fail to create a sign!");
		}

		logger.debug("End::setLicense()");
	}

	/**
	 * Shared with License.toString. Changing its configuration changes the layout of stored
	 * license files, but not their signatures.
	 */
	public static ObjectMapper getObjectMapper() {
		return _MAPPER;
	}

}
