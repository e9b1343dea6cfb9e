/*
 * Provides a string key-value store layered over three maps: values read once from a JSON asset,
 * values restored from a serialized file in private storage, and an in-memory cache. A lookup
 * checks the cache, then the user map, then the asset map, and returns the first non-null hit. set
 * always writes the cache and, when asked, the user map, but the user map reaches disk only when
 * saveUserParameters is called. One shared instance is created lazily by getInstance, and
 * subclasses can point it at other files by overriding the two file-name methods.
 */
package com.galvenor.appgratis.core.parameters;

import android.app.backup.BackupManager;
import android.content.Context;

import com.galvenor.appgratis.core.Logger;
import com.galvenor.appgratis.core.ParametersKeys;
import com.galvenor.appgratis.core.SystemParameterHelper;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * This class is in charge of managing parameters from the assets or stored by
 * the user (equivalent to preference but do not depend on the android one).
 *
 * This class will save all the parameters setup by the user and keep the remote
 * parameters in memory.
 *
 */
public class Parameters {
    /**
     * Default name of the user file in app private storage, returned by getUserFileName unless a
     * subclass overrides it.
     */
    public final static String USER_PARAMETER_FILE_NAME = "user_parameters.store";

    /**
     * Built on the first getInstance call and reused for the rest of the process.
     */
    private static Parameters instance;

    protected Context applicationContext;
    /**
     * Each map is guarded by locking on the map itself, and methods that touch several maps take
     * each lock in turn, never two at once, so a concurrent reader can see one map updated and
     * another not yet.
     */
    private Map<String, String> appParameters;
    private Map<String, String> userParameters;
    private Map<String, String> cacheParameters;

    protected Parameters(Context applicationContext) {
        if (applicationContext == null) {
            throw new NullPointerException("Null applicationContext");
        }

        this.applicationContext = applicationContext;

        // The maps must exist before the read methods run, because those fill them in place and
        // readUserParameters locks on its map; both reads call the overridable file-name methods,
        // so overrides run before any subclass constructor body and must not rely on subclass
        // fields.
        this.appParameters = new HashMap<String, String>();
        this.readAppParameters();

        this.userParameters = new HashMap<String, String>();
        this.readUserParameters();

        // The cache starts empty on every construction, so values set without rememberForUser last
        // only as long as this instance.
        this.cacheParameters = new HashMap<String, String>();
    }

    public String get(String name) {
        if (name == null) {
            throw new NullPointerException("Null key");
        }

        String result = null;

        // Example: the asset has "x"="1" and the user file has "x"="2", so the result is "2";
        // after set("x","3",false) the result is "3".
        synchronized (this.cacheParameters) {
            result = this.cacheParameters.get(name);
            if (result != null) {
                return result;
            }
        }

        synchronized (this.userParameters) {
            result = this.userParameters.get(name);
            if (result != null) {
                return result;
            }
        }

        synchronized (this.appParameters) {
            result = this.appParameters.get(name);
        }

        return result;
    }

    public String get(String name, String defaultValue) {
        String result = this.get(name);
        // An empty stored string also yields the default, so a stored "" with default "en" returns
        // "en".
        return (result == null || result.length() == 0) ? defaultValue
                : result;
    }

    public void set(String name, String value, boolean rememberForUser) {
        if (name == null) {
            throw new NullPointerException("Null key");
        }
        if (value == null) {
            throw new NullPointerException("Null value");
        }

        // The init web service url can not be overridden
        if (name.equals(ParametersKeys.INIT_WEBSERVICE_URL)) {
            return;
        }

        synchronized (this.cacheParameters) {
            this.cacheParameters.put(name, value);
        }

        // Putting the value in the user map does not persist it; saveUserParameters must follow
        // for it to survive a restart.
        if (rememberForUser) {
            synchronized (this.userParameters) {
                this.userParameters.put(name, value);
            }
        }
    }

    public void remove(String name) {
        if (name == null) {
            throw new NullPointerException("Null key");
        }

        // The key is dropped from all three layers, including asset values loaded at start, so get
        // returns null afterwards; the user file keeps the key until the next save.
        synchronized (this.cacheParameters) {
            this.cacheParameters.remove(name);
        }

        synchronized (this.appParameters) {
            this.appParameters.remove(name);
        }

        synchronized (this.userParameters) {
            this.userParameters.remove(name);
        }
    }

