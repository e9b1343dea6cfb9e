package com.galvenor.appgratis.core.locale;

/**
 * @warning Internal usage
 * 
 */
public enum LocaleType {
    /**
     * DEVICE is read from the platform locale; the other types come from stored parameters.
     */
    SYSTEM, USER, DEVICE, USED
}
