/*
 * Routes events coming from the model web view to native services, as a singleton created on first
 * use. Each handler reads named parameters from the ModelWebviewEvent and checks the ones it
 * needs. It then calls a service such as OpenMDIService, Tracker, MailingWebservice, Parameters, a
 * local broadcast or an activity. When the event carries a callback name, it answers the page
 * through webview.fire. Every working handler catches its own exceptions and logs them through
 * Logger, so a missing or malformed parameter never propagates; only the locale-change and
 * load-offers handlers report such a failure by returning false.
 */
package com.galvenor.appgratis;

import android.content.Intent;
import android.net.Uri;

import com.google.android.c2dm.GCMHelper;
import com.galvenor.appgratis.activity.MainActivity;
import com.galvenor.appgratis.core.Logger;
import com.galvenor.appgratis.core.events.EventHolder;
import com.galvenor.appgratis.core.locale.LocaleHelper;
import com.galvenor.appgratis.core.parameters.Parameters;
import com.galvenor.appgratis.core.webservice.ResponseHelper;
import com.galvenor.appgratis.core.webservice.WebserviceRunnable;
import com.galvenor.appgratis.core.webview.ModelEventResolver;
import com.galvenor.appgratis.core.webview.ModelWebView;
import com.galvenor.appgratis.core.webview.ModelWebviewEvent;
import com.galvenor.appgratis.model.Offer;
import com.galvenor.appgratis.model.OfferStore;
import com.galvenor.appgratis.openmdi.OpenMDIService;
import com.galvenor.appgratis.openmdi.Parameter;
import com.galvenor.appgratis.packages.PackageViewEventTracker;
import com.galvenor.appgratis.tracking.Tracker;
import com.galvenor.appgratis.ui.custom.LoaderActivity;
import com.galvenor.appgratis.webservice.GenericWebservice;
import com.galvenor.appgratis.webservice.InitWebservice;
import com.galvenor.appgratis.webservice.MailingWebservice;

import java.util.Locale;

import org.json.JSONObject;

public class AppGratisModelEventResolver extends ModelEventResolver {

    /**
     * Single shared resolver, built by the first getInstance call and kept for the life of the
     * process.
     */
    private static AppGratisModelEventResolver instance;

    /**
     * Synchronized so that two threads calling this for the first time cannot each build a
     * resolver.
     */
    public synchronized static AppGratisModelEventResolver getInstance() {
        if (instance == null) {
            instance = new AppGratisModelEventResolver();
        }

        return instance;
    }

    private AppGratisModelEventResolver() {
    }

    ///////////////////////// USER CUSTOM EVENTS /////////////////////////////

    @Override
    protected boolean handlePropertiesUIDSetEvent(ModelWebviewEvent event, ModelWebView webview) {

        try {
            // The key is the numeric code of an OpenMDI Parameter: key "12" becomes
            // Parameter.fromValue(12). A key that is not a number makes parseInt throw, and the
            // catch below logs it without storing anything.
            String key = event.getParameter("key"), value = event.getParameter("value");

            // Throwing here sends a missing parameter down the same logging path as a parse
            // failure.
            if (key == null || value == null) {
                throw new NullPointerException("Null key or null value received");
            }

            OpenMDIService.getInstance(webview.getContext()).setValueForParameter(Parameter.fromValue(Integer.parseInt(key)), value);

        } catch (Exception e) {
            Logger.error("Error while handling UID properties set event", e);
        }

        // Returns true even when nothing was stored.
        return true;
    }

