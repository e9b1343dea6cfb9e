package com.galvenor.appgratis.tracking.appgratis;

import java.util.Date;

import org.json.JSONObject;

/**
 * Page-view message: adds the page name under key "p" to the base date and session fields.
 */
public class MessagePage extends Message {

    /* *********************************** *
     * Constants                           *
     * *********************************** */

    /**
     * Serial version UID
     */
    private static final long serialVersionUID = -6597304510882803051L;

    /* *********************************** *
     * Field                               *
     * *********************************** */

    /**
     * Page name
     */
    private String pageName;

    /* *********************************** *
     * Constructor                         *
     * *********************************** */

    /**
     * <p>
     * Constructor. Store session, event date and pageName.
     * </p>
     * 
     * @param date The event date
     * @param session The session name
     * @param pageName The page name
     * @throws NullPointerException if any of the given argument is null or if
     *             pageName is empty
     */
    public MessagePage(Date date, String session, String pageName) {

        // The base constructor validates first, so a null date or session is reported before a bad
        // page name.
        super(date, session);

        // An empty page name is rejected the same way as null.
        if (pageName == null || pageName.length() == 0)
            throw new NullPointerException("Page name must not be null.");
        else
            this.pageName = pageName;

    }

    /* *********************************** *
     * Public method                       *
     * *********************************** */

    /*
     * (non-Javadoc)
     * @see com.galvenor.appgratis.tracking.appgratis.Message#toJSONObject()
     */
    @Override
    public JSONObject toJSONObject() {

        // Start from the base object so "d" and "s" are present; if adding "p" fails, the object
        // is still returned without it.
        JSONObject msg = super.toJSONObject();

        /* Update JSON fields */
        try {
            msg.put("p", this.pageName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return msg;
    }
}
