package com.galvenor.appgratis.packages;

/**
 * To represents history mode
 * Example : create a mode with install and update event
 * <code> 
 * PackageTrackerMode mode = new PackageTrackerMode();
 * mode.add(PackageTrackerMode.INSTALL);
 * mode.add(PackageTrackerMode.UPDATE);
 * int flags = mode.flags();
 * </code>
 */
public class PackageTrackerMode {

	// History mode types
	public static final int NONE 	  = 0;
	/**
	 * Each type is one bit, combined with OR. For example INSTALL | UNINSTALL = 5.
	 */
	public static final int INSTALL   = 1;
	public static final int UPDATE    = 2;
	public static final int UNINSTALL = 4;
	public static final int VIEW      = 8;
	/**
	 * No types selected. PackageEventTracker uses its own default of INSTALL rather than this.
	 */
	public static final PackageTrackerMode DEFAULT = PackageTrackerMode.fromFlags(NONE);
	
	// Store type flags
	private int flags;

	/**
	 * Default constructor
	 */
	public PackageTrackerMode() {
	}
	
	/**
	 * Create with mode flags
	 * @param flags
	 */
	public PackageTrackerMode(int flags) {
		this.flags = flags;
	}
	
	/**
	 * @return the mode flags
	 */
	public int flags() {
		return this.flags;
	}
	
	/**
	 * Add a mode type
	 * @param type
	 */
	public void add(PackageTrackerMode type) {
		this.add(type.flags);
	}
	
	/**
	 * Add a mode type using flags
	 * @param flags
	 */
	public void add(int flags) {
		this.flags |= flags;
	}
	
	/**
	 * Remove a mode type
	 * @param mode
	 */
	public void remove(PackageTrackerMode mode) {
		this.remove(mode.flags);
	}
	
	/**
	 * Remove a mode type using flags
	 * @param flags
	 */
	public void remove(int flags) {
		// Clears only bits that are set in both. Flags 7 minus 2 gives 7 ^ 2 = 5. Removing 2 again
		// gives 5 ^ 0 = 5, unchanged.
		this.flags ^= (this.flags & flags);
	}
	
	/**
	 * @return true if no type selected
	 */
	public boolean isNone() {
		return (this.flags == NONE);
	}
	
	/**
	 * @return true if install type selected
	 */
	public boolean isInstall() {
		return ((this.flags & INSTALL) == INSTALL);
	}
	
	/**
	 * @return true if update type selected
	 */
	public boolean isUpdate() {
		return ((this.flags & UPDATE) == UPDATE);
	}
	
	/**
	 * @return true if uninstall type selected
	 */
	public boolean isUninstall() {
		return ((this.flags & UNINSTALL) == UNINSTALL);
	}
	
	/**
	 * @return true if view page type selected
	 */
	public boolean isView() {
		return ((this.flags & VIEW) == VIEW);
	}
	
	/**
	 * Create mode with flags
	 * @param flags
	 * @return
	 */
	public static PackageTrackerMode fromFlags(int flags) {
		// Keeps only the four known bits. fromFlags(17) gives 1, while new PackageTrackerMode(17)
		// keeps 17.
		PackageTrackerMode result = new PackageTrackerMode();		
		
		if ((flags & INSTALL) == INSTALL) {
			result.add(INSTALL);
		}
		
		if ((flags & UPDATE) == UPDATE) {
			result.add(UPDATE);
		}
		
		if ((flags & UNINSTALL) == UNINSTALL) {
			result.add(UNINSTALL);
		}
		
		if ((flags & VIEW) == VIEW) {
			result.add(VIEW);
		}
		
		return result;
	}
	
	@Override
	public String toString() {
		// The raw number, e.g. "3", which is the same form parsed from "package.tracker.mode".
		return String.valueOf(this.flags);
	}
}
