/*
 * Switches the application's resources to a given locale by copying the current configuration,
 * replacing its locale and passing the copy back through Resources.updateConfiguration.
 */
package com.galvenor.appgratis;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.galvenor.appgratis.core.locale.Locale;
import com.galvenor.appgratis.core.locale.LocaleHelper;

/**
 * Applies locale changes to the application resources.
 * 
 */
public class Localization {

	public static void changeApplicationLocale(Locale locale) {
		if (locale == null) {
			throw new NullPointerException("Null locale");
		}

		final Context context = AppGratis.getAppContext();

		final Configuration configuration = buildConfigurationForLocale(locale);
		final Resources standard = context.getResources();
		standard.updateConfiguration(configuration, standard.getDisplayMetrics());
	}
	
	public static synchronized void setCurrentLocale() {
		// Reapplies the locale that LocaleHelper reports for the app context. Unlike
		// changeApplicationLocale, this method is synchronized on the class.
		changeApplicationLocale(LocaleHelper.getUsedLocale(AppGratis.getAppContext()));
	}
	
	/**
	 * Returns a configuration object that supports the given locale.
	 */
	public static Configuration buildConfigurationForLocale(Locale locale) {
		// Copying the live configuration keeps every other setting and leaves the resources' own
		// configuration object untouched until updateConfiguration applies the copy.
		final Configuration copy = new Configuration(AppGratis.getAppContext().getResources().getConfiguration());
		copy.locale = locale.toJavaLocale();
		return copy;
	}
}
