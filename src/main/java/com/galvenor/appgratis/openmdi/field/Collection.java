/*
 * Holds per-parameter send rules (sensitivity, webservice flag, required flag, TTL, last send
 * time) keyed by integer parameter ID, and persists them in a private app file with Java
 * serialization. The constructor seeds a default Field for every Parameter value, then overlays
 * whatever the file holds. updateWithData merges rule updates from a JSON array and
 * updateWithParameters stamps send times; each saves the whole map afterwards.
 * getFieldForParameter hands out the live Field object, so changes made to it reach disk only at
 * the next save.
 */
package com.galvenor.appgratis.openmdi.field;

import android.annotation.SuppressLint;
import android.content.Context;

import com.galvenor.appgratis.core.Logger;
import com.galvenor.appgratis.openmdi.Parameter;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Collection {

    public static final String COLLECTION_FILE_NAME = "collectionV13.json";

    /**
     * Keys are the integer IDs from Parameter.getValue(), and can also include IDs from JSON data
     * that have no Parameter value.
     */
    private Map<Integer, Field> collection;

    private Context context;

    @SuppressLint("UseSparseArrays")
    public Collection(Context context) {
        this.context = context.getApplicationContext();

        this.collection = new HashMap<>();

        // Seeding first means enum values absent from the saved file still get a default Field.
        for (Parameter param : Parameter.values()) {
            Integer paramID = param.getValue();
            Field field = new Field();
            field.setParameter(paramID);
            this.collection.put(paramID, field);
        }

        this.updateWithFile();

    }

    /**
     * Loads the saved map over the defaults. If the file is missing, the freshly seeded defaults
     * are written out and kept in memory; unreadable content is logged and the defaults stay.
     */
    private void updateWithFile() {
        InputStream inputStream = null;
        try {
            inputStream = this.context.openFileInput(COLLECTION_FILE_NAME);
        } catch (FileNotFoundException e) {
            try {
                FileOutputStream fos = this.context.openFileOutput(COLLECTION_FILE_NAME, Context.MODE_PRIVATE);
                ObjectOutputStream os = new ObjectOutputStream(fos);
                os.writeObject(this.collection);
                os.close();
                fos.close();
            } catch (Exception e1) {
                Logger.error("Error while creating " + COLLECTION_FILE_NAME, e1);
            }
        }

        if(inputStream != null) {

            Map<Integer, Field> newCollection = null;

            try {
                ObjectInputStream objectInputStream = new ObjectInputStream(inputStream);
                newCollection = (Map<Integer, Field>) objectInputStream.readObject();
                objectInputStream.close();
            } catch (Exception e) {
                Logger.error("Unable to read document " + COLLECTION_FILE_NAME, e);
            } finally {
                try {
                    inputStream.close();
                } catch (Exception e){

                }
            }

            if (newCollection != null) {
                // Saved fields replace seeded defaults that share the same ID.
                this.collection.putAll(newCollection);
            }

        }
    }

    private void saveOnFile() {
        try {
            Logger.debug("Collection: " + this.collection.keySet().toString());
            FileOutputStream fos = this.context.openFileOutput(COLLECTION_FILE_NAME, Context.MODE_PRIVATE);
            ObjectOutputStream os = new ObjectOutputStream(fos);
            os.writeObject(this.collection);
            os.close();
            fos.close();
        } catch (Exception e) {
            Logger.error("Error while saving collection in " + COLLECTION_FILE_NAME, e);
        }
    }

    /**
     * Each element needs an integer ID under "i" plus the keys Field.updateWithJSON reads.
     * Existing fields are updated in place and unknown IDs get a new Field. An element that fails
     * to parse is logged and skipped without stopping the loop. The file is written once at the
     * end, only if at least one element was applied without an exception.
     */
    public synchronized void updateWithData(JSONArray data) {
        boolean save = false;

        for (int i = 0; i < data.length(); i++) {
            try {
                JSONObject fieldJSON = data.getJSONObject(i);
                if (fieldJSON != null) {

                    int paramID = fieldJSON.getInt("i");

                    try {
                        // IDs that Parameter does not know land in the catch and keep the raw
                        // value, so they are still stored.
                        Parameter parameter = Parameter.fromValue(paramID);
                        paramID = parameter.getValue();
                    } catch (IllegalArgumentException e) {
                        paramID = fieldJSON.getInt("i");
                    }

                    Field field = this.collection.get(paramID);

                    if(field != null){
                        // UPDATE
                        field.updateWithJSON(fieldJSON);

                    } else {
                        // NEW
                        field = new Field();
                        field.setParameter(paramID);
                        field.updateWithJSON(fieldJSON);

                        this.collection.put(paramID, field);
                    }

                    save = true;
                }
            } catch (JSONException e) {
                Logger.debug("Failed to update parameter.", e);
            }
        }

        if (save) {
            this.saveOnFile();
        }

    }

    /**
     * Null or empty lists return without touching the file. All listed parameters get the same
     * timestamp from one clock read, followed by a single save.
     */
    public synchronized void updateWithParameters(List<Parameter> parameters) {
        if (parameters == null || parameters.size() == 0) {
            return;
        }

        long timestamp = new Date().getTime();

        for (Parameter parameter : parameters) {
            Field field = this.collection.get(parameter.getValue());

            field.setLastsend(timestamp);
        }

        this.saveOnFile();
    }

    public synchronized Field getFieldForParameter(Parameter parameter) {
        // Returns the shared Field instance, or null for a null parameter or an ID not in the map.
        return parameter == null ? null : this.collection.get(parameter.getValue());
    }
}