    @SuppressWarnings("rawtypes")
    private void readAppParameters() {
        try {
            InputStream fileContentStream = this.applicationContext.getAssets()
                    .open(this.getFileName());
            StringBuilder sb = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    fileContentStream, "UTF-8"));

            // Lines are joined with no separator, so the JSON must not rely on line breaks inside
            // a string value.
            String fileContent = reader.readLine();
            while (fileContent != null) {
                sb.append(fileContent);
                fileContent = reader.readLine();
            }
            reader.close();
            fileContentStream.close();

            JSONObject paramsObject = new JSONObject(sb.toString());
            Iterator keys = paramsObject.keys();
            while (keys.hasNext()) {
                String key = (String) keys.next();
                // getString turns non-string JSON values into their text form, so numbers and
                // booleans are stored as strings.
                String value = paramsObject.getString(key);
                if (key != null && value != null) {
                    this.appParameters.put(key, value);
                }
            }

        } catch (Exception e) {
            // Any failure, including a missing asset or malformed JSON, is only logged and keeps
            // whatever pairs were added before it.
            Logger.error("Error while reading application parameters", e);
        } finally {
            if (this.appParameters == null) {
                this.appParameters = new HashMap<String, String>(0);
            }
        }
    }

    /**
     * This method is called to get the application parameters file name
     *
     * @note This method can be overridden by sub classes to use a custom
     *       file name
     */
    protected String getFileName() {
        return "parameters.json";
    }

    @SuppressWarnings("unchecked")
    private void readUserParameters() {
        FileInputStream fis = null;
        ObjectInputStream is = null;
        try {
            synchronized (this.userParameters) {
                fis = this.applicationContext
                        .openFileInput(getUserFileName());
                is = new ObjectInputStream(fis);
                // The file must hold a single serialized Map of strings, and its entries are
                // merged into the existing map rather than replacing it.
                Object obj = is.readObject();
                Map<String, String> userStoredParams = (Map<String, String>) obj;
                if (userStoredParams != null) {
                    this.userParameters.putAll(userStoredParams);
                }
            }
        } catch (FileNotFoundException e) {
            // A missing file, as on first run, is logged at debug level and leaves the user map
            // empty.
            Logger.debug("No user parameters found");
        } catch (Exception e) {
            Logger.error("Error while reading user parameters", e);
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
                if (fis != null) {
                    fis.close();
                }
            } catch (Exception e) {

            }
            if (this.userParameters == null) {
                this.userParameters = new HashMap<String, String>();
            }
        }
    }

    /**
     * Writes the user parameters to storage and notifies the backup manager
     * that they have changed.
     */
    public void saveUserParameters() {
        ObjectOutputStream os = null;
        FileOutputStream fos = null;
        try {
            // MODE_PRIVATE replaces any previous file, so the whole user map is rewritten on each
            // save.
            fos = this.applicationContext.openFileOutput(
                    getUserFileName(), Context.MODE_PRIVATE);
            os = new ObjectOutputStream(fos);
            // Holding the map's lock during writeObject keeps concurrent set or remove calls from
            // changing the map mid-serialization.
            synchronized (this.userParameters) {
                os.writeObject(userParameters);
            }
            os.flush();
        } catch (Exception e) {
            Logger.error("Error while saving user parameters", e);
        } finally {
            try {
                if (os != null) {
                    os.close();
                }
                if (fos != null) {
                    fos.close();
                }
                // The backup notice runs in the finally block after the streams close, even when
                // writing failed; an exception from closing or notifying is swallowed.
                BackupManager.dataChanged(SystemParameterHelper.getBundleName(this.applicationContext));
            } catch (Exception e) {

            }
        }
    }

    /**
     * This method is called to get the user parameters file name
     *
     * @note This method can be overridden by sub classes to use a custom
     *       file name
     */
    protected String getUserFileName() {
        return USER_PARAMETER_FILE_NAME;
    }

    public synchronized static Parameters getInstance(Context applicationContext) {
        if (instance == null) {
            // The application context of the argument is stored, and later calls with other
            // contexts return this first instance.
            instance = new Parameters(applicationContext.getApplicationContext());
        }
        return instance;
    }
}
