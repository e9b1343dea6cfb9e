/*
 * Fetches the device's advertising identifier and limit-ad-tracking flag from Google Play services
 * and stores both as OpenMDIService parameters. It is a WebserviceRunnable, so it runs when
 * submitted to an executor (AppGratis.updateDataGrabbers submits it to
 * AppGratisWebserviceExecutor) rather than on the caller's thread, which matters because
 * getAdvertisingIdInfo blocks and may not be called on the main thread. Every failure is only
 * logged and nothing is rethrown. A device without Play services therefore leaves both parameters
 * unchanged.
 */
package com.galvenor.appgratis;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.galvenor.appgratis.core.Logger;
import com.galvenor.appgratis.core.webservice.WebserviceRunnable;
import com.galvenor.appgratis.openmdi.OpenMDIService;
import com.galvenor.appgratis.openmdi.Parameter;

import java.io.IOException;

public class AdvertisingIdRetriever implements WebserviceRunnable{

    private Context context;

    /**
     * Keeps the application context rather than the one passed in, so a queued task never holds on
     * to an Activity. A null context fails here at construction instead of later inside run().
     */
    public AdvertisingIdRetriever(Context context){

        if(context==null)
            throw new NullPointerException("context==null");

        this.context = context.getApplicationContext();
    }

    @Override
    public void run() {
        try {

            // The inner catches turn the three checked failures of getAdvertisingIdInfo into
            // warnings. The outer catch takes any other exception, so run() never throws into the
            // executor.
            try {

                AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                String advertisingId = adInfo.getId();

                // évite de tracker cet identifiant si null, mais c'est improbable
                if (advertisingId != null) {
                    // A null id is skipped, but the limit flag below is still stored.
                    OpenMDIService.getInstance(context).setValueForParameter(Parameter.UID_FIELD_ADVERTISING_ID, advertisingId);
                }

                boolean limitAdTracking = adInfo.isLimitAdTrackingEnabled();
                // The flag is stored as the string "true" or "false".
                OpenMDIService.getInstance(context).setValueForParameter(Parameter.UID_FIELD_LIMIT_AD_TRACKING, String.valueOf(limitAdTracking));
                Logger.debug("Advertising ID retreived : " + advertisingId + " limit : " + limitAdTracking);

            } catch (IOException e) {
                // Unrecoverable error connecting to Google Play services (e.g.,
                // the old version of the service doesn't support getting AdvertisingId).
                Logger.warning("Google Play services connection error", e);

            } catch (GooglePlayServicesRepairableException e) {
                // Google Play Services is not available, but may be repaired.
                Logger.warning("Google Play Services is not available on the device (repairable)", e);

            } catch (GooglePlayServicesNotAvailableException e) {
                // Google Play Services is not available entirely.
                Logger.warning("Google Play Services is not available on the device");
            }
        } catch (Exception ex) {
            Logger.error("Error while retreiving Adversiting id", ex);
        }
    }

    @Override
    public String getWebserviceIdentifier() {
        return "advertisingid";
    }
}
