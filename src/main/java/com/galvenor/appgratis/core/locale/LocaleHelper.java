package com.galvenor.appgratis.core.locale;

import android.content.Context;

import com.galvenor.appgratis.core.Logger;
import com.galvenor.appgratis.core.SystemParameterHelper;
import com.galvenor.appgratis.core.parameters.Parameters;

/**
 * Allows to retreive lang, region, timezone data
 *
 * @warning Internal usage
 */
public class LocaleHelper {
    /**
     * Name of the parameter for the system language
     */
    public final static String SYSTEM_LANGUAGE_PARAMETER_NAME = "system.language";
    /**
     * Name of the parameter for the system region
     */
    public final static String SYSTEM_REGION_PARAMETER_NAME = "system.region";
    /**
     * Name of the parameter for the system timezone
     */
    public final static String SYSTEM_TIMEZONE_PARAMETER_NAME = "system.timezone";

    /**
     * Name of the parameter for the user language
     */
    public final static String USER_LANGUAGE_PARAMETER_NAME = "user.language";
    /**
     * Name of the parameter for the user region
     */
    public final static String USER_REGION_PARAMETER_NAME = "user.region";
    /**
     * Name of the parameter for the user timezone
     */
    public final static String USER_TIMEZONE_PARAMETER_NAME = "user.timezone";

    /**
     * Name of the parameter for the used language
     */
    public final static String USED_LANGUAGE_PARAMETER_NAME = "used.language";
    /**
     * Name of the parameter for the used region
     */
    public final static String USED_REGION_PARAMETER_NAME = "used.region";
    /**
     * Name of the parameter for the used timezone
     */
    public final static String USED_TIMEZONE_PARAMETER_NAME = "used.timezone";

    /**
     * Fallbacks that getDeviceLocale uses for each part the device does not report. It also uses
     * all three together when reading the device locale fails.
     */
    public final static String DEFAULT_LANGUAGE = "en";
    public final static String DEFAULT_REGION = "US";
    public final static String DEFAULT_TIMEZONE = "UTC";

    /**
     * Returns the locale from a specific type
     *
     * @throws IllegalArgumentException if the type is unknown
     */
    public static Locale getLocaleByType(Context applicationContext,
            LocaleType type) {
        // A null type is rejected with NullPointerException before the switch.
        if (type == null) {
            throw new NullPointerException("Null type");
        }

        Locale locale = null;
        switch (type) {
        case SYSTEM:
            locale = getSystemLocale(applicationContext);
            break;
        case USER:
            locale = getUserLocale(applicationContext);
            break;
        case DEVICE:
            locale = getDeviceLocale();
            break;
        case USED:
            locale = getUsedLocale(applicationContext);
            break;
        // Reached only by a LocaleType constant that has no matching case here.
        default:
            throw new IllegalArgumentException("Unknown type given");
        }

        return locale;
    }

