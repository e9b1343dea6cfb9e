/*
 * Describes how one parameter is handled: sensitivity, webservice dependency, required flag, a TTL
 * and the epoch time it was last sent. Collection creates these with defaults, updates them from
 * JSON and persists them through the custom writeObject/readObject pair, which stores the TTL as
 * its string form.
 */
package com.galvenor.appgratis.openmdi.field;

import com.galvenor.appgratis.core.Logger;
import com.galvenor.appgratis.core.TTL;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Field implements Serializable{


    private static final long serialVersionUID = 7624108553377127623L;

    // This field contains the integer value of the parameter
    private Integer paramID;

    // Whether the data is sensitive
    private boolean sensitive;

    // Whether the data depends on a webservice
    private boolean webservice;

    // Whether the data is required
    private boolean required;

    // Time to live of the data since its last send
    private TTL ttl;

    // Epoch time of the last send, 0 when never sent
    private long lastsend;

    /**
     * By default a field is sensitive, not webservice-bound, not required, has TTL string "D" and
     * has never been sent.
     */
    public Field(){
        this.setSensitive(true);
        this.setWebservice(false);
        this.setRequired(false);
        this.setTTL("D");
        this.setLastsend(0);
    }

    /**
     * lastsend is not set here and keeps Java's default of 0, meaning never sent.
     */
    public Field(Integer parameter, boolean sensitive, boolean webservice, boolean required, String ttl) {
        this.setParameter(parameter);
        this.setSensitive(sensitive);
        this.setWebservice(webservice);
        this.setRequired(required);
        this.setTTL(ttl);
    }

    public Integer getParameter() {
        return this.paramID;
    }

    public void setParameter(Integer parameter){
        this.paramID = parameter;
    }

    public boolean isSensitive() {
        return sensitive;
    }

    public void setSensitive(boolean sensitive) {
        this.sensitive = sensitive;
    }

    public boolean isWebservice() {
        return webservice;
    }

    public void setWebservice(boolean webservice) {
        this.webservice = webservice;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public TTL getTTL() {
        return ttl;
    }

    /**
     * A string that TTL cannot parse leaves ttl null; the error is logged rather than thrown.
     */
    public void setTTL(String ttlString) {
        TTL ttl = null;
        try {
            ttl = new TTL(ttlString);
        } catch (Exception e){
            Logger.error("Cannot built a TTL from this string: " + ttlString);
        }
        this.ttl = ttl;
    }

    public long getLastsend() {
        return lastsend;
    }

    public void setLastsend(long epochTime) {
        this.lastsend = epochTime;
    }

    /**
     * A field never sent (lastsend 0) counts as alive without consulting the TTL; otherwise the
     * TTL decides from the last send time.
     */
    public boolean isAliveUsingTTL() {
        return this.lastsend == 0 ? true : this.ttl.isAliveFromTimestamp(this.lastsend);
    }

    /**
     * Reads "t" for the TTL and "s", "a", "r" for the flags; paramID and lastsend are untouched.
     * Assignments run in order, so a missing flag key throws after the earlier fields have already
     * changed.
     */
    public void updateWithJSON(JSONObject json) throws IllegalArgumentException, JSONException {
        this.ttl = new TTL(json.getString("t"));
        this.sensitive = json.getBoolean("s");
        this.webservice = json.getBoolean("a");
        this.required = json.getBoolean("r");
    }

    /**
     * Writes fields in a fixed order that readObject must follow exactly; the TTL goes out as its
     * string.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeObject(this.paramID);
        out.writeBoolean(this.sensitive);
        out.writeBoolean(this.webservice);
        out.writeBoolean(this.required);
        out.writeObject(this.ttl.toString());
        out.writeLong(this.lastsend);
    }

    /**
     * Rebuilds the TTL from its saved string, so the TTL constructor runs on every load.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        this.paramID = (Integer)in.readObject();
        this.sensitive = in.readBoolean();
        this.webservice = in.readBoolean();
        this.required = in.readBoolean();
        this.ttl = new TTL((String)in.readObject());
        this.lastsend = in.readLong();
    }
}
