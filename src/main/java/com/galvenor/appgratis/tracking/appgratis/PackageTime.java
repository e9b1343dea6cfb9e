package com.galvenor.appgratis.tracking.appgratis;

import com.galvenor.appgratis.core.TTL;

/**
 * Allows sending based on a TTL measured from the last send.
 */
public class PackageTime implements Packaging {

    /* ******************************************* *
     * Fields                                      *
     * ******************************************* */

    /**
     * Time to reach to be able to send
     */
    private TTL ttl;

    /* ******************************************* *
     * Methods                                     *
     * ******************************************* */

    /**
     * <p>
     * Constructor. The time string must represent one of the units available on
     * TTL.
     * </p>
     * 
     * @param time The string representing the time to reach before to send the
     *            messages
     * @throws NullPointerException if time is null or empty
     */
    public PackageTime(String time) {

        /* Check arguments */
        if (time == null || time.length() == 0) {
            // Only null and empty strings are rejected here; whether other strings are valid
            // depends on TTL.
            throw new NullPointerException("A time is required to build this object.");
        }
        this.ttl = new TTL(time);
    }

    /* ********************************************* *
     * Public Methods                                *
     * ********************************************* */

    /* (non-Javadoc)
     * @see com.galvenor.appgratis.tracking.appgratis.Packaging#canBeSent(com.galvenor.appgratis.tracking.appgratis.PostOfficeState)
     */
    @Override
    public boolean canBeSent(PostOfficeState state) {
        // Without a state or a previous send this is always false, so the first batch can never
        // pass this check alone.
        return (state != null && (state.lastSent != null)) ?
                this.ttl.isAliveFromDate(state.lastSent) : false;
    }
}
