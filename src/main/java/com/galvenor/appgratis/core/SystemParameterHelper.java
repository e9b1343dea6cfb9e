package com.galvenor.appgratis.core;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.format.Formatter;

import com.galvenor.appgratis.core.locale.Locale;
import com.galvenor.appgratis.core.locale.LocaleHelper;
import com.galvenor.appgratis.core.parameters.Parameters;

import java.security.MessageDigest;
import java.util.List;
import java.util.TimeZone;

/**
 * Static device and application information. A value that the device or a missing permission does
 * not give is returned as null, 0 or false; no method throws.
 */
public class SystemParameterHelper {

	/**
	 * @return the package name of the application
	 */
	public static String getBundleName(Context context) {
		try {
			return context.getPackageName();
		} catch (Exception e) {
			Logger.error("Unable to read the bundle name", e);
			return null;
		}
	}

	/**
	 * @return the product id, from the "application.product.id" parameter, or null if not set
	 */
	public static String getProductID(Context context) {
		try {
			return Parameters.getInstance(context).get(ParametersKeys.APP_PRODUCT_ID);
		} catch (Exception e) {
			Logger.error("Unable to read the product id", e);
			return null;
		}
	}

	/**
	 * @return the version name of the application
	 */
	public static String getAppVersion(Context context) {
		PackageInfo info = getPackageInfo(context);
		return info != null ? info.versionName : null;
	}

	/**
	 * @return the version code of the application, as a String
	 */
	public static String getAppVersionCode(Context context) {
		PackageInfo info = getPackageInfo(context);
		return info != null ? String.valueOf(info.versionCode) : null;
	}

	/**
	 * @return the date of the first install, in milliseconds, 0 if unknown
	 */
	public static long getFirstInstallDate(Context context) {
		PackageInfo info = getPackageInfo(context);
		return info != null ? info.firstInstallTime : 0;
	}

	/**
	 * @return the date of the last update, in milliseconds, 0 if unknown
	 */
	public static long getLastUpdateDate(Context context) {
		PackageInfo info = getPackageInfo(context);
		return info != null ? info.lastUpdateTime : 0;
	}

	/**
	 * @return the operating system version, e.g. "4.0.4"
	 */
	public static String getOSVersion() {
		return Build.VERSION.RELEASE;
	}

	/**
	 * @return the device model
	 */
	public static String getDeviceModel() {
		return Build.MODEL;
	}

	/**
	 * @return the device brand
	 */
	public static String getDeviceBrand() {
		return Build.BRAND;
	}

	/**
	 * @return the device product name
	 */
	public static String getDeviceProductName() {
		return Build.PRODUCT;
	}

	/**
	 * @return the device hardware name
	 */
	public static String getDeviceHardwareName() {
		return Build.HARDWARE;
	}

	/**
	 * @return the user who built the system
	 */
	public static String getDeviceUserName() {
		return Build.USER;
	}

	/**
	 * @return the system build fingerprint
	 */
	public static String getDeviceFingerprint() {
		return Build.FINGERPRINT;
	}

	/**
	 * @return the SDK level of the system
	 */
	public static int getDeviceSDKLevel() {
		return Build.VERSION.SDK_INT;
	}

	/**
	 * @return the time zone id of the device, e.g. "Europe/Paris"
	 */
	public static String getDeviceTimezone() {
		return TimeZone.getDefault().getID();
	}

	/**
	 * @return the screen density, or null if unknown
	 */
	public static Float getScreenDensity(Context context) {
		try {
			return context.getResources().getDisplayMetrics().density;
		} catch (Exception e) {
			Logger.error("Unable to read the screen density", e);
			return null;
		}
	}

	/**
	 * @return the hardware serial number, "unknown" when the system hides it
	 */
	@SuppressWarnings("deprecation")
	public static String getSerialNumber(Context context) {
		return Build.SERIAL;
	}

	/**
	 * @return the device identifier: the Android id
	 */
	public static String getDeviceUDID(Context context) {
		return getAndroidID(context);
	}

	/**
	 * @return the Android id, or null if unavailable
	 */
	public static String getAndroidID(Context context) {
		try {
			return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		} catch (Exception e) {
			Logger.error("Unable to read the android id", e);
			return null;
		}
	}

	/**
	 * @return the subscriber id (IMSI), or null without SIM or permission
	 */
	public static String getDeviceIMSI(Context context) {
		try {
			return getTelephonyManager(context).getSubscriberId();
		} catch (Exception e) {
			Logger.debug("Unable to read the IMSI", e);
			return null;
		}
	}

