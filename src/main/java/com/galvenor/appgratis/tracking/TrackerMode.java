package com.galvenor.appgratis.tracking;

import com.galvenor.appgratis.tracking.google.GoogleTracker;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * This class manage the mode of tracking.
 * 
 */
public class TrackerMode
{
    /**
     * Indicate <code>TrackerMode</code> value for tracking NOTHING with the tracker.
     */
    public static final int NONE = 0x0;
    /**
     * Indicate <code>TrackerMode</code> value for tracking with the Flurry tracker.
     */
    public static final int FLURRY = 0x2;
    /**
     * Indicate <code>TrackerMode</code> value for tracking with the APSalar tracker.
     */
    public static final int APSALAR = 0x4;
    /**
     * Indicate <code>TrackerMode</code> value for tracking with the Google Analytics tracker.
     */
    public static final int GOOGLE_ANALYTICS = 0x8;
    /**
     * Indicate <code>TrackerMode</code> value for sending AppGratis metrics.
     */
    public static final int APPGRATIS = 0x10;
    /**
     * Indicate <code>TrackerMode</code> value for tracking and sending metrics.
     */
    public static final int ACTIVATED = 0x1;
    
    /**
     * Default <code>TrackerMode</code>. equivalent to <code>TrackerMode.fromFlags(TrackerMode.NONE)</code>
     */
    public static final TrackerMode DEFAULT = TrackerMode.fromFlags(TrackerMode.NONE);

    /**
     * Holds a set of the single-bit constants above. DEFAULT is one shared instance, so add or
     * remove on it changes it for every holder.
     */
    private int flags;
    
    /**
     * Construct an empty <code>TrackerMode</code> (equivalent to <code>TrackerMode.NONE</code>).
     */
    public TrackerMode()
    {
    }
    
    /**
     * Construct a <code>TrackerMode</code> with <code>flags</code>.
     * 
     * @param flags The source int value. 
     */
    public TrackerMode(int flags)
    {
        // Bits are kept as given, unknown ones included, whereas fromFlags drops them. new
        // TrackerMode(0x21).flags() is 0x21, but fromFlags(0x21).flags() is 0x01.
        this.flags = flags;
    }
    
    /**
     * Accessor.
     * 
     * @return the int value of this <code>TrackerMode</code>.
     */
    public int flags()
    {
        return this.flags;
    }
    
    /**
     * Add a given <code>TrackerMode</code> to this <code>TrackerMode</code>.
     * 
     * @param trackerType The <code>TrackerMode</code> to add.
     */
    public void add(TrackerMode trackerType)
    {
        this.add(trackerType.flags);
    }
    
    /**
     * Add a given int value to this <code>TrackerMode</code>.
     * 
     * @param typeFlags The int value of the <code>TrackerMode</code> to add.
     */
    public void add(int typeFlags)
    {
        // Bitwise OR, so adding a flag already present changes nothing.
        this.flags |= typeFlags;
    }
    
    /**
     * Remove a given <code>TrackerMode</code> to this <code>TrackerMode</code>.
     * 
     * @param trackerMode The <code>TrackerMode</code> to remove.
     */
    public void remove(TrackerMode trackerMode)
    {
        this.remove(trackerMode.flags);
    }
    
    /**
     * Remove a given int value from this <code>TrackerMode</code>.
     * 
     * @param typeFlags The int value of the <code>TrackerMode</code> to remove.
     */
    public void remove(int typeFlags)
    {
        // Clears only the bits set in both, the same as flags & ~typeFlags. For flags 0x0B and
        // typeFlags 0x0A, 0x0B & 0x0A = 0x0A and 0x0B ^ 0x0A = 0x01. Removing absent bits changes
        // nothing.
        this.flags = (this.flags ^ (this.flags & typeFlags));
    }
    
    /**
     * Indicate if this <code>TrackerMode</code> name <code>NONE</code> tracking.
     * 
     * @return <code>true</code> if this <code>TrackerMode</code> contain the flag <code>TrackerMode.NONE</code>
     */
    public boolean isNone()
    {
        // True only when no bits are set at all, unknown bits included.
        return (this.flags == TrackerMode.NONE);
    }
    
