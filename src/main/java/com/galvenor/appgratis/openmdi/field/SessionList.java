/*
 * Parses a semicolon-separated string of session IDs into a set and joins it back, dropping
 * duplicates and empty entries; HashSet keeps no stable order.
 */
package com.galvenor.appgratis.openmdi.field;

import com.galvenor.appgratis.core.ListHelper;
import com.galvenor.appgratis.core.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class SessionList {

    private Set<String> list;

    private static final String SEPARATOR = ";";


    /**
     * A null string makes split throw, and the catch starts with an empty set.
     */
    public SessionList(String sessionString) {
        try {
            this.list = new HashSet<String>(Arrays.asList(sessionString.split(SEPARATOR)));
            // An empty stored string holds no session.
            this.list.remove("");
        } catch (Exception e) {
            // Nothing to do, it will be new;
            this.list = new HashSet<String>();
        }

    }

    /**
     * Null or empty IDs are ignored; adding an ID already present changes nothing.
     */
    public void addSession(String session) {
        if (session == null || session.length() == 0) {
            return;
        }

        try {
            this.list.add(session);
        } catch (Exception e) {
            Logger.error("Unable to add a Session to the Session lits.", e);
        }
    }

    public String getString() {
        return ListHelper.getStringWithSeparator(new ArrayList<String>(this.list), SEPARATOR);
    }
}