    /**
     * Answers a comma-separated list of parameter codes with one JSON object keyed by the codes as
     * received. For example, keys "3,7" gives {"3":<value>,"7":null} when code 7 has no stored
     * value.
     */
    @Override
    protected boolean handlePropertiesUIDGetEvent(ModelWebviewEvent event, ModelWebView webview) {
        try {

            String callback = event.getCallbackName();
            if (callback == null) {
                throw new NullPointerException("UID Properties get event received without callback");
            }

            String keysString = event.getParameter("keys");
            // An absent or empty list returns without firing the callback, so the page gets no
            // answer in that case.
            if (keysString == null || keysString.length() <= 0) {
                return true;
            }

            JSONObject response = new JSONObject();
            String[] keys = keysString.split(",");

            // Integer.parseInt does not trim, so a list such as "3, 7" throws on " 7". The catch
            // then logs the error, and the callback is never fired, not even for keys already
            // read.
            for (String key : keys) {

                Object valueForParameter = OpenMDIService.getInstance(webview.getContext()).getValueForParameter(Parameter.fromValue(Integer.parseInt(key)));
                // org.json removes a key when put is given null, so JSONObject.NULL keeps an unset
                // parameter in the answer as an explicit null.
                if (valueForParameter == null) {
                    valueForParameter = JSONObject.NULL;
                }

                response.put(key, valueForParameter);
            }

            webview.fire(callback, response.toString());


        } catch (Exception e) {
            Logger.error("Error while handling UID properties get event", e);
        }

        return true;
    }

    ////////////////////////// USER INTERFACE EVENT //////////////////////////

    ////////////////////////// UI Loader ///////////////////////////////////
    @Override
    protected boolean handleUILoaderEvent(ModelWebviewEvent event, ModelWebView webview){
        try {

            // Get the state (on/off)
            String state = event.getParameter("state");
            // Only the exact lowercase strings "on" and "off" are accepted; "ON" or any other
            // value is logged as an error.
            if (state == null) {
                throw new NullPointerException("Missing state parameter (should be 'on' or 'off')");
            }

            // Switch between on and off
            if (state.equals("on")) {
                // The loader is shown over whichever activity AppGratisModelCenter last recorded.
                LoaderActivity.show(AppGratisModelCenter.getInstance().getLastActivity());
            } else if (state.equals("off")) {
                LoaderActivity.hide();
            } else {
                throw new IllegalArgumentException("state should be 'on' or 'off'");
            }

        } catch (Exception e) {
            Logger.error("Error while handling UI loader event", e);
        }

        return true;
    }

    ////////////////////////// UI Model Shown ///////////////////////////////////
    @Override
    protected boolean handleUIIsModelShownEvent(ModelWebviewEvent event, ModelWebView webview){
        try {

            String callback = event.getCallbackName();
            if (callback == null) {
                throw new NullPointerException("Missing callback");
            }

            // Get the model from the parameter
            String modelID = event.getParameter("model");
            if (modelID == null) {
                throw new NullPointerException("Missing model");
            }

            boolean shown = AppGratisModelCenter.getInstance().isModelDisplayed(modelID);
            // The answer reaches the page as the text "true" or "false".
            webview.fire(callback, Boolean.toString(shown));

        } catch (Exception e) {
            Logger.error("Error while handling UI model shown event", e);
        }

        return true;
    }

    ///////////////////////// UI Close //////////////////////////////////////
    @Override
    protected boolean handleUICloseEvent(ModelWebviewEvent event, ModelWebView webview){
        return super.handleUICloseEvent(event, webview);
    }

    ////////////////////////// UI Status bar //////////////////////////////////
    @Override
    protected boolean handleUIStatusBarEvent(ModelWebviewEvent event, ModelWebView webview){
        return super.handleUIStatusBarEvent(event, webview);
    }


    ////////////////////////// UI Offer ID //////////////////////////////////

    @Override
    protected boolean handleUIOfferIDEvent(ModelWebviewEvent event, ModelWebView webview) {
        try {
            String callback = event.getCallbackName();
            if (callback == null) {
                throw new NullPointerException("Missing callback");
            }

            String offerID = event.getParameter("offer");
            if (offerID == null) {
                throw new NullPointerException("Missing offer parameter (offerid)");
            }

            Offer offer = OfferStore.getInstance(webview.getContext()).getOffer(offerID);
            // An unknown offer id still fires the callback, with null. Only an exception leaves
            // the callback unfired.
            webview.fire(callback, offer == null ? null : offer.modelData);
        } catch (Exception e) {
            Logger.error("Error while handling UI offer id event", e);
        }

        return true;
    }