    /**
     * Indicate if this <code>TrackerMode</code> mention tracking activation using at least one tracking mode.
     * 
     * @return <code>true</code> if this <code>TrackerMode</code> contain the flag <code>TrackerMode.ACTIVATED</code>
     */
    public boolean isActivated()
    {
        // Independent of the service bits. A mode can name services without being activated, or be
        // activated with none.
        return ((this.flags & TrackerMode.ACTIVATED) == TrackerMode.ACTIVATED);
    }
    
    /**
     * Indicate if metrics should be send with the Flurry tracking service.
     * 
     * @return <code>true</code> if the flag TrackerMode.FLURRY is present in this <code>TrackerMode</code>.
     */
    public boolean isFlurry()
    {
        // Checks a single bit, so other set bits do not affect the result.
        return ((this.flags & TrackerMode.FLURRY) == TrackerMode.FLURRY);
    }
    
    /**
     * Indicate if metrics should be sent with the APSalar tracking service.
     * 
     * @return <code>true</code> if the flag TrackerMode.APSALAR is present in this <code>TrackerMode</code>.
     */
    public boolean isApsalar()
    {
        return ((this.flags & TrackerMode.APSALAR) == TrackerMode.APSALAR);
    }
    
    /**
     * Indicate if metrics should be sent with the Google Analytics tracking service.
     * 
     * @return <code>true</code> if the flag TrackerMode.GOOGLE_ANALYTICS is present in this <code>TrackerMode</code>.
     */
    public boolean isGoogleAnalytics()
    {
        return ((this.flags & TrackerMode.GOOGLE_ANALYTICS) == TrackerMode.GOOGLE_ANALYTICS);
    }
    
    /**
     * Indicate if metrics should be sent with the AppGratis tracking service.
     * 
     * @return <code>true</code> if the flag TrackerMode.APPGRATIS is present in this <code>TrackerMode</code>.
     */
    public boolean isAppGratis()
    {
        return ((this.flags & TrackerMode.APPGRATIS) == TrackerMode.APPGRATIS);
    }
    
    /**
     * Extract a <code>TrackerMode</code> from an int. It will simply perform a bitwise and AND between <code>TrackerMode</code> flags to extract from this int.
     * 
     * @param flags The int value to extract.
     * @return The extracted <code>TrackerMode</code>.
     */
    public static TrackerMode fromFlags(int flags)
    {
        TrackerMode t = new TrackerMode();
        
        // Only the five known bits are copied, and every other bit is dropped.
        if ((flags & TrackerMode.ACTIVATED) == TrackerMode.ACTIVATED) {
            t.add(TrackerMode.ACTIVATED);
        }
        if ((flags & TrackerMode.FLURRY) == TrackerMode.FLURRY) {
            t.add(TrackerMode.FLURRY);
        }
        if ((flags & TrackerMode.APSALAR) == TrackerMode.APSALAR) {
            t.add(TrackerMode.APSALAR);
        }
        if ((flags & TrackerMode.GOOGLE_ANALYTICS) == TrackerMode.GOOGLE_ANALYTICS) {
            t.add(TrackerMode.GOOGLE_ANALYTICS);
        }
        if ((flags & TrackerMode.APPGRATIS) == TrackerMode.APPGRATIS) {
            t.add(TrackerMode.APPGRATIS);
        }
        
        return t;
    }
    
    /**
     * Retrieve the concrete tracking classes to use. Only the Google Analytics tracker is returned, whatever the flags.
     * 
     * @return The <code>List</code> of concrete tracking class.
     */
    public List<Class<? extends Tracking>> getTrackingClasses()
    {
        // A new list is built on each call, so callers may change it.
        List<Class<? extends Tracking>> list = new ArrayList<Class<? extends Tracking>>();
        
        list.add(GoogleTracker.class);
        
        return list;
    }
    
    /**
     * Retrieve the int value of this <code>TrackerMode</code> as a String
     * 
     * @return the value of the int as a String.
     */
    @Override
    public String toString()
    {
        // Decimal form of all bits, so 0x19 gives "25".
        return String.valueOf(this.flags);
    }
}
