/*
 * Holds a push token together with an app version and a udid, and moves it between a JSON string
 * and Java serialization. toString writes all three fields as JSON and fromString reads that form
 * back, while equals compares the three fields pairwise.
 */
package com.galvenor.appgratis.core.parameters;

import com.galvenor.appgratis.core.Logger;
import com.galvenor.appgratis.core.StringHelper;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class PushToken implements Serializable {
    /**
     * Kept fixed so streams written earlier still deserialize after the class changes.
     */
    private static final long serialVersionUID = 8618595376998328973L;

    public String token;
    public String appVersion;
    public String udid;

    public PushToken() {
    }

    @Override
    public boolean equals(Object object) {
        boolean result = false;
        if (object != null && object instanceof PushToken) {
            PushToken other = (PushToken) object;
            result = StringHelper.isSame(other.token, this.token)
                    && StringHelper.isSame(other.appVersion, this.appVersion)
                    && StringHelper.isSame(other.udid, this.udid);
        }
        return result;
    }

    /**
     * Returns null for a null or empty string or when parsing fails; keys other than the three
     * field names are ignored and absent keys leave their field null, so {"token":"a"} gives token
     * "a" with appVersion and udid null.
     */
    public static PushToken fromString(final String token) {
        PushToken pushToken = null;
        if (token != null && token.length() != 0) {
            try {
                pushToken = new PushToken();

                JSONObject tokenJSON = new JSONObject(token);
                Iterator<?> keys = tokenJSON.keys();
                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    // A null field is written as JSON null and stays null.
                    String value = tokenJSON.isNull(key) ? null : tokenJSON.getString(key);
                    if (key != null && value != null) {
                        if (key.equals("token")) {
                            pushToken.token = value;
                        } else if (key.equals("appVersion")) {
                            pushToken.appVersion = value;
                        } else if (key.equals("udid")) {
                            pushToken.udid = value;
                        }
                    }
                }

            } catch (Exception e) {
                Logger.error(
                        "Error while building a PushToken from string: "
                                + token, e);
                pushToken = null;
            }
        }

        return pushToken;
    }

    @Override
    public String toString() {
        Map<String, String> map = new HashMap<String, String>();
        // These key names must match the ones fromString checks, or round-tripping through a
        // string loses the field.
        map.put("token", token);
        map.put("appVersion", appVersion);
        map.put("udid", udid);

        JSONObject mapJson = new JSONObject(map);

        return mapJson.toString();
    }

    /**
     * Writes the three strings in a fixed order that readObject reads back in the same order, so
     * changing either method alone breaks stored tokens.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeObject(token);
        out.writeObject(appVersion);
        out.writeObject(udid);
    }

    private void readObject(ObjectInputStream in) throws IOException,
            ClassNotFoundException {
        this.token = (String) in.readObject();
        this.appVersion = (String) in.readObject();
        this.udid = (String) in.readObject();
    }
}