    ////////////////////////// UI Set title //////////////////////////////////

    @Override
    protected boolean handleUISetTitleEvent(ModelWebviewEvent event, ModelWebView webview) {
        return super.handleUISetTitleEvent(event, webview);
    }

    ///////////////////////////////////// EVENTS /////////////////////////////////////

    ////////////////////////// EVENT event //////////////////////////////////

    @Override
    protected boolean handleEventEvent(ModelWebviewEvent event, ModelWebView webview) {
        try {

            // The event is turned into an Intent and sent on the app's local broadcast manager, so
            // only receivers registered there for its action hear it.
            Intent intent = event.toIntent();
            AppGratisBroadcastManager.getInstance(webview.getContext()).sendBroadcast(intent);

        } catch (Exception e) {
            Logger.error("Error while handling event event", e);
        }

        return true;
    }

    ///////////////////////////////////// MAILING /////////////////////////////////////

    ///////////////////////////// SUBSCRIBE ///////////////////////////////////
    @Override
    protected boolean handleMailingSubscribeEvent(ModelWebviewEvent event, ModelWebView webview) {
        try {

            String mail = event.getParameter("mail");
            if (mail == null) {
                throw new NullPointerException("Missing mail parameter");
            }

            // The source is optional and is passed on as null when absent.
            String source = event.getParameter("source");

            MailingWebservice.subscribe(mail, source);

        } catch (Exception e) {
            Logger.error("Error while handling mailing subscribe event", e);
        }

        return true;
    }

    ///////////////////////////// UNSUBSCRIBE ///////////////////////////////////
    @Override
    protected boolean handleMailingUnsubscribeEvent(ModelWebviewEvent event, ModelWebView webview) {
        try {

            String mail = event.getParameter("mail");
            if (mail == null) {
                throw new NullPointerException("Missing mail parameter");
            }

            // As with subscribe, only the mail is required; the source may be null.
            String source = event.getParameter("source");

            MailingWebservice.unsubscribe(mail, source);

        } catch (Exception e) {
            Logger.error("Error while handling mailing subscribe event", e);
        }

        return true;
    }

    ///////////////////////////////////// TRACKING /////////////////////////////////////

    ////////////////////////////// EVENT ///////////////////////////////////
    @Override
    protected boolean handleTrackingEvent(ModelWebviewEvent event, ModelWebView webview) {
        try {
            String key = event.getParameter("key");
            String value = event.getParameter("value");

            // Only the key is checked here. A missing or non-numeric value makes Long.parseLong
            // throw, and the event is then logged instead of tracked.
            if (key == null) {
                throw new NullPointerException("Null key or value");
            }

            // EventHolder parses the raw key, and the domain, key and title it yields become the
            // three tracking fields. A key it reports as incomplete is rejected.
            EventHolder holder = new EventHolder(key);
            if (!holder.isComplet()) {
                throw new IllegalArgumentException("Invalid key for event tracking : " + key);
            }

            Tracker.getInstance().trackEvent(holder.getDomain(), holder.getKey(), holder.getTitle(), Long.parseLong(value));

        } catch (Exception e) {
            Logger.error("Error while handling tracking event", e);
        }

        return true;
    }

    ////////////////////////////// PAGE VIEWED ///////////////////////////////////
    @Override
    protected boolean handleTrackingPage(ModelWebviewEvent event, ModelWebView webview) {
        try {
            String name = event.getParameter("name");
            // An empty name is treated the same as a missing one.
            if (name == null || name.length() <= 0) {
                throw new NullPointerException("Null name");
            }
            Tracker.getInstance().userDidEnterInView(name);

        } catch (Exception e) {
            Logger.error("Error while handling tracking page", e);
        }

        return true;
    }

