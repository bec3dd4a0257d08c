/*
 * Command-line driver: args[0] picks sign or check, followed by the key, license JSON and
 * signature file paths. Sign parses the JSON into a License and stores it with its signature.
 * Check reads both files back through the same key-file signer, then prints the license, its
 * expiry and the optional IP and app membership results.
 */
import java.io.File;

import kr.co.bralavio.support.license.SmartLicense;
import kr.co.bralavio.support.license.SmartLicenseSigner;
import kr.co.bralavio.support.license.model.License;

public class LicenseExample {

	public static void main(String[] args) throws Exception {
		if (args.length < 4 || !("sign".equals(args[0]) || "check".equals(args[0]))) {
			System.err.println("usage: sign KEY_FILE LICENSE_FILE SIGN_FILE");
			System.err.println("       check KEY_FILE LICENSE_FILE SIGN_FILE [SERVER_IP] [APP_KEY]");
			System.exit(1);
		}

		SmartLicenseSigner signer = SmartLicenseSigner.createSigner(args[1]);
		File licenseFile = new File(args[2]);
		File signFile = new File(args[3]);

		if ("sign".equals(args[0])) {
			License license = SmartLicense.getObjectMapper().readValue(licenseFile, License.class);
			SmartLicense.setLicense(license, licenseFile, signFile, signer);
			return;
		}

		License license = SmartLicense.getLicense(licenseFile, signFile, signer);
		// getLicense yields null when the signature does not match or the signature file is
		// missing, as the tests expect.
		if (license == null) {
			System.out.println("License is invalid");
			return;
		}
		System.out.println(license);
		System.out.println("expired: " + license.expired());
		if (args.length > 4) {
			System.out.println("server ip " + args[4] + ": " + license.containsIp(args[4]));
		}
		if (args.length > 5) {
			System.out.println("app " + args[5] + ": " + license.containsApp(args[5]));
		}
	}

}
