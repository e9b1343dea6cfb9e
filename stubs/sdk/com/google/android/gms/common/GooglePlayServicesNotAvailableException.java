/*
 * Stand-in for Google Play services' GooglePlayServicesNotAvailableException
 * (com.google.android.gms.common), written from the calls the app makes; not the real library.
 */
package com.google.android.gms.common;

/**
 * Thrown when Google Play services is not available on the device. The stand-ins never throw it.
 */
public class GooglePlayServicesNotAvailableException extends Exception {

	private static final long serialVersionUID = 1L;
}
