package com.galvenor.appgratis.openmdi;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.galvenor.appgratis.core.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bit set of OpenMDI storage options, loaded from the default shared preferences.
 */
public class Configuration
{
    private static final String CONFIG_FLAGS = "openmdi.configuration.mode";

    public static final int NONE = 0x00;
    public static final int CRYPTE = 0x01;
    public static final int LOCAL_STORAGE = 0x02;
    public static final int CLOUD_STORAGE = 0x04;

    /**
     * Built without a context, so reading preferences fails and starts at 0; the two bits are then
     * ORed in, giving 0x03.
     */
    public static final Configuration DEFAULT = fromFlags(null, Configuration.CRYPTE | Configuration.LOCAL_STORAGE);

    private int flags;
    private Context context;

    public RunningMode runningMode;

    public Configuration(Context context)
    {
        this.context = context;

        // read flags
        try
        {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            // If the preference is absent or cannot be read, flags start at NONE.
            this.flags = sharedPref.getInt(CONFIG_FLAGS, 0);
        }
        catch(Exception e)
        {
            this.flags = 0;
        }

        // A fresh configuration is never running until start() stores a running mode.
        this.runningMode = RunningMode.fromFlags(0);
    }

    public Configuration(Context context, int flags, RunningMode runningMode)
    {
        this.context = context;
        this.flags = flags;
        this.runningMode = runningMode;

        // save flags
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putInt(CONFIG_FLAGS, this.flags);
        editor.commit();
    }
    
    public int flags()
    {
        return flags;
    }
    
    public void add(Configuration type)
    {
        add(type.flags);
    }
    
    public void add(int flags)
    {
        this.flags |= flags;
    }
    
    public void remove(Configuration configuration)
    {
        remove(configuration.flags);
    }
    
    public void remove(int flags)
    {
        // Clears only the given bits: flags 0x07, mask 0x05 gives 0x07 & 0x05 = 0x05, then 0x07 ^
        // 0x05 = 0x02.
        this.flags ^= (this.flags & flags);
    }
    
    public boolean isNone()
    {
        return flags == NONE;
    }
    
    public boolean isCryptage()
    {
        return (flags & CRYPTE) == CRYPTE;
    }
    
    public boolean isLocalStorage()
    {
        return (flags & LOCAL_STORAGE) == LOCAL_STORAGE;
    }
    
    public boolean isCloudStorage()
    {
        return (flags & CLOUD_STORAGE) == CLOUD_STORAGE;
    }
    
    /**
     * ORs known bits onto the flags already stored in preferences, so stored bits stay set.
     * Unknown bits are dropped: 0x0B over stored 0 gives 0x03.
     */
    public static Configuration fromFlags(Context context, int flags)
    {
    	Configuration result = new Configuration(context);
        if((flags & CRYPTE) == CRYPTE)
        {
            result.add(CRYPTE);
        }
        if((flags & LOCAL_STORAGE) == LOCAL_STORAGE)
        {
        	result.add(LOCAL_STORAGE);
        }
        if((flags & CLOUD_STORAGE) == CLOUD_STORAGE)
        {
        	result.add(CLOUD_STORAGE);
        }
        return result;
    }
    
    /**
     * Each of "crypt", "keychain" and "cloud" sets or clears its bit. A missing key stops at that
     * point and is only logged, so bits handled before it keep their new state.
     */
    public void updateWithJSON(JSONObject json) throws NullPointerException
    {
    	if(json == null)
    	{
    		throw new NullPointerException("Empty JSON.");
    	}
    	
		try
		{
	        JSONObject config = json.getJSONObject("config");
	        if(config == null)
	        {
	        	throw new NullPointerException("Empty 'config'");
	        }
	        
	        if(config.getBoolean("crypt"))
	        {
	        	this.add(Configuration.CRYPTE);
	        }
	        else
	        {
	        	this.remove(Configuration.CRYPTE);
	        }
	        
	        if(config.getBoolean("keychain"))
	        {
	        	this.add(Configuration.LOCAL_STORAGE);
	        }
	        else
	        {
	        	this.remove(Configuration.LOCAL_STORAGE);
	        }
	        
	        if(config.getBoolean("cloud"))
	        {
	        	this.add(Configuration.CLOUD_STORAGE);
	        }
	        else
	        {
	        	this.remove(Configuration.CLOUD_STORAGE);
	        }
		}
		catch (JSONException e)
		{
			Logger.error("Malformated JSON for configuration", e);
		}
    }

    @Override
    public String toString()
    {
        return String.valueOf(flags);
    }
}
