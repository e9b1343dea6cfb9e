package com.galvenor.appgratis.tracking.appgratis;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serializable because Basket stores messages with Java serialization. Changing fields or
 * serialVersionUID makes saved files unreadable, and Basket then starts empty.
 */
public abstract class Message implements Serializable {

    /* ************************************* *
     * Constants                             *
     * ************************************* */

    /**
     * Serial Version UID
     */
    private static final long serialVersionUID = -8979920523216362968L;

    /* ************************************* *
     * Fields                                *
     * ************************************* */

    /**
     * Event date
     */
    private Date date;

    /**
     * Session name
     */
    private String session;

    /* ************************************* *
     * Public Methods                        *
     * ************************************* */

    /**
     * <p>
     * Constructor. Store date and session.
     * </p>
     * 
     * @param date The event date
     * @param session The session name
     * @throws NullPointerException if one of the arguments is null or if session
     *             is empty
     */
    public Message(Date date, String session) throws NullPointerException {

        /* Check arguments */
        if (date == null) {
            throw new NullPointerException("Date must not be null.");
        }
        // An empty session is rejected too, reported as a NullPointerException just like null.
        if (session == null || session.length() == 0) {
            throw new NullPointerException("Session must not be null.");
        }
        this.date = date;
        this.session = session;
    }

    /**
     * <p>
     * Serialize the event if JSON document and return a {@linkplain JSONObject}
     * .
     * </p>
     * 
     * @return The event as a {@linkplain JSONObject}
     */
    public JSONObject toJSONObject() {

        JSONObject msg = new JSONObject();

        /* Update JSON fields */
        try {
            // The date goes out as milliseconds since the epoch under "d", and the session under
            // "s".
            msg.put("d", this.date.getTime());
            msg.put("s", this.session);

        } catch (JSONException e) {
            // A failed put is only printed, so a JSONObject is always returned even if it is
            // incomplete.
            e.printStackTrace();
        }
        return msg;
    }

}
