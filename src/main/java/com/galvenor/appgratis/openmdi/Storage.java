/*
 * Keeps a map of Parameter keys to string values in memory and mirrors it to a private app file
 * using Java object serialization, despite the file's name. The constructor loads the file once.
 * After that, each setValueForParameter call that gets past its checks rewrites the whole file and
 * tells the backup service the data changed. Values pass through an optional Cryptor on the way in
 * and out, so whether a stored value is encrypted depends on the cryptor present when it was
 * written. Setting a session ID also records it in a separate semicolon-joined session list.
 */
package com.galvenor.appgratis.openmdi;

import android.app.backup.BackupManager;
import android.content.Context;

import com.galvenor.appgratis.core.Logger;
import com.galvenor.appgratis.core.SystemParameterHelper;
import com.galvenor.appgratis.core.security.Cryptor;
import com.galvenor.appgratis.openmdi.field.SessionList;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class Storage {

    public static final String STORAGE_FILE_NAME = "storage.json";

    /**
     * Holds the stored, possibly encrypted, values; an empty string here is read back as absent by
     * getValueForParameter.
     */
    private Map<Parameter, String> data;

    private Context context;

    private Cryptor cryptor;

    public Storage(Context context) {
        // Keeps the application context rather than the one passed in, so this object does not
        // hold on to a shorter-lived context.
        this.context = context.getApplicationContext();
        this.data = new HashMap<>();
        this.updateWithFile();
    }


    /**
     * Merges the saved map into data. When the file does not exist, a new file is written and
     * nothing is loaded on this pass because inputStream stays null. Read or cast failures are
     * logged and leave data as it was.
     */
    private void updateWithFile() {
        InputStream inputStream = null;
        try {
            inputStream = this.context.openFileInput(STORAGE_FILE_NAME);
        } catch (FileNotFoundException e) {
            try {
                FileOutputStream fos = this.context.openFileOutput(STORAGE_FILE_NAME, Context.MODE_PRIVATE);
                ObjectOutputStream os = new ObjectOutputStream(fos);
                os.writeObject("");
                os.close();
                fos.close();
            } catch (Exception e1) {
                Logger.error("Error while creating " + STORAGE_FILE_NAME, e1);
            }
        }

        if(inputStream != null) {

            Map<Parameter, String> newData = null;

            try {
                ObjectInputStream objectInputStream = new ObjectInputStream(inputStream);
                newData = (Map<Parameter, String>) objectInputStream.readObject();
                objectInputStream.close();
            } catch (Exception e) {
                Logger.error("Unable to read document " + STORAGE_FILE_NAME, e);
            } finally {
                try {
                    inputStream.close();
                } catch (Exception e){

                }
            }

            if (newData != null) {
                // putAll merges, so keys already in memory are overwritten by file values while
                // other keys stay.
                this.data.putAll(newData);
            }

        }
    }


    /**
     * Ensures a device session ID exists: a missing or empty entry gets a random UUID, which
     * setValueForParameter stores and persists. The check reads the raw map, so it only tests
     * presence and never decrypts.
     */
    public void checkDeviceSession() {
        String deviceSessionId = this.data.get(Parameter.UID_FIELD_DEVICESESSIONID);
        if (deviceSessionId == null || deviceSessionId.length() == 0) {
            deviceSessionId = UUID.randomUUID().toString();
            this.setValueForParameter(Parameter.UID_FIELD_DEVICESESSIONID, deviceSessionId);
        }
    }

    /**
     * Rewrites the file with the entire map each time rather than appending changes.
     */
    private void saveOnFile() {
        FileOutputStream fos = null;
        ObjectOutputStream os = null;

        try {
            fos = this.context.openFileOutput(STORAGE_FILE_NAME, Context.MODE_PRIVATE);
            os = new ObjectOutputStream(fos);
            os.writeObject(this.data);
        } catch (Exception e) {
            Logger.error("Error while saving data in " + STORAGE_FILE_NAME, e);
        } finally {

           try {
                if (os != null) {
                    os.close();
                }

                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                // Nothing to do here
            }
                
            // Runs in finally, so the backup service is notified even when the write failed.
            BackupManager.dataChanged(SystemParameterHelper.getBundleName(this.context));
        }
    }

    /**
     * Encrypts only when a cryptor is set; otherwise the value is stored as given.
     */
    private void putValueForParameter(Parameter parameter, String value) {
        String storedValue = value;
        if (this.cryptor != null) {
            storedValue = this.cryptor.encrypt(value);
        }

        this.data.put(parameter, storedValue);
    }

    public synchronized void setValueForParameter(Parameter parameter, String value) {

        // Null or empty values are ignored, so a stored value cannot be cleared through this
        // method.
        if (parameter == null || value == null || value.length() == 0) {
            return;
        }

        // A session ID is also added to the session list: the current list is read (decrypted),
        // the ID joins the set, and the joined string is stored back (re-encrypted). For example,
        // list "a;b" plus "c" becomes a, b and c in some order.
        if(parameter == Parameter.UID_FIELD_SESSIONID) {
            String sessionList = this.getValueForParameter(Parameter.UID_FIELD_SESSIONIDSKC);
            SessionList list = new SessionList(sessionList);
            list.addSession(value);
            this.putValueForParameter(Parameter.UID_FIELD_SESSIONIDSKC, list.getString());
        }

        this.putValueForParameter(parameter, value);
        // Runs after both puts so a single write covers the session list and the value.
        this.saveOnFile();

    }

    public synchronized String getValueForParameter(Parameter parameter) {
        String value = null;

        if (parameter != null) {
            value = this.data.get(parameter);
            // Empty stored strings come back as null, matching the emptiness check in
            // checkDeviceSession.
            if (value != null && value.length() != 0) {
                if (this.cryptor != null) {
                    value = this.cryptor.decrypt(value);
                }
            } else {
                value = null;
            }
        }

        return value;
    }

    public Cryptor getCryptor() {
        return this.cryptor;
    }

    public void setCryptor(Cryptor cryptor) {
        this.cryptor = cryptor;
    }
}
