package com.galvenor.appgratis.core.parameters;

import android.content.Context;

import com.galvenor.appgratis.core.Logger;
import com.galvenor.appgratis.core.events.ConditionExecutor;

/**
 * This extension of parameters stores JEXL expressions, which are evaluated
 * when their result is requested.
 *
 * @warning Internal usage
 */
public class JEXLParameters extends Parameters {
    public final static String USER_JEXL_PARAMETER_FILE_NAME = "user_jexl_parameters.store";

    /**
     * Separate from the Parameters singleton: both can exist at once, each with its own maps and
     * files.
     */
    private static JEXLParameters instance;

    private JEXLParameters(Context applicationContext) {
        super(applicationContext);
    }

    /**
     * Asset file read by the Parameters constructor in place of parameters.json.
     */
    @Override
    protected String getFileName() {
        return "jexlparameters.json";
    }

    @Override
    protected String getUserFileName() {
        // Specific user file name to store jexl expression only
        return USER_JEXL_PARAMETER_FILE_NAME;
    }

    /**
     * Each remembered set writes the whole user map to disk at once. The base class only updates
     * memory.
     */
    @Override
    public void set(String key, String value, boolean rememberForUser) {
        super.set(key, value, rememberForUser);
        if (rememberForUser) {
            this.saveUserParameters();
        }
    }

    /**
     * Returns the result of a jexl expression stored in the parameters
     * 
     * @param name
     *            the name of the parameter. The corresponding parameter value is
     *            assumed to be a jexl expression.
     * @return A string corresponding to the jexl expression result
     */
    public String getResult(String name) {
        // Returns null for a missing or empty expression and for any evaluation failure, which is
        // logged.
        String result = null;
        String expression = this.get(name);
        if (expression != null && expression.length() != 0) {
            try {
                result = ConditionExecutor.getInstance(this.applicationContext).execute(expression);
            } catch (Exception e) {
                Logger.error("Error while executing JEXL parameter computing", e);
                result = null;
            }
        }

        return result;
    }

    public synchronized static JEXLParameters getJexlInstance(Context applicationContext) {
        if (instance == null) {
            // Only the application context is kept, so a short-lived context passed in is not held
            // by the singleton.
            instance = new JEXLParameters(applicationContext.getApplicationContext());
        }
        return instance;
    }

    /**
     * Return the jexl instance. This is a redefinition to bypass the default
     * Parameters returned by {@link Parameters#getInstance}
     * 
     * @see Parameters#getInstance
     */
    public static Parameters getInstance(Context applicationContext) {
        // Static methods are hidden, not overridden. Only calls made through JEXLParameters reach
        // this; Parameters.getInstance still returns the plain instance.
        return JEXLParameters.getJexlInstance(applicationContext);
    }
}