	/**
	 * @return the Wi-Fi MAC address, or null if unavailable
	 */
	public static String getMacAddress(Context context) {
		try {
			return getWifiInfo(context).getMacAddress();
		} catch (Exception e) {
			Logger.debug("Unable to read the MAC address", e);
			return null;
		}
	}

	/**
	 * @return the SHA-1 hex digest of the MAC address, or null if there is none
	 */
	public static String getMac1Address(Context context) {
		return digest(getMacAddress(context), "SHA-1");
	}

	/**
	 * @return the MD5 hex digest of the MAC address, or null if there is none
	 */
	public static String getMac5Address(Context context) {
		return digest(getMacAddress(context), "MD5");
	}

	/**
	 * @return the SIM serial number, or null without SIM or permission
	 */
	public static String getSimSerialNumber(Context context) {
		try {
			return getTelephonyManager(context).getSimSerialNumber();
		} catch (Exception e) {
			Logger.debug("Unable to read the SIM serial number", e);
			return null;
		}
	}

	/**
	 * @return the SIM operator name, or null if unavailable
	 */
	public static String getSimOperatorName(Context context) {
		try {
			return getTelephonyManager(context).getSimOperatorName();
		} catch (Exception e) {
			Logger.debug("Unable to read the SIM operator name", e);
			return null;
		}
	}

	/**
	 * @return the SIM operator code (MCC+MNC), or null if unavailable
	 */
	public static String getSimOperator(Context context) {
		try {
			return getTelephonyManager(context).getSimOperator();
		} catch (Exception e) {
			Logger.debug("Unable to read the SIM operator", e);
			return null;
		}
	}

	/**
	 * @return the SIM country code, or null if unavailable
	 */
	public static String getSimCountryIso(Context context) {
		try {
			return getTelephonyManager(context).getSimCountryIso();
		} catch (Exception e) {
			Logger.debug("Unable to read the SIM country", e);
			return null;
		}
	}

	/**
	 * @return the network operator name, or null if unavailable
	 */
	public static String getNetworkOperatorName(Context context) {
		try {
			return getTelephonyManager(context).getNetworkOperatorName();
		} catch (Exception e) {
			Logger.debug("Unable to read the network operator name", e);
			return null;
		}
	}

	/**
	 * @return the network country code, or null if unavailable
	 */
	public static String getNetworkCountryIso(Context context) {
		try {
			return getTelephonyManager(context).getNetworkCountryIso();
		} catch (Exception e) {
			Logger.debug("Unable to read the network country", e);
			return null;
		}
	}

	/**
	 * @return the SSID of the Wi-Fi network, or null if unavailable
	 */
	public static String getWiFiSSID(Context context) {
		try {
			return getWifiInfo(context).getSSID();
		} catch (Exception e) {
			Logger.debug("Unable to read the Wi-Fi SSID", e);
			return null;
		}
	}

	/**
	 * @return the BSSID of the Wi-Fi access point, or null if unavailable
	 */
	public static String getWiFiBSSID(Context context) {
		try {
			return getWifiInfo(context).getBSSID();
		} catch (Exception e) {
			Logger.debug("Unable to read the Wi-Fi BSSID", e);
			return null;
		}
	}

	/**
	 * @return true if the Wi-Fi network broadcasts its SSID, false otherwise or without Wi-Fi
	 */
	public static boolean canBroadcastSSID(Context context) {
		try {
			return !getWifiInfo(context).getHiddenSSID();
		} catch (Exception e) {
			Logger.debug("Unable to read the Wi-Fi hidden state", e);
			return false;
		}
	}

	/**
	 * @return the dotted IPv4 address on the Wi-Fi network, or null if unavailable
	 */
	@SuppressWarnings("deprecation")
	public static String getWiFiAddress(Context context) {
		try {
			return Formatter.formatIpAddress(getWifiInfo(context).getIpAddress());
		} catch (Exception e) {
			Logger.debug("Unable to read the Wi-Fi address", e);
			return null;
		}
	}

	/**
	 * @return the Bluetooth name, or null without Bluetooth or permission
	 */
	public static String getBTName() {
		try {
			return BluetoothAdapter.getDefaultAdapter().getName();
		} catch (Exception e) {
			Logger.debug("Unable to read the Bluetooth name", e);
			return null;
		}
	}

	/**
	 * @return the Bluetooth address, or null without Bluetooth or permission
	 */
	public static String getBTAddress() {
		try {
			return BluetoothAdapter.getDefaultAdapter().getAddress();
		} catch (Exception e) {
			Logger.debug("Unable to read the Bluetooth address", e);
			return null;
		}
	}

