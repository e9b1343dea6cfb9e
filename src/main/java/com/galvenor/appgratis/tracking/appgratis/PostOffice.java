package com.galvenor.appgratis.tracking.appgratis;

import android.content.Context;

/**
 * <p>
 * Object used to send measurment messages to the event receiver. The messages
 * can be grouped according to a given Packaging.
 * </p>
 */
public class PostOffice {

    private Configuration configuration;
    private Context context;
    private PostOfficeState state;

    /**
     * The constructor is private, so only code in this class can create instances. Both arguments
     * are required, and state starts with no last send and zero messages.
     */
    private PostOffice(Configuration configuration, Context context) {
        if (configuration == null) {
            throw new NullPointerException("Configuration must not be null.");
        }
        if (context == null) {
            throw new NullPointerException("Context must not be null.");
        }
        this.configuration = configuration;
        this.context = context;
        this.state = new PostOfficeState();
    }

}