    /**
     * Returns the used language if any, else the system language, else the
     * user language, else the device language
     *
     * @param ignoreUsed
     *            to true if the used language must not be checked
     * @return the language, null if no one is available
     */
    public static String getPreferedLanguage(Context context,
            boolean ignoreUsed) {
        String result = null;

        // Passing false reads getUsedLocale, which calls this method with true. That flag is what
        // stops the two methods from recursing into each other.
        if (!ignoreUsed) {
            Locale usedLocale = getUsedLocale(context);
            if (usedLocale != null && usedLocale.language != null
                    && usedLocale.language.length() > 0) {
                result = usedLocale.language;
            }
        }

        // Empty strings are skipped like null at the used, system and user steps. An empty stored
        // language therefore falls through to the next source.
        if (result == null) {
            Locale systemLocale = getSystemLocale(context);
            if (systemLocale != null && systemLocale.language != null
                    && systemLocale.language.length() > 0) {
                result = systemLocale.language;
            } else {
                Locale userLocale = getUserLocale(context);
                if (userLocale != null && userLocale.language != null
                        && userLocale.language.length() > 0) {
                    result = userLocale.language;
                } else {
                    // The device step accepts any non-null value, and getDeviceLocale always fills
                    // in a language. Reaching this step therefore always yields a result.
                    Locale deviceLocale = getDeviceLocale();
                    if (deviceLocale != null) {
                        if (deviceLocale.language != null) {
                            result = deviceLocale.language;
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns the used language if any, else the system language, else the
     * user language, else the device language
     *
     * @return the language, null if no one is available
     */
    public static String getPreferedLanguage(Context context) {
        return getPreferedLanguage(context, false);
    }

    /**
     * Returns the used region if any, else the system region, else the user
     * region, else the device region
     *
     * @param ignoreUsed
     *            to true if the used region must not be checked
     * @return the region, null if no one is available
     */
    public static String getPreferedRegion(Context context,
            boolean ignoreUsed) {
        String result = null;

        // Same order and empty-string rule as getPreferedLanguage, applied to the region.
        if (!ignoreUsed) {
            Locale usedLocale = getUsedLocale(context);
            if (usedLocale != null && usedLocale.region != null
                    && usedLocale.region.length() > 0) {
                result = usedLocale.region;
            }
        }

        if (result == null) {
            Locale systemLocale = getSystemLocale(context);
            if (systemLocale != null && systemLocale.region != null
                    && systemLocale.region.length() > 0) {
                result = systemLocale.region;
            } else {
                Locale userLocale = getUserLocale(context);
                if (userLocale != null && userLocale.region != null
                        && userLocale.region.length() > 0) {
                    result = userLocale.region;
                } else {
                    Locale deviceLocale = getDeviceLocale();
                    if (deviceLocale != null) {
                        if (deviceLocale.region != null) {
                            result = deviceLocale.region;
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns the used region if any, else the system region, else the user
     * region, else the device region
     *
     * @return the region, null if no one is available
     */
    public static String getPreferedRegion(Context context) {
        return getPreferedRegion(context, false);
    }

    /**
     * Returns the used timezone if any, else the system timezone, else the
     * user timezone, else the device timezone
     *
     * @param ignoreUsed
     *            to true if the used timezone must not be checked
     * @return the timezone, null if no one is available
     */
    public static String getPreferedTimezone(Context context,
            boolean ignoreUsed) {
        String result = null;

        // Unlike language and region, only null is skipped for the timezone. An empty stored
        // timezone is returned as is and stops the fallback.
        if (!ignoreUsed) {
            Locale usedLocale = getUsedLocale(context);
            if (usedLocale != null && usedLocale.timezone != null) {
                result = usedLocale.timezone;
            }
        }

        if (result == null) {
            Locale systemLocale = getSystemLocale(context);
            if (systemLocale != null && systemLocale.timezone != null) {
                result = systemLocale.timezone;
            } else {
                Locale userLocale = getUserLocale(context);
                if (userLocale != null && userLocale.timezone != null) {
                    result = userLocale.timezone;
                } else {
                    Locale deviceLocale = getDeviceLocale();
                    if (deviceLocale != null) {
                        if (deviceLocale.timezone != null) {
                            result = deviceLocale.timezone;
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Returns the used timezone if any, else the system timezone, else the
     * user timezone, else the device timezone
     *
     * @return the timezone, null if no one is available
     */
    public static String getPreferedTimezone(Context context) {
        return getPreferedTimezone(context, false);
    }

    /**
     * Returns the locale setup for the system
     */
    public static Locale getSystemLocale(Context context) {
        // Each field is null when its parameter is not set.
        Parameters parameters = Parameters.getInstance(context);
        return new Locale(LocaleType.SYSTEM,
                parameters.get(SYSTEM_LANGUAGE_PARAMETER_NAME),
                parameters.get(SYSTEM_REGION_PARAMETER_NAME),
                parameters.get(SYSTEM_TIMEZONE_PARAMETER_NAME));
    }

    /**
     * Returns the locale setup by the user
     */
    public static Locale getUserLocale(Context context) {
        Parameters parameters = Parameters.getInstance(context);
        return new Locale(LocaleType.USER,
                parameters.get(USER_LANGUAGE_PARAMETER_NAME),
                parameters.get(USER_REGION_PARAMETER_NAME),
                parameters.get(USER_TIMEZONE_PARAMETER_NAME));
    }

    /**
     * Returns the locale setup on the device
     */
    public static Locale getDeviceLocale() {
        // Never returns null. Each missing part is replaced on its own: a device reporting
        // language "fr" with no country gives fr, US and the device timezone.
        Locale locale = null;
        try {
            java.util.Locale deviceLocale = java.util.Locale.getDefault();

            String language = deviceLocale.getLanguage();
            if (language == null || language.length() == 0) {
                Logger.warning("Unable to find system language, use '"
                        + DEFAULT_LANGUAGE + "'");
                language = DEFAULT_LANGUAGE;
            }

            String region = deviceLocale.getCountry();
            if (region == null || region.length() == 0) {
                Logger.warning("Unable to find system region, use '"
                        + DEFAULT_REGION + "'");
                region = DEFAULT_REGION;
            }

            String timezone = SystemParameterHelper.getDeviceTimezone();
            if (timezone == null || timezone.length() == 0) {
                Logger.warning("Unable to find system timezone, use '"
                        + DEFAULT_TIMEZONE + "'");
                timezone = DEFAULT_TIMEZONE;
            }

            // The returned locale carries type DEVICE, which equals compares like any other field.
            locale = new Locale(LocaleType.DEVICE, language, region, timezone);
        } catch (Exception e) {
            Logger.error("Error while retreiving device locale, returning "
                    + DEFAULT_LANGUAGE + "_" + DEFAULT_REGION + " "
                    + DEFAULT_TIMEZONE, e);
            locale = new Locale(LocaleType.DEVICE, DEFAULT_LANGUAGE,
                    DEFAULT_REGION, DEFAULT_TIMEZONE);
        }
        return locale;
    }

    /**
     * Returns the locale currently used by the application
     *
     * @return The used locale, each value not set being taken from the system,
     *         user or device locale
     */
    public static Locale getUsedLocale(Context context) {
        // Each part is resolved separately. A non-empty stored used value wins; otherwise the
        // preferred value is taken with the used step skipped, so getPrefered* never calls back
        // here.
        Parameters parameters = Parameters.getInstance(context);
        String language = parameters.get(LocaleHelper.USED_LANGUAGE_PARAMETER_NAME);
        if (language == null || language.length() == 0) {
            language = getPreferedLanguage(context, true);
        }
        String region = parameters.get(LocaleHelper.USED_REGION_PARAMETER_NAME);
        if (region == null || region.length() == 0) {
            region = getPreferedRegion(context, true);
        }
        String timezone = parameters.get(LocaleHelper.USED_TIMEZONE_PARAMETER_NAME);
        if (timezone == null || timezone.length() == 0) {
            timezone = getPreferedTimezone(context, true);
        }
        return new Locale(LocaleType.USED, language, region, timezone);
    }

    /**
     * Set the used locale, internal usage only
     */
    public static void setUsedLocale(Context context) {
        // Throws on a null context before any lookup.
        if (context == null) {
            throw new NullPointerException("Null context");
        }

        Parameters parameters = Parameters.getInstance(context);

        // Recomputed from system, user and device values only, so an earlier used value never
        // influences the new one.
        String usedLanguage = getPreferedLanguage(context, true);
        if (usedLanguage != null) {
            // Goes into the cache and user maps of the plain Parameters instance. The user file is
            // written only when saveUserParameters runs.
            parameters.set(USED_LANGUAGE_PARAMETER_NAME, usedLanguage, true);
        }

        String usedRegion = getPreferedRegion(context, true);
        if (usedRegion != null) {
            parameters.set(USED_REGION_PARAMETER_NAME, usedRegion, true);
        }

        String usedTimezone = getPreferedTimezone(context, true);
        if (usedTimezone != null) {
            parameters.set(USED_TIMEZONE_PARAMETER_NAME, usedTimezone, true);
        }
    }
}
