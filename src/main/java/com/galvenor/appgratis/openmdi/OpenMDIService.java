package com.galvenor.appgratis.openmdi;

import android.content.Context;

import com.galvenor.appgratis.core.Logger;
import com.galvenor.appgratis.core.webservice.ResponseHelper;
import com.galvenor.appgratis.openmdi.field.DataProvider;
import com.galvenor.appgratis.openmdi.webservice.Sender;
import com.galvenor.appgratis.openmdi.webservice.StartWebservice;
import com.galvenor.appgratis.tracking.Tracker;

import java.security.InvalidParameterException;
import java.security.spec.InvalidParameterSpecException;

import org.json.JSONObject;

/**
 * Process-wide OpenMDI entry point reached through getInstance.
 */
public class OpenMDIService implements Service
{
	public static final String VERSION = "1.3";

    public static final String WEBSERVICE_START_TIMEOUT_KEY = "webservice.uidstart.timeout";
    public static final String WEBSERVICE_START_RETRY_KEY = "webservice.uidstart.retry";
    public static final String WEBSERVICE_START_URL_KEY = "webservice.uidstart.url";

    public static final String WEBSERVICE_SEND_TIMEOUT_KEY = "webservice.uidsend.timeout";
    public static final String WEBSERVICE_SEND_RETRY_KEY = "webservice.uidsend.retry";
    public static final String WEBSERVICE_SEND_URL_KEY = "webservice.uidsend.url";

    public static final String WEBSERVICE_START_DEFAULT_URL = "service.example/openmdi/start/1.4";
    public static final String WEBSERVICE_SEND_DEFAULT_URL = "service.example/openmdi/send/1.4";

    /**
     * Shared singleton; created on first getInstance call.
     */
    private static OpenMDIService instance = null;

    public Configuration configuration;

    private Context applicationContext;
    public Sender sender;

    /**
     * Configuration and Sender receive the given context, while only its application context is
     * kept here.
     */
    private OpenMDIService(Context context)
    {
        this.applicationContext = context.getApplicationContext();
        this.configuration = new Configuration(context);
        this.sender = new Sender(context);
    }

    /**
     * Returns null if construction throws; the next call tries again.
     */
    public static synchronized OpenMDIService getInstance(Context context)
    {
        if (instance == null)
        {
            try
            {
                instance = new OpenMDIService(context);
            }
            catch (Exception e)
            {
                Logger.error("Unable to instanciate OpenMDIService.", e);
            }
        }
        return instance;
    }