	/**
	 * @return the type name of the active network, or null without network
	 */
	public static String getNetTypeName(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		return info != null ? info.getTypeName() : null;
	}

	/**
	 * @return the subtype name of the active network, or null without network
	 */
	public static String getNetSubTypeName(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		return info != null ? info.getSubtypeName() : null;
	}

	/**
	 * @return the state of the active network, or null without network
	 */
	public static NetworkInfo.State getNetState(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		return info != null ? info.getState() : null;
	}

	/**
	 * @return the detailed state of the active network, or null without network
	 */
	public static NetworkInfo.DetailedState getNetDetailedState(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		return info != null ? info.getDetailedState() : null;
	}

	/**
	 * @return true if the active network is roaming, false otherwise or without network
	 */
	public static boolean isNetRoaming(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		return info != null && info.isRoaming();
	}

	/**
	 * @return true if the package named bundle is installed
	 */
	public static boolean isAppInstalled(String bundle, Context context) {
		try {
			context.getPackageManager().getPackageInfo(bundle, 0);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * @return the installed applications, or null if they cannot be read
	 */
	public static List<ApplicationInfo> getInstalledApplicationsInfo(Context context) {
		try {
			return context.getPackageManager().getInstalledApplications(0);
		} catch (Exception e) {
			Logger.error("Unable to read the installed applications", e);
			return null;
		}
	}

	/**
	 * Value of a property short name, as sent by the webservices: dla, dre, dtz (device locale),
	 * sla, sre, stz (system locale), ula, ure, utz (user locale), la, re, tz (preferred locale),
	 * dty, osv, apv, de, pid and bid.
	 * @param shortName short name of the wanted property
	 * @return the value, or null for an unknown name or a missing value
	 */
	public static String getValue(String shortName, Context context) {
		if (shortName == null) {
			return null;
		}

		if (shortName.equals("dla") || shortName.equals("dre") || shortName.equals("dtz")) {
			return getLocalePart(LocaleHelper.getDeviceLocale(), shortName.charAt(1));
		}
		if (shortName.equals("sla") || shortName.equals("sre") || shortName.equals("stz")) {
			return getLocalePart(LocaleHelper.getSystemLocale(context), shortName.charAt(1));
		}
		if (shortName.equals("ula") || shortName.equals("ure") || shortName.equals("utz")) {
			return getLocalePart(LocaleHelper.getUserLocale(context), shortName.charAt(1));
		}
		if (shortName.equals("la")) {
			return LocaleHelper.getPreferedLanguage(context);
		}
		if (shortName.equals("re")) {
			return LocaleHelper.getPreferedRegion(context);
		}
		if (shortName.equals("tz")) {
			return LocaleHelper.getPreferedTimezone(context);
		}
		if (shortName.equals("dty")) {
			return getDeviceModel();
		}
		if (shortName.equals("osv")) {
			return getOSVersion();
		}
		if (shortName.equals("apv")) {
			return getAppVersion(context);
		}
		if (shortName.equals("de")) {
			Float density = getScreenDensity(context);
			return density != null ? String.valueOf(density) : null;
		}
		if (shortName.equals("pid")) {
			return getProductID(context);
		}
		if (shortName.equals("bid")) {
			return getBundleName(context);
		}

		return null;
	}

	/**
	 * part is the second letter of the short name: 'l' language, 'r' region, 't' timezone.
	 */
	private static String getLocalePart(Locale locale, char part) {
		if (locale == null) {
			return null;
		}
		if (part == 'l') {
			return locale.language;
		}
		return part == 'r' ? locale.region : locale.timezone;
	}

	private static PackageInfo getPackageInfo(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (Exception e) {
			Logger.error("Unable to read the package info", e);
			return null;
		}
	}

	private static TelephonyManager getTelephonyManager(Context context) {
		return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	@SuppressWarnings("deprecation")
	private static WifiInfo getWifiInfo(Context context) {
		WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		return manager.getConnectionInfo();
	}

	@SuppressWarnings("deprecation")
	private static NetworkInfo getActiveNetworkInfo(Context context) {
		try {
			ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			return manager.getActiveNetworkInfo();
		} catch (Exception e) {
			Logger.debug("Unable to read the active network", e);
			return null;
		}
	}

	/**
	 * Lowercase hex digest of value, or null for a null value or an unknown algorithm.
	 */
	private static String digest(String value, String algorithm) {
		if (value == null) {
			return null;
		}
		try {
			byte[] bytes = MessageDigest.getInstance(algorithm).digest(value.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : bytes) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			Logger.error("Unable to digest with " + algorithm, e);
			return null;
		}
	}
}
