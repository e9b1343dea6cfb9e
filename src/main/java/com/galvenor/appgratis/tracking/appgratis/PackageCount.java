package com.galvenor.appgratis.tracking.appgratis;

/**
 * Allows sending once the pending message count reaches a threshold.
 */
public class PackageCount implements Packaging {

    /* ***************************************** *
     * Fields                                    *
     * ***************************************** */

    /**
     * Number of messages to reach to be able to send
     */
    private int number;

    /* ***************************************** *
     * Methods                                   *
     * ***************************************** */

    /**
     * <p>
     * Constructor. The messages number to reach must be greater than 0.
     * </p>
     * 
     * @param number The messages number to reach in a batch
     */
    public PackageCount(int number) {

        /* Message number must be greater than 0 */
        if (number <= 0) {
            // Zero or negative thresholds are clamped to 1, so PackageCount(0) allows sending as
            // soon as one message is pending.
            this.number = 1;
        } else {
            this.number = number;
        }
    }

    /* ***************************************** *
     * Public Methods                            *
     * ***************************************** */

    /*
     * (non-Javadoc)
     * @see com.galvenor.appgratis.tracking.appgratis.Packaging#canBeSent
     * (com.galvenor.appgratis.tracking.appgratis.PostOfficeState)
     */
    @Override
    public boolean canBeSent(PostOfficeState state) {
        // A null state never allows sending. With a threshold of 5, counts of 5 and above return
        // true.
        return (state != null && state.messageCount >= this.number);
    }
}
