/*
 * Stand-in for Google Play services' GooglePlayServicesRepairableException
 * (com.google.android.gms.common), written from the calls the app makes; not the real library.
 */
package com.google.android.gms.common;

/**
 * Thrown when Google Play services is not available but the user could repair it. The stand-ins
 * never throw it.
 */
public class GooglePlayServicesRepairableException extends Exception {

	private static final long serialVersionUID = 1L;
}