    ///////////////////////////////////// EXTERNAL /////////////////////////////////////

    @Override
    protected boolean handleExternalEvent(ModelWebviewEvent event, ModelWebView webview) {
        try {
            String url = event.getParameter("url");

            if (url == null) {
                throw new NullPointerException("Null url given");
            }

            // ACTION_VIEW lets the system choose which app opens the URL. A URL that no installed
            // app can handle throws ActivityNotFoundException, which is logged.
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            MainActivity.getInstance().startActivity(browserIntent);

        } catch (Exception e) {
            Logger.error("Error while handling external event", e);
        }

        return true;
    }

    ///////////////////////////////////// ACTIONS /////////////////////////////////////

    ////////////////////////// CHANGE USER LOCALE EVENT//////////////////////////////

    @Override
    protected boolean handleActionChangeUserLocaleEvent(ModelWebviewEvent event, ModelWebView webview) {
        boolean success = true;
        try {
            String userRegion = event.getParameter("userRegion");
            // Both parameters are checked before anything is written, so a missing one leaves the
            // stored locale untouched.
            if (userRegion == null) {
                throw new NullPointerException("No userRegion given");
            }

            String userLanguage = event.getParameter("userLanguage");
            if (userLanguage == null) {
                throw new NullPointerException("No userLanguage given");
            }

            // Both values are stored before the APPLICATION_LOCALE_CHANGED broadcast, and the init
            // webservice is queued after it.
            AppGratis.parameters.set("user.region", userRegion, true);
            AppGratis.parameters.set("user.language", userLanguage, true);
            AppGratisBroadcastManager.getInstance(webview.getContext().getApplicationContext()).sendBroadcast(new Intent(EventsKeys.APPLICATION_LOCALE_CHANGED));

            AppGratisWebserviceExecutor.getInstance(webview.getContext().getApplicationContext()).submit(InitWebservice.create(webview.getContext().getApplicationContext()));

        } catch (Exception e) {
            Logger.error("Error while handling action locale change event", e);
            success = false;
        }

        // Unlike most handlers here, a failure is reported by returning false.
        return success;
    }

    ////////////////////// LOAD OFFERS EVENT //////////////////////////////

    @Override
    protected boolean handleActionLoadOffers(ModelWebviewEvent event, ModelWebView webview) {
        boolean success = true;
        try {
            // Relies on MainActivity's static instance. If that instance is unavailable, the
            // resulting exception makes this handler return false.
            MainActivity.getInstance().startUpdateProcess();
        } catch (Exception e) {
            Logger.error("Error while handling action load articles event", e);
            success = false;
        }

        return success;
    }

    /////////////////////////// REGISTER PUSH EVENT ///////////////////////////////////////

    @Override
    protected boolean handleActionRegisterPushEvent(ModelWebviewEvent event, ModelWebView webview) {
        try {
            // The push account is read from the parameter store and handed to GCMHelper unchecked.
            String account = AppGratis.parameters.get("webservice.push.account");
            GCMHelper.register(webview.getContext(), account);
        } catch (Exception e) {
            Logger.error("Error while handling Register push event", e);
        }

        return true;
    }

    //////////////////////////UNREGISTER PUSH EVENT ///////////////////////////////////

    @Override
    protected boolean handleActionUnregisterPushEvent(ModelWebviewEvent event, ModelWebView webview) {
        try {
            GCMHelper.unregister(webview.getContext());
        } catch (Exception e) {
            Logger.error("Error while handling Unregister push event", e);
        }

        return true;
    }

    ///////////////////////////// CREDENTIAL EVENT //////////////////////////

