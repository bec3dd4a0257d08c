/*
 * Holds the license data that is serialized to JSON, signed and checked. Property names are
 * snake_case and their order is fixed, so serialization stays the same for signing. A license
 * carries a number, a customer, a deploy type, a nested validation block (validity dates, counts,
 * license type, server IPs) and a list of application licenses. Constructors and string setters
 * turn nulls into empty strings or lists and parse enum names without regard to case. expired,
 * containsIp and containsApp answer runtime checks against this data.
 */
package kr.co.bralavio.support.license.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.io.IOException;
import java.util.ArrayList;

import kr.co.bralavio.common.util.DateUtil;
import kr.co.bralavio.common.util.StringUtil;
import kr.co.bralavio.support.license.SmartLicense;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * <b>라이센스 모델</b> 제품에 대한 라이센스를 처리하기 위한 모델
 *
 */
@JsonPropertyOrder({ "license_no", "customer_no", "deploy_type", "validation" })
public class License {

	private static final Logger logger = LoggerFactory.getLogger(License.class);

	public enum DEPLOY {
		REAL, TEST
	}

	private String licenseNo;
	private String customerNo;
	private DEPLOY deployType;
	private LicenseValidation validation;
	private ArrayList<ApplicationLicense> applications;

	// Everything is empty or zero. The type is UNKNOWN, and deployType is TEST because "" does not
	// match REAL.
	public License() {
		this("", "", "", "", "", 0, 0, null, LicenseValidation.TYPE.UNKNOWN.name(), 0, 0);
	}

	// Used by the mapper. A null number or customer becomes "", a missing validation becomes a
	// default one, and a missing app list becomes an empty list. deployType is never null.
	@JsonCreator
	public License(@JsonProperty("license_no") String licenseNo, @JsonProperty("customer_no") String customerNo,
			@JsonProperty("deploy_type") String deployType, @JsonProperty("validation") LicenseValidation validate,
			@JsonProperty("app_license") ArrayList<ApplicationLicense> apps) {
		super();

		this.licenseNo = StringUtil.defaultString(licenseNo, "");
		this.customerNo = StringUtil.defaultString(customerNo, "");
		this.deployType = getDeployTypeByName(deployType);
		this.validation = (validate == null) ? new LicenseValidation() : validate;
		this.applications = (apps == null) ? new ArrayList<ApplicationLicense>(0) : apps;
	}

	public License(String licenseNo, String customerNo, String deployType, String fromLicense, String toLicense,
			int companyCount, int adminCount, String[] serverIps, String licenseType, int userCount, int deviceCount) {
		this(licenseNo, customerNo, deployType,
				new LicenseValidation(fromLicense, toLicense, companyCount, adminCount, serverIps, licenseType,
						userCount, deviceCount),
				null);
	}

	// The apps array is copied into a new list. A null or empty array keeps the empty list set by
	// the delegated constructor.
	public License(String licenseNo, String customerNo, String deployType, String fromLicense, String toLicense,
			int companyCount, int adminCount, String[] serverIps, String licenseType, int userCount, int deviceCount,
			ApplicationLicense[] apps) {
		this(licenseNo, customerNo, deployType,
				new LicenseValidation(fromLicense, toLicense, companyCount, adminCount, serverIps, licenseType,
						userCount, deviceCount),
				null);

		if (apps != null && apps.length > 0) {
			ArrayList<ApplicationLicense> list = new ArrayList<ApplicationLicense>(apps.length);
			for (ApplicationLicense app : apps) {
				list.add(app);
			}
			setApplications(list);
		}

	}

	@JsonProperty("license_no")
	public String getLicenseNo() {
		return licenseNo;
	}

	public void setLicenseNo(String licenseNo) {
		this.licenseNo = StringUtil.defaultString(licenseNo, "");
	}

	@JsonProperty("customer_no")
	public String getCustomerNo() {
		return customerNo;
	}

