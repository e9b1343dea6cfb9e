/*
 * Holds a language, region and timezone tagged with a required LocaleType. It compares two
 * instances field by field and converts itself to a java.util.Locale.
 */
package com.galvenor.appgratis.core.locale;

/**
 * Internal usage
 *
 */
public class Locale {
    public LocaleType type;
    public String language;
    public String region;
    public String timezone;

    /**
     * Public Default constructor.
     */
    public Locale(LocaleType type, String language, String region,
            String timezone) {
        // Only the type is required; language, region and timezone may each be null.
        if (type == null) {
            throw new NullPointerException("Null type");
        }
        this.type = type;
        this.language = language;
        this.region = region;
        this.timezone = timezone;
    }

    /**
     * Public Default constructor.
     */
    public Locale(LocaleType type, String language, String region) {
        this(type, language, region, null);
    }

    /**
     * Public Default constructor.
     */
    public Locale(LocaleType type) {
        this(type, null, null, null);
    }

    @Override
    public boolean equals(Object object) {
        boolean result = false;

        if (object != null && object instanceof Locale) {
            Locale other = (Locale) object;
            // Types are compared by identity, which is exact for enum constants, so two locales
            // with the same strings but different types, such as SYSTEM and DEVICE, are not equal.
            result = this.type == other.type
                    && this.isStringEqual(this.language, other.language)
                    && this.isStringEqual(this.region, other.region)
                    && this.isStringEqual(this.timezone, other.timezone);
        }

        return result;
    }

    @SuppressWarnings("ConstantConditions")
    private boolean isStringEqual(String strA, String strB) {
        boolean result = false;
        if (strA == null && strB == null) {
            result = true;
        } else if (strA == null || strB == null) {
            result = false;
        } else {
            result = strA.equals(strB);
        }
        return result;
    }

    /**
     * Returns true if region, language and timezone are null, false otherwise
     */
    public boolean isEmpty() {
        // The type is not considered, so a locale built from the type-only constructor is empty.
        return this.region == null && this.language == null
                && this.timezone == null;
    }

    /**
     * Returns the java locale instance for this locale
     *
     * @return the java locale instance, null if language is not defined
     */
    public java.util.Locale toJavaLocale() {
        java.util.Locale locale = null;
        // The timezone never takes part in the conversion: language "fr" with no region gives a
        // language-only Java locale, and "fr" with "CA" gives both parts.
        if (this.language == null) {
            locale = null;
        } else if (this.region == null) {
            locale = new java.util.Locale(this.language);
        } else {
            locale = new java.util.Locale(this.language, this.region);
        }
        return locale;
    }
}
