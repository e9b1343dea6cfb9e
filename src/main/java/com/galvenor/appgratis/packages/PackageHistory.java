package com.galvenor.appgratis.packages;

import java.io.Serializable;
import java.util.Date;

/**
 * Represents a package which has been installed/updated or uninstalled.
 * 
 */
public class PackageHistory implements Serializable{

	/**
	 * Serial Version UID 
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * PackageHistory event type
	 */
	public enum PackageHistoryType {
		INSTALL,
		UNINSTALL,
		UPDATE,
		VIEW
	}
	
	/** The event type */
	public PackageHistoryType type;
	
	/** The event date */
	public Date	date;
		
	/** The bundle package */
	public String      bundle;
	
	/** Is sending*/
	public boolean sending = false;
	
	/**
	 * Default constructor
	 * @param type the package event type
	 * @param bundle the bundle package
	 */
	public PackageHistory(PackageHistoryType type, String bundle) {
		
		if (type == null) {
			throw new NullPointerException("Null type");
		} else if ((bundle == null) || (bundle.length() == 0)) {
			// An empty bundle is rejected as well, with a NullPointerException.
			throw new NullPointerException("Empty bundle");
		}
		
		this.type 	     = type;
		this.bundle 	 = bundle;
		// The creation time is part of equality. Two events with the same bundle and type stay
		// distinct unless created in the same millisecond.
		this.date 		 = new Date();
	}

	@Override
	public boolean equals(Object o) {
		if (o == null || !(o instanceof PackageHistory)) {
			return false;
		}
		
		PackageHistory comparedPackage = (PackageHistory) o;
		
		// PackageEventTracker relies on this in removeAll to drop exactly the events that were
		// sent.
		return (comparedPackage.bundle.equals(bundle) && comparedPackage.type == type && comparedPackage.date.equals(date));
		
	}
}