	public void setCustomerNo(String customerNo) {
		this.customerNo = StringUtil.defaultString(customerNo, "");
	}

	@JsonProperty("deploy_type")
	public DEPLOY getDeployType() {
		return deployType;
	}

	public void setDeployType(String deployType) {
		this.deployType = getDeployTypeByName(deployType);
	}

	@JsonProperty("validation")
	public LicenseValidation getValidate() {
		return validation;
	}

	public void setValidate(LicenseValidation validate) {
		this.validation = validate;
	}

	@JsonProperty("app_license")
	public ArrayList<ApplicationLicense> getApplications() {
		return applications;
	}

	public void setApplications(ArrayList<ApplicationLicense> applications) {
		this.applications = applications;
	}

	// Appends to the nested validation's server list, so it needs a non-null validation.
	public void add(String serverIP) {
		validation.getServerIps().add(serverIP);
	}

	public void add(ApplicationLicense app) {
		applications.add(app);
	}

	// Case-insensitive: "Real" or "REAL" gives REAL; "prod", "" or null gives TEST, since
	// equalsIgnoreCase(null) is false.
	private DEPLOY getDeployTypeByName(String name) {
		if (DEPLOY.REAL.name().equalsIgnoreCase(name)) {
			return DEPLOY.REAL;
		}
		return DEPLOY.TEST;
	}

	// All eight properties are listed, so the nested block's JSON order is fixed.
	@JsonPropertyOrder({ "from_license", "to_license", "license_type", "company_count", "admin_count", "user_count",
			"device_count", "server_ips" })
	public static class LicenseValidation {

		public enum TYPE {
			UNLIMIT, USER, DEVICE, UNKNOWN
		}

		private String fromLicense;
		private String toLicense;
		private int companyCount;
		private int adminCount;
		ArrayList<String> serverIps;
		private TYPE licenseType;
		private int userCount;
		private int deviceCount;

		// The serverIps array is copied into a new list, and a null or empty array gives an empty
		// list. An unrecognised licenseType becomes UNKNOWN.
		@JsonCreator
		public LicenseValidation(@JsonProperty("from_license") String fromLicense,
				@JsonProperty("to_license") String toLicense, @JsonProperty("company_count") int companyCount,
				@JsonProperty("admin_count") int adminCount, @JsonProperty("server_ips") String[] serverIps,
				@JsonProperty("license_type") String licenseType, @JsonProperty("user_count") int userCount,
				@JsonProperty("device_count") int deviceCount) {
			super();

			this.fromLicense = StringUtil.defaultString(fromLicense, "");
			this.toLicense = StringUtil.defaultString(toLicense, "");
			this.companyCount = companyCount;
			this.adminCount = adminCount;
			this.licenseType = getTypeByName(licenseType);
			this.userCount = userCount;
			this.deviceCount = deviceCount;

			if (serverIps != null && serverIps.length > 0) {
				this.serverIps = new ArrayList<String>(serverIps.length);
				for (String IP : serverIps) {
					this.serverIps.add(IP);
				}
			} else {
				this.serverIps = new ArrayList<String>(0);
			}
		}

		public LicenseValidation() {
			this("", "", 0, 0, null, TYPE.UNKNOWN.name(), 0, 0);
		}

		@JsonProperty("from_license")
		public String getFromLicense() {
			return fromLicense;
		}

		public void setFromLicense(String fromLicense) {
			this.fromLicense = StringUtil.defaultString(fromLicense, "");
		}

		@JsonProperty("to_license")
		public String getToLicense() {
			return toLicense;
		}

		public void setToLicense(String toLicense) {
			this.toLicense = StringUtil.defaultString(toLicense, "");
		}

		@JsonProperty("company_count")
		public int getCompanyCount() {
			return companyCount;
		}

		public void setCompanyCount(int companyCount) {
			this.companyCount = companyCount;
		}

		@JsonProperty("admin_count")
		public int getAdminCount() {
			return adminCount;
		}

		public void setAdminCount(int adminCount) {
			this.adminCount = adminCount;
		}