    @Override
    protected boolean handleCredentialEvent(ModelWebviewEvent event, ModelWebView webview) {
        try {

            // Get the response (ON/OFF)
            String response = event.getParameter("value");
            if (response == null) {
                throw new NullPointerException("Missing value parameter (response of user)");
            }

            // Only the exact uppercase strings ON and OFF are stored in the credential parameter.
            if (!response.equals("ON") && !response.equals("OFF")) {
                throw new IllegalArgumentException("response must be either ON or OFF");
            }

            OpenMDIService.getInstance(webview.getContext()).setValueForParameter(Parameter.UID_FIELD_CREDENTIAL, response);

        } catch (Exception e) {
            Logger.error("Error while handling credential event", e);
        }

        return true;
    }

    ///////////////////////////// AFFILIATION EVENT //////////////////////////

    @Override
    protected boolean handleActionAffiliationEvent(ModelWebviewEvent event, ModelWebView webview) {
        try {
            String url = event.getParameter("url");
            if (url == null) {
                throw new NullPointerException("Can't resolve affiliation with null url");
            }

            AppGratis.getInstance().resolveAffiliationURL(url);
        } catch (Exception e) {
            Logger.error("Error while handling affiliation event", e);
        }

        return true;
    }

    ///////////////////////////////////// RATING EVENT ////////////////////////////////

    @Override
    protected boolean handleRatingEvent(ModelWebviewEvent event, ModelWebView webview) {
        try {

            // Get the response (YES (affiliate), NO (mention later), NEVER (never mention again))
            String response = event.getParameter("value");
            if (response == null) {
                throw new NullPointerException("Missing value parameter (response of user)");
            }

            // Each accepted answer is saved under rating.response. Only YES also opens the rating
            // URL through the affiliation resolver.
            if (response.equals("YES")) {

                // YES -> affiliate using application.notation.url

                // Set the user response to YES
                Parameters.getInstance(webview.getContext()).set("rating.response", response, true);

                // Get the application rating url
                String url = AppGratis.parameters.get("application.notation.url");

                // The macro replacement has its own try, so a failure there is logged and the URL
                // is used as stored.
                try {

                    // Replace COUNTRY_CODE if any
                    if (url.contains("[COUNTRYCODE]")) {

                        // Get current region and replace it in url
                        String currentRegion = LocaleHelper.getUsedLocale(webview.getContext()).region;
                        // Locale.US keeps lowercasing independent of the device language. For
                        // example, region "FR" turns ".../[COUNTRYCODE]/app" into ".../fr/app".
                        url = url.replace("[COUNTRYCODE]", currentRegion.toLowerCase(Locale.US));
                    }

                } catch (Exception e) {
                    Logger.error("Error while replacing [COUNTRYCODE] macro into rating url, continuing with unmodified url", e);
                }

                // Affiliate to application notation url
                AppGratis.getInstance().resolveAffiliationURL(url);

            } else if (response.equals("NEVER")) {

                // NEVER -> Won't mention again

                // Set the user response to never
                Parameters.getInstance(webview.getContext()).set("rating.response", response, true);

            } else if (response.equals("NO")) {

                // NO -> Mention later

                // Set the user response to NO
                Parameters.getInstance(webview.getContext()).set("rating.response", response, true);

            } else {
                // Matching is exact and case-sensitive, so "yes" or "never" end up here and are
                // logged.
                throw new IllegalArgumentException("Response must be either NO, YES or NEVER");
            }

        } catch (Exception e) {
            Logger.error("Error while handling rating event", e);
        }

        return true;
    }

    ///////////////////////////////////// REQUEST EVENT ////////////////////////////////

