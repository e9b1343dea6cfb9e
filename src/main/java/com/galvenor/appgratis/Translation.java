/*
 * Keeps an in-memory key-to-text map loaded from the strings.json resource and returns entries by
 * key. The constructor fills the map, then registers a receiver that reloads it on init success, a
 * locale change or a new package download. A reload only puts keys, so entries dropped from a
 * newer strings.json stay in the map. forKey never throws: a bad key or a missing or empty text is
 * logged and returns "".
 */
package com.galvenor.appgratis;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.galvenor.appgratis.core.Logger;
import com.galvenor.appgratis.core.ressources.FileDepth;
import com.galvenor.appgratis.core.ressources.PackageManager;
import com.galvenor.appgratis.core.ressources.PackageType;
import com.galvenor.appgratis.core.ressources.Ressource;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class Translation {
    private Map<String, String> translations;
    private Context context;

    public Translation(Context context) {
        if (context == null)
            throw new NullPointerException("Cannot create a Translation without a context");
        this.context = context.getApplicationContext();
        translations = new HashMap<String, String>();
        // Loads before registering the receiver, so the map is filled as soon as construction
        // returns.
        updateFromRessources();
        IntentFilter receiverFilter = new IntentFilter();
        receiverFilter.addAction("webservice.init.succeed");
        receiverFilter.addAction("application.locale.changed");
        receiverFilter.addAction("package.downloaded.new");

        BroadcastReceiver updateReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                updateFromRessources();
            }
        };
        AppGratisBroadcastManager.getInstance(this.context).registerReceiver(updateReceiver, receiverFilter);
    }

    private void updateFromRessources() {
        try {
            Ressource<?> rsrc = PackageManager
                    .getInstance(context)
                    .getRessource("strings.json", PackageType.STRING,
                            FileDepth.DEFAULT_REGION);
            // A missing resource goes to the outer catch, which only logs, so the map keeps its
            // earlier contents.
            if (rsrc == null)
                throw new NullPointerException("strings.json not found.");
            JSONObject json = new JSONObject(rsrc.getContentAsString());

            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                // The per-key try lets one bad key fail without stopping the rest of the loop.
                try {
                    String key = keys.next();
                    // Only String values are copied: {"a":"x","b":2} stores only a.
                    if (json.get(key) instanceof String)
                        translations.put(key, json.getString(key));
                } catch (Exception e) {
                    Logger.warning("Cannot read translation key", e);
                }
            }
        } catch (Exception e) {
            Logger.error("Connot update Translations.", e);
        }
    }

    public String forKey(String key) {
        try {
            if (key == null || key.length() <= 0)
                throw new NullPointerException("Cannot translate a null key.");
            String translation = translations.get(key);
            // An empty text is treated like a missing one and also returns "".
            if (translation == null || translation.length() <= 0)
                throw new NullPointerException("No translation found for key: " + key);
            return translation;
        } catch (Exception e) {
            Logger.error("No translation found.", e);
            return "";
        }
    }
}