		@JsonProperty("server_ips")
		public ArrayList<String> getServerIps() {
			return serverIps;
		}

		public void setServerIps(ArrayList<String> serverIps) {
			this.serverIps = serverIps;
		}

		// The check is left to DateUtil.isInvalidDateTime, using today's date and the stored
		// from/to strings.
		public boolean expired() {
			String today = DateUtil.getCurrentDate();
			return DateUtil.isInvalidDateTime(today, fromLicense, toLicense);
		}

		// An IP matches when its whole text is equal, ignoring case; the loop stops at the first
		// match. A null serverIp never matches.
		public boolean containsIp(String serverIp) {
			boolean value = false;

			for (String ip : serverIps) {
				if (ip.equalsIgnoreCase(serverIp)) {
					value = true;
					break;
				}
			}

			return value;
		}

		@JsonProperty("license_type")
		public TYPE getLicenseType() {
			return licenseType;
		}

		public void setLicenseType(String licenseType) {
			this.licenseType = getTypeByName(licenseType);
		}

		@JsonProperty("user_count")
		public int getUserCount() {
			return userCount;
		}

		public void setUserCount(int userCount) {
			this.userCount = userCount;
		}

		@JsonProperty("device_count")
		public int getDeviceCount() {
			return deviceCount;
		}

		public void setDeviceCount(int deviceCount) {
			this.deviceCount = deviceCount;
		}

		// For example "device" gives DEVICE and "" gives UNKNOWN. The order of the checks does not
		// matter, since the names are distinct.
		private TYPE getTypeByName(String name) {
			if (TYPE.UNLIMIT.name().equalsIgnoreCase(name)) {
				return TYPE.UNLIMIT;
			} else if (TYPE.DEVICE.name().equalsIgnoreCase(name)) {
				return TYPE.DEVICE;
			} else if (TYPE.USER.name().equalsIgnoreCase(name)) {
				return TYPE.USER;
			}

			return TYPE.UNKNOWN;
		}

	}

	// One licensed application, identified by its key and serialized as app_key and app_name.
	public static class ApplicationLicense {

		private String appKey;
		private String appName;

		@JsonCreator
		public ApplicationLicense(@JsonProperty("app_key") String appKey, @JsonProperty("app_name") String appName) {
			super();
			this.appKey = StringUtil.defaultString(appKey, "");
			this.appName = StringUtil.defaultString(appName, "");
		}

		@JsonProperty("app_key")
		public String getAppKey() {
			return appKey;
		}

		/**
		 * Unlike the constructor, stores the value as given, including null.
		 */
		public void setAppKey(String appKey) {
			this.appKey = appKey;
		}

		@JsonProperty("app_name")
		public String getAppName() {
			return appName;
		}

		public void setAppName(String appName) {
			this.appName = appName;
		}

		/**
		 * Compares case-sensitively, unlike the server IP check.
		 */
		public boolean containsApp(String appKey) {
			return this.appKey.equals(appKey);
		}

	}

	// Uses SmartLicense's indented mapper, so this text differs in whitespace from the compact
	// JSON that is signed. Returns "" if serialization throws.
	@Override
	public String toString() {
		try {
			return SmartLicense.getObjectMapper().writeValueAsString(this);
		} catch (IOException e) {
			logger.warn("Failed to write JSON! Cause: ", e);
		}

		return "";
	}

	// A REAL license never expires whatever its dates; only TEST licenses are checked against the
	// validation date range.
	public boolean expired() {

		if (deployType == DEPLOY.REAL) {
			return false;
		}

		return this.validation.expired();
	}

	public boolean containsIp(String serverIp) {
		return this.validation.containsIp(serverIp);
	}

	// True if any application's key matches exactly; an empty list always gives false.
	public boolean containsApp(String appKey) {

		for (ApplicationLicense app : this.applications) {
			if (app.containsApp(appKey)) {
				return true;
			}
		}

		return false;
	}

}