    @Override
    protected boolean handleRequestEvent(ModelWebviewEvent event, ModelWebView webview) {

        // Performs an HTTP request through the webservice executor. It answers the page with
        // {"content": <body as text>}, or with {"content": null} when the request throws or
        // returns no bytes.
        try {

            // Get url
            final String url = event.getParameter("url");
            if (url == null) {
                throw new NullPointerException("Missing url");
            }

            // Get Callback name
            final String callback = event.getCallbackName();
            if (callback == null) {
                throw new NullPointerException("Missing callback");
            }

            // Get addParameters
            String addParametersString = event.getParameter("addParameters");
            // A missing flag defaults to false. Boolean.parseBoolean is true only for "true" in
            // any letter case, so "yes" or "1" also mean false.
            final boolean addParameters = addParametersString != null ? Boolean.parseBoolean(addParametersString) : false;

            // Get addHeaders
            String addHeadersString = event.getParameter("addHeaders");
            final boolean addHeaders = addHeadersString != null ? Boolean.parseBoolean(addHeadersString) : false;

            // Create the WebserviceRunnable
            WebserviceRunnable webserviceRunnable = new WebserviceRunnable() {
                @Override
                public void run() {

                    // Both the success path and the catch assign content, so it is always set
                    // before the response is built.
                    Object content;

                    // Create webservice and execute it
                    try {
                        // The application context is passed to the webservice, so the request does
                        // not hold the web view's own context.
                        GenericWebservice webservice = new GenericWebservice(webview.getContext().getApplicationContext(), url, addParameters, addHeaders);

                        byte[] resultByte = webservice.executeRequest();
                        if (resultByte == null) {
                            throw new NullPointerException("Null pointer exception");
                        }

                        // Transform result to a String
                        content = ResponseHelper.asString(resultByte);

                    } catch (Exception e) {
                        Logger.error("Error on generic webservice for event with url : " + url, e);

                        // Mark result as null
                        content = null;
                    }

                    try {

                        // Prepare the response {'content': <string response or null>}
                        final JSONObject response = new JSONObject();
                        // A null content is stored as JSONObject.NULL so the "content" key is
                        // always present.
                        response.put("content", content == null ? JSONObject.NULL : content);

                        // Fire result in callback
                        AppGratisModelCenter.getInstance().getLastActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                webview.fire(callback, response.toString());
                            }
                        });


                    } catch (Exception e) {
                        Logger.error("Error during response serialization for event request", e);

                        // Call callback without argument
                        webview.fire(callback);
                    }
                }

                @Override
                public String getWebserviceIdentifier() {
                    // The identifier includes the URL, so requests for different URLs get distinct
                    // identifiers.
                    return "event/request/" + url;
                }
            };

            // Send it to the executor
            AppGratisWebserviceExecutor.getInstance(webview.getContext()).submit(webserviceRunnable);

        } catch (Exception e) {
            Logger.error("Error while handling rating event", e);
        }

        return true;
    }

    ///////////////////////////////////// PACKAGE VIEWED EVENT ////////////////////////////////

    @Override
    protected boolean handlePackageViewedEvent(ModelWebviewEvent event, ModelWebView webview) {
        try {

            // Retrieving bundle ID
            String bundle = event.getParameter("bundle");
            // An empty bundle is rejected like a missing one. The campaign ID and the day may be
            // null and are passed through as they are.
            if (bundle == null || bundle.length() == 0) {
                throw new NullPointerException("Missing bundle");
            }

            // Retrieving campaign ID
            String campaignID = event.getParameter("campaignID");

            // Retrieving active state
            boolean active = false;
            String activeParameter = event.getParameter("active");
            // Active stays false when the parameter is absent or empty; otherwise only "true" (in
            // any letter case) makes it true.
            if (activeParameter != null && activeParameter.length() > 0) {
                active = Boolean.parseBoolean(activeParameter);
            }

            // Retrieving display day
            String day = event.getParameter("day");

            // Notify new package event
            PackageViewEventTracker.getSynchronizedInstance(webview.getContext()).onPackageViewed(bundle, campaignID, active, day);

        } catch (Exception e) {
            Logger.error("Error while handling package viewed event", e);
        }

        return true;
    }
}
