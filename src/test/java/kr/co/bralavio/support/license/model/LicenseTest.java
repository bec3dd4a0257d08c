/*
 * Pins down License behaviour: JSON binding through the shared mapper, the expiry rule, and the IP
 * and application membership checks. day(offset) shifts today's date, so the expiry cases hold on
 * whatever day the tests run.
 */
package kr.co.bralavio.support.license.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import kr.co.bralavio.support.license.SmartLicense;
import kr.co.bralavio.support.license.model.License.ApplicationLicense;
import kr.co.bralavio.support.license.model.License.LicenseValidation;

import org.junit.jupiter.api.Test;

public class LicenseTest {

	private static String day(int offset) {
		return LocalDate.now().plusDays(offset).format(DateTimeFormatter.BASIC_ISO_DATE);
	}

	private static License license(String deployType, String from, String to) {
		return new License("L-001", "C-001", deployType, from, to, 1, 2, new String[] { "127.0.0.1", "fe80::ab" },
				"USER", 10, 5, new ApplicationLicense[] { new ApplicationLicense("app.mail", "Mail") });
	}

	@Test
	void readsJsonForm() throws Exception {
		// The JSON uses snake_case names, the unknown property extra is ignored, lower-case enum
		// text binds, and absent applications become empty.
		License license = SmartLicense.getObjectMapper().readValue("{\"license_no\":\"L-1\",\"deploy_type\":\"real\","
				+ "\"extra\":1,\"validation\":{\"license_type\":\"user\",\"server_ips\":[\"127.0.0.1\"]}}",
				License.class);
		assertEquals("L-1", license.getLicenseNo());
		assertEquals(License.DEPLOY.REAL, license.getDeployType());
		assertEquals(LicenseValidation.TYPE.USER, license.getValidate().getLicenseType());
		assertTrue(license.getApplications().isEmpty());

		// Unrecognised values fall back rather than fail: an unknown deploy type becomes TEST, and
		// an unknown license type becomes UNKNOWN.
		License unknown = SmartLicense.getObjectMapper().readValue(
				"{\"deploy_type\":\"staging\",\"validation\":{\"license_type\":\"site\"}}", License.class);
		assertEquals(License.DEPLOY.TEST, unknown.getDeployType());
		assertEquals(LicenseValidation.TYPE.UNKNOWN, unknown.getValidate().getLicenseType());
	}

	@Test
	void expired() {
		assertFalse(license("TEST", day(-1), day(1)).expired());
		// Both range ends are inclusive, so a range covering only today is still valid.
		assertFalse(license("TEST", day(0), day(0)).expired());
		assertTrue(license("TEST", day(-30), day(-1)).expired());
		assertTrue(license("TEST", day(1), day(30)).expired());
		// Empty range ends count as expired.
		assertTrue(license("TEST", "", "").expired());
		// The past range that expires a TEST license leaves a REAL one unexpired.
		assertFalse(license("REAL", day(-30), day(-1)).expired());
	}

	@Test
	void containsIp() {
		License license = license("TEST", day(0), day(0));
		assertTrue(license.containsIp("127.0.0.1"));
		// IP matching ignores letter case, so the upper-case IPv6 form matches the stored
		// lower-case one.
		assertTrue(license.containsIp("FE80::AB"));
		assertFalse(license.containsIp("127.0.0.2"));

		// add extends the allowed IPs of an existing license, and its ApplicationLicense overload
		// does the same for apps.
		license.add("127.0.0.2");
		assertTrue(license.containsIp("127.0.0.2"));
	}

	@Test
	void containsApp() {
		License license = license("TEST", day(0), day(0));
		assertTrue(license.containsApp("app.mail"));
		assertFalse(license.containsApp("app.chat"));

		license.add(new ApplicationLicense("app.chat", "Chat"));
		assertTrue(license.containsApp("app.chat"));
	}

}
