/*
 * Holds publicly writable settings with defaults: a tracker URL, 2 retries, a timeout of 5, no
 * cryptor, and time-based packaging built from "2".
 */
package com.galvenor.appgratis.tracking.appgratis;

import com.galvenor.appgratis.core.security.Cryptor;

public class Configuration {

    public String url = "http://tracker.example/androidtracker";
    public int maxRetry = 2;
    public int timeout = 5;
    public Cryptor cryptor = null;
    public Packaging packaging = new PackageTime("2");
    
    public Configuration() {
        // No-op.
    }
}
