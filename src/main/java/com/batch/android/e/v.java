package com.batch.android.e;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Manages Batch parameters: cached values, locally persisted values and hard-coded defaults.
 * <p>
 * Example : Server URLs, timers, flags, etc.
 */
public final class v
{
    /**
     * These three encoded strings are kept as they are; nothing here reads or decodes them.
     */
    protected final static String a = "Rkt2Qg==";

    protected final static String b = "d2dIRA==";

    protected final static String c = "NFIzbQ==";

    /**
     * The version of the API
     */
    public final static String d = "1.3.1";

    public final static int e = 8;

    /**
     * Batch's root package name.
     */
    public final static String f = "com.batch.android";

    /**
     * The URL @ Batch
     */
    public final static String g = "https://batch.com/";

    /**
     * The key in user parameters holding the running plugin's version
     */
    public final static String h = "batch.plugin.version";

    /**
     * The key in user parameters holding the running bridge's version
     */
    public final static String i = "batch.bridge.version";

    /**
     * Each endpoint template embeds the API version d as a path segment, so changing d moves every
     * endpoint below at once. Each %s is a placeholder filled in by the caller.
     */
    public final static String j = "https://ws.batch.com/a/" + d + "/s/%s";

    public final static String k = "https://ws.batch.com/a/" + d + "/p/%s/%s";

    public final static String l = "https://ws.batch.com/a/" + d + "/a/%s";

    public final static String m = "https://ws.batch.com/a/" + d + "/ap/%s/%s";

    public final static String n = "https://ws.batch.com/a/" + d + "/r/%s";

    public final static String o = "https://ws.batch.com/a/" + d + "/tr/%s";

    public final static String p = "https://ws.batch.com/a/" + d + "/t/%s";

    /**
     * Default URL for next message webservice
     */
    public final static String q = "https://msg.batchads.com/a/" + d
            + "/next/%s";

    /**
     * Default URL for ack webservice
     */
    public final static String r = "https://ack.batchads.com/a/" + d + "/ack/%s";

    /**
     * The webservice URL
     */
    private final static String t = "https://ws.batch.com/a/" + d;

    /**
     * Key prefix for internal persistence
     */
    private final static String v = "batch_parameter_";

    /**
     * Default Values for parameters
     */
    private static Map<String, String> u;

    /**
     * The application Context.
     */
    protected Context s;

    /**
     * The cached data
     */
    private Map<String, String> w;

    /**
     * Singleton Instance
     */
    private static v x;

    /*
     * Default Values
     */
    static
    {
        // All defaults are strings; callers parse them. This map is filled once when the class
        // loads and is only read afterwards.
        u = new HashMap<String, String>();

        u.put("ws.start.readcryptor.type", "4");
        u.put("ws.start.postcryptor.type", "4");

        u.put("ws.code.readcryptor.type", "4");
        u.put("ws.code.postcryptor.type", "4");

        u.put("ws.callback.readcryptor.type", "4");
        u.put("ws.callback.postcryptor.type", "4");

        u.put("ws.codecallback.readcryptor.type", "4");
        u.put("ws.codecallback.postcryptor.type", "4");

        u.put("ws.restore.readcryptor.type", "4");
        u.put("ws.restore.postcryptor.type", "4");

        u.put("ws.tracker.readcryptor.type", "4");
        u.put("ws.tracker.postcryptor.type", "4");
        u.put("ws.tracker.retry", "0");

        u.put("ws.impression.readcryptor.type", "4");
        u.put("ws.impression.postcryptor.type", "4");
        u.put("ws.impression.retry", "0");

        u.put("ws.push.readcryptor.type", "4");
        u.put("ws.push.postcryptor.type", "4");

        u.put("ws.ads.readcryptor.type", "4");
        u.put("ws.ads.postcryptor.type", "4");

        u.put("tracker.state", "2");
        u.put("tracker.delay.initial", "10000");
        u.put("tracker.delay.max", "120000");
        u.put("tracker.batch.quantity", "20");
        u.put("impressiontracker.batch.quantity", "20");
        u.put("tracker.db.limit", "10000");

        u.put("ws.defaultconnectTimeout", "10000");
        u.put("ws.defaultreadTimeout", "10000");
        u.put("ws.defaultRetry", "2");

        u.put("app.executor.minpool", "0");
        u.put("app.executor.maxpool", "5");
        u.put("app.executor.threadttl", "1000");

        // Matches keys that begin with "DEV" followed by at least one more character, so "DEVx"
        // matches and a bare "DEV" does not.
        u.put("app.key.devpattern", "^DEV.+$");
        u.put("app.scheme.codepattern",
                "^batch[A-Za-z0-9]{4,}://unlock/code/([^/\\?]+)");

        // A comma-separated list of identifier names, kept as one string.
        u
                .put(
                        "app.ids.pattern",
                        "lvl,pl,pid,dla,dre,dtz,osv,dty,brd,da,de,ntn,ntc,ssn,son,sop,sco,apv,bid,di,i,aid,idv,cifa,mac1,mac5,acs,cus,lda,fda,did,sdk,brv,plv,s,nkd");

        u.put("ads.cache.maxresources", "10");
        u.put("ads.cache.expiration.hours", "24");
    }

