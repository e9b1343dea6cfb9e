/*
 * Stand-in for HockeyApp's CrashManagerListener (net.hockeyapp.android.CrashManagerListener),
 * written from the calls the app makes; not the real SDK.
 */
package net.hockeyapp.android;

/**
 * Lets the application decide how crashes are reported. Every method has a default, so a subclass
 * overrides only what it needs.
 */
public abstract class CrashManagerListener {

	/**
	 * @return True to skip the default uncaught exception handler; false by default
	 */
	public boolean ignoreDefaultHandler() {
		return false;
	}

	/**
	 * Called when crash reports are found.
	 * 
	 * @return True to ask the user before sending them; false by default
	 */
	public boolean onCrashesFound() {
		return false;
	}

	/**
	 * Called when crash reports not seen before are found. Does nothing by default.
	 */
	public void onNewCrashesFound() {
	}

	/**
	 * Called when crash reports the user already confirmed are found. Does nothing by default.
	 */
	public void onConfirmedCrashesFound() {
	}

	/**
	 * @return True to send crash reports without asking; false by default
	 */
	public boolean shouldAutoUploadCrashes() {
		return false;
	}

	/**
	 * @return True to add device data to the reports; true by default
	 */
	public boolean includeDeviceData() {
		return true;
	}

	/**
	 * @return The contact to put in the reports; null by default
	 */
	public String getContact() {
		return null;
	}
}
