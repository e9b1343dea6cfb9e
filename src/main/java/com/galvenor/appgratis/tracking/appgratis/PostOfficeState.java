package com.galvenor.appgratis.tracking.appgratis;

import java.util.Date;

/**
 * The fields default to null and 0, so a fresh state never passes PackageTime.
 */
public class PostOfficeState {
    /**
     * Last sent time
     */
    public Date lastSent;

    /**
     * Number of messages to send
     */
    public int messageCount;
}