    /**
     * Protected Constructor
     * 
     * @param context
     *            The Android Application context. Either an Activity or the application
     */
    protected v(Context context)
    {
        if (context == null)
        {
            throw new NullPointerException("Null applicationContext");
        }

        // Only the application context is kept, so the singleton never holds on to an Activity.
        this.s = context.getApplicationContext();
        this.w = new HashMap<String, String>();
    }

    /**
     * Get a parameter
     * 
     * @param key
     *            The parameter name
     * @return The parameter value or null if not found
     */
    public String a(String key)
    {
        if (key == null)
        {
            throw new NullPointerException("Null key");
        }

        //
        // #1 : Cache
        String cachedValue;
        // Only the cache map is locked. The persistence read and the default lookup below run
        // outside the lock.
        synchronized (w)
        {
            cachedValue = w.get(key);
            if (cachedValue != null)
            {
                return cachedValue;
            }
        }

        //
        // #2 : Persistence
        String persistedValue = com.batch.android.e.o.a(s).b(v + key);
        // Lookup order is cache, then persistence, then hard-coded defaults. A value at a higher
        // level hides the ones below it.
        if (persistedValue != null)
        {
            return persistedValue;
        }

        //
        // #3 : Hard coded defaults
        String defaultValue = u.get(key);
        if (defaultValue != null)
        {
            return defaultValue;
        }

        return null;
    }

    /**
     * Get a parameter.
     * 
     * @param key
     * @param defaultValue
     * @return The parameter value or default value
     */
    public String a(String key, String defaultValue)
    {
        String value = a(key);
        // An empty string is treated like a missing value, so a stored "" yields defaultValue.
        if (value == null || value.length() == 0)
        {
            return defaultValue;
        }

        return value;
    }

    /**
     * Sets a new value for this key.
     * 
     * @param key
     *            The key name
     * @param newValue
     *            The new value to set
     * @param saveValue
     *            If true, the value will be saved in persistence. Otherwise, it will only be
     *            stored in cache.
     */
    public void a(String key, String newValue, boolean saveValue)
    {
        if (key == null)
        {
            throw new NullPointerException("Null key");
        }

        if (newValue == null)
        {
            throw new NullPointerException("Null value");
        }

        // Cache
        synchronized (w)
        {
            // The cache is always updated, so the new value wins over both the persisted value and
            // the default.
            w.put(key, newValue);
        }

        // Persistence if asked to
        if (saveValue)
        {
            com.batch.android.e.o.a(s).a(v + key, newValue);
        }
    }

    /**
     * Removes the key from both the cache and persistence. The hard-coded default, if any, is not
     * removed, so later reads return it again.
     */
    public void b(String key)
    {
        if (key == null)
        {
            throw new NullPointerException("Null key");
        }

        // Cache
        synchronized (w)
        {
            w.remove(key);
        }

        // Prefs
        com.batch.android.e.o.a(s).c(v + key);
    }

    /**
     * Gets the singleton Instance
     * 
     * @param context
     *            Whether an activity or the application Context.
     * @return The shared Instance.
     */
    public static synchronized v a(Context context)
    {
        // The context is only used on the first call. Later calls return the existing instance and
        // ignore their argument.
        if (x == null)
        {
            x = new v(context);
        }
        return x;
    }

    /**
     * Resets the singleton instance.
     */
    public static void a()
    {
        // After a reset, the next a(Context) builds a fresh instance with an empty cache.
        x = null;
    }
}
