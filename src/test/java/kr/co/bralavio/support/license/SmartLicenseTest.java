/*
 * Checks SmartLicenseSigner and SmartLicense against a fixed test key inside a JUnit temporary
 * directory. license() builds a license valid for today only, so two calls on the same day sign
 * identically. The tests fix the signature format exactly. They expect any change to the key, the
 * license content or the signature file to yield null or false.
 */
package kr.co.bralavio.support.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import kr.co.bralavio.support.license.model.License;
import kr.co.bralavio.support.license.model.License.ApplicationLicense;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class SmartLicenseTest {

	@TempDir
	File dir;

	private final SmartLicenseSigner signer = new SmartLicenseSigner("test-key");

	private static License license() {
		String today = LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE);
		return new License("L-001", "C-001", "TEST", today, today, 1, 2, new String[] { "127.0.0.1" }, "USER", 10, 5,
				new ApplicationLicense[] { new ApplicationLicense("app.mail", "Mail") });
	}

	@Test
	void createSignerReadsFirstLineOfKeyFileOrFallsBackToDefaultKey() throws Exception {
		File keyFile = new File(dir, "license.key");
		// Surrounding spaces and the second line must not matter, because the signer is expected
		// to use the trimmed first line.
		Files.write(keyFile.toPath(), "  test-key \nsecond line\n".getBytes(StandardCharsets.UTF_8));
		License license = license();

		String fileSign = SmartLicenseSigner.createSigner(keyFile.getPath()).sign(license);
		assertEquals(signer.sign(license), fileSign);

		// A nonexistent key file is expected to sign like a signer built from this literal key,
		// which differs from the file key.
		String defaultSign = SmartLicenseSigner.createSigner(new File(dir, "missing.key").getPath()).sign(license);
		assertEquals(new SmartLicenseSigner("<default-sign-key>").sign(license), defaultSign);
		assertNotEquals(fileSign, defaultSign);
	}

	@Test
	void signAndVerify() throws Exception {
		License license = license();
		String sign = signer.sign(license);

		// Recomputes the expected signature by hand: the key plus a fixed suffix is SHA-1 hashed
		// ten times, and its 40-digit hex form keys an HMAC-SHA256 over the license's JSON bytes.
		byte[] key = "test-keyC&CM".getBytes(StandardCharsets.UTF_8);
		for (int i = 0; i < 10; i++) {
			key = MessageDigest.getInstance("SHA-1").digest(key);
		}
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(String.format("%040x", new BigInteger(1, key)).getBytes(StandardCharsets.UTF_8),
				"HmacSHA256"));
		byte[] hmac = mac.doFinal(new ObjectMapper().writeValueAsBytes(license));
		// The signature is the HMAC as 64 lowercase hex digits, zero-padded by the format width.
		assertEquals(String.format("%064x", new BigInteger(1, hmac)), sign);
		assertEquals(sign, signer.sign(license()));
		assertTrue(signer.verify(license, sign));
		assertFalse(new SmartLicenseSigner("other-key").verify(license, sign));

		// Changing one signed field, here the user count from 10 to 11, must make the old
		// signature fail.
		license.getValidate().setUserCount(11);
		assertFalse(signer.verify(license, sign));
	}

	@Test
	void writeAndReadLicenseFiles() throws Exception {
		File licenseFile = new File(dir, "license.json");
		File signFile = new File(dir, "license.sign");
		License license = license();
		SmartLicense.setLicense(license, licenseFile, signFile, signer);

		License read = SmartLicense.getLicense(licenseFile, signFile, signer);
		assertNotNull(read);
		assertEquals(license.toString(), read.toString());
		assertTrue(read.containsIp("127.0.0.1"));
		assertTrue(read.containsApp("app.mail"));

		assertNull(SmartLicense.getLicense(licenseFile, signFile, new SmartLicenseSigner("other-key")));
		// A wrong key and a missing signature file both yield null rather than an exception.
		assertNull(SmartLicense.getLicense(licenseFile, new File(dir, "missing.sign"), signer));

		String text = new String(Files.readAllBytes(licenseFile.toPath()), StandardCharsets.UTF_8);
		// Altering one value in the stored JSON must break verification.
		Files.write(licenseFile.toPath(), text.replace("C-001", "C-002").getBytes(StandardCharsets.UTF_8));
		assertNull(SmartLicense.getLicense(licenseFile, signFile, signer));
	}

	@Test
	void readLicenseFromText() {
		License license = license();
		String text = license.toString();
		String sign = signer.sign(license);

		// toString output serves as the license text, so it must parse back to an equal license.
		License read = SmartLicense.getLicense(text, sign, signer);
		assertNotNull(read);
		assertEquals(text, read.toString());
		assertNull(SmartLicense.getLicense(text, new SmartLicenseSigner("other-key").sign(license), signer));
		// Unparsable text also returns null.
		assertNull(SmartLicense.getLicense("not json", sign, signer));
	}

}