    @Override
    public void start(RunningMode runningMode)
    {
        // A mode without the RUNNING bit is logged and ignored, and the stored mode stays
        // unchanged.
        if (!runningMode.isRunning())
        {
            Logger.error("Cannot start OpenMDI is RunningMode isn't in running state.");
        }
        else
        {
            try
            {
                // keep the running mode in configuration
                this.configuration.runningMode = runningMode;
                // start webservice on background thread
                new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            startOpenMDIWebservice();
                        }
                        catch (Exception e)
                        {
                            Logger.error("Cannot start OpenMDIService.", e);
                        }
                    }
                }).start();
            }
            catch (Exception e)
            {
                Logger.error("Cannot start OpenMDIService.", e);
            }
        }
    }

    @Override
    public void stop()
    {
        try
        {
            // Clears the bit on the same object passed to start(), so the caller's RunningMode
            // instance changes too.
            this.configuration.runningMode.remove(RunningMode.RUNNING);
        }
        catch (Exception e)
        {
            Logger.error("Cannot stop OpenMDIService.", e);
        }
    }

    @Override
    public String getSessionID()
    {
        // Never throws: any failure yields "".
        String value = "";
        try
        {
            value = getValueForParameter(Parameter.UID_FIELD_SESSIONID);
        }
        catch (Exception e)
        {
            Logger.debug("Unable to get the session ID", e);
        }
        return value;
    }

    @Override
    public String getLocalSessionID()
    {
        String value = "";
        try
        {
            value = getValueForParameter(Parameter.UID_FIELD_DEVICESESSIONID);
        }
        catch (Exception e)
        {
            Logger.error("Unable to get the local session ID", e);
        }
        return value;
    }

    @Override
    public String getValueForParameter(Parameter parameter)
    {
        // Failures, including reads while stopped, yield "" instead of an exception.
        String value = "";
        try
        {
            value = getValueForParameter(parameter, false);
        }
        catch (Exception e)
        {
            Logger.debug("Unable to get a parameter.", e);
        }
        return value;
    }

    @Override
    public String getValueForParameterID(int parameterID)
    {
        String value = "";
        try
        {
            // An unknown ID throws IllegalArgumentException in fromValue, which is caught here, so
            // the result is "".
            value = getValueForParameter(Parameter.fromValue(parameterID), false);
        }
        catch (Exception e)
        {
            Logger.debug("Unable to get a parameter ID.", e);
        }
        return value;
    }

    @Override
    public void setValueForParameter(Parameter parameter, String value) throws InvalidParameterException
    {
        try
        {
            if(parameter == null)
            {
                throw new InvalidParameterException("Void parameter.");
            }
            if(value == null || value.length() == 0)
            {
                throw new InvalidParameterException("Void or empty value.");
            }
            // Values below 100 are session identifiers and can only be written by the service
            // itself.
            if(parameter.getValue() < 100)
            {
                throw new InvalidParameterException("Cannot set a value for an internal parameter.");

            }

            // get old value if exists
            String oldValue = null;
            try
            {
                // A failed read counts as no old value, so the new value is always stored.
                oldValue = DataProvider.getInstance(applicationContext).getValueForParameter(parameter, false);
            }
            catch (Exception e)
            {
                // ignore exception here (old value not found)
                Logger.debug("Unable to retrieve old value for parameter " + parameter.getValue());
            }

            // check if there is really a change
            if (!value.equals(oldValue))
            {
                // store the new value
                DataProvider.getInstance(applicationContext).setValueForParameter(parameter, value);
                // send the updated dataset
                if(this.configuration.runningMode.isRunning())
                {
                    // A changed value is stored even when stopped, but sent only while running.
                    this.sender.sendAsync(true);
                }
            }
        }
        catch(Exception e)
        {
            Logger.error("Unable to set a value for a parameter.", e);
        }
    }

    /*
    * Get the value for this parameter.
    * 	Session IDs are always read locally; other parameters need OpenMDI to be running
    * 	and are read with directRequestWS.
    */
    private String getValueForParameter(Parameter parameter, boolean directRequestWS) throws InvalidParameterSpecException
    {
        if(parameter == null)
        {
            throw new NullPointerException("Null parameter.");
        }

        String value = null;
        if (parameter == Parameter.UID_FIELD_SESSIONID || parameter == Parameter.UID_FIELD_DEVICESESSIONID)
        {
            value = DataProvider.getInstance(applicationContext).getValueForParameter(parameter, false);
        }
        else
        {
            if (!this.configuration.runningMode.isRunning())
            {
                // Caught by the public getters, which turn it into "".
                throw new IllegalStateException("Cannot get a parameter value when OpenMDI is stoped.");
            }
            value = DataProvider.getInstance(applicationContext).getValueForParameter(parameter, directRequestWS);
        }
        return value;
    }

    // Launch the startup webservice to OpenMDI Cloud.
    private void startOpenMDIWebservice()
    {
        try
        {
            // start webservice
            StartWebservice startWS = StartWebservice.create(applicationContext);

            // execute request
            Tracker.getInstance().actionStart("openmdistart", System.currentTimeMillis(), "webservice", "Open MDI Start webservice");
            byte[] response = startWS.executeRequest();

            // read response
            if (response == null)
            {
                throw new NullPointerException("Wrong response from OpenMDI Start Webservice");
            }
            // Reached only for a non-null response, so a failed request records a start without an
            // end.
            Tracker.getInstance().actionEnd("openmdistart", System.currentTimeMillis());
            JSONObject wsObj = ResponseHelper.asJson(response);
            if (wsObj == null)
            {
                throw new NullPointerException("Unable to read article WS response");
            }

            // update core configuration
            this.configuration.updateWithJSON(wsObj);
            // store new UID
            DataProvider.getInstance(applicationContext).updateCollectionWithJSON(wsObj);

            // tracker
            Tracker.getInstance().trackEvent("webservice", "openmdistart", "succeed", 1L);
        }
        catch (Exception e)
        {
            Logger.error("Error on OpenMDI Start webservice", e);
            // tracker
            Tracker.getInstance().trackEvent("webservice", "openmdistart", "failed", 1L);
        }

        // force refresh datas
        this.sender.sendAsync(true);
    }
}
