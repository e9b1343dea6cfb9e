/*
 * Builds header values from app and device info: a user agent shaped "bundle/version (model;os)"
 * and an Accept-Language of "language-region".
 */
package com.galvenor.appgratis.core.webservice;

import android.content.Context;

import com.galvenor.appgratis.core.SystemParameterHelper;
import com.galvenor.appgratis.core.locale.LocaleHelper;

public class HeaderHelper {

	public static String generateUserAgent(Context applicationContext) {
		String bundleName = SystemParameterHelper.getBundleName(applicationContext);
		String versionApp = SystemParameterHelper.getAppVersion(applicationContext);
		String OS = SystemParameterHelper.getOSVersion();
		String deviceModel = SystemParameterHelper.getDeviceModel();
		return String.format("%s/%s (%s;%s)", bundleName, versionApp, deviceModel, OS);
	}

	public static String generateAcceptLanguage(Context applicationContext) {
		String language = LocaleHelper.getPreferedLanguage(applicationContext);
		String region = LocaleHelper.getPreferedRegion(applicationContext);
		// For language "fr" and region "FR" this gives "fr-FR"; String.format prints a null part
		// as "null".
		return String.format("%s-%s", language, region);
	}

}
