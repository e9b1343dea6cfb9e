package com.galvenor.appgratis.tracking.appgratis;

/**
 * <p>
 * Describe an interface that can define when different message should be
 * packaged together.
 * </p>
 */
public interface Packaging {

    /**
     * <p>
     * Control the state of the post office to determine if it can send
     * messages. Returns true if messages can be sent, false otherwise.
     * </p>
     * 
     * @param state The state of the post office
     * @return true if messages can be sent
     */
    public boolean canBeSent(PostOfficeState state);

}
