package com.galvenor.appgratis.core.webview;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.galvenor.appgratis.core.Logger;
import com.galvenor.appgratis.core.SystemParameterHelper;
import com.galvenor.appgratis.core.locale.Locale;
import com.galvenor.appgratis.core.locale.LocaleHelper;
import com.galvenor.appgratis.core.parameters.Parameters;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Class used to abstract the implementation of JS API receiving.
 * Given a ModelWebviewEvent, resolve will try to resolve it by itself, or delegate it to overridable handlers.
 */
public class ModelEventResolver {
    /**
     * Resolve a received event + return if event have been resolved or not
     * 
     * @param event
     * @param webview
     * @return return true if resolved, false otherwise
     */
    public boolean resolve(ModelWebviewEvent event, ModelWebView webview) {
        if (event == null) {
            throw new NullPointerException("Null event");
        }
        if (webview == null) {
            throw new NullPointerException("Null webview");
        }

        boolean resolved = false;
        switch (event.type) {
            case UI:
                if (event.action.equals("redraw")) {
                    resolved = handleUIRedrawEvent(event, webview);
                } else if (event.action.equals("close")) {
                    resolved = handleUICloseEvent(event, webview);
                } else if (event.action.equals("quit")) {
                    resolved = true; // do nothing
                } else if (event.action.equals("loader")) {
                    resolved = handleUILoaderEvent(event, webview);
                } else if (event.action.equals("statusbar")) {
                    resolved = handleUIStatusBarEvent(event, webview);
                } else if (event.action.equals("isModelShown")) {
                    resolved = handleUIIsModelShownEvent(event, webview);
                } else if (event.action.equals("modelid")) {
                    resolved = handleUIOfferIDEvent(event, webview);
                } else if (event.action.equals("settitle")) {
                    resolved = handleUISetTitleEvent(event, webview);
                } else if (event.action.equals("ready")) {
                    resolved = true; // do nothing
                } else {
                    Logger.error("Event action: " + event.type + "." + event.action
                            + " isn't supported.");
                }
                break;
            case EVENT:
                resolved = handleEventEvent(event, webview);
                break;
            case EXTERNAL:
                resolved = handleExternalEvent(event, webview);
                break;
            case MAILING:
                if (event.action.equals("subscribe")) {
                    resolved = handleMailingSubscribeEvent(event, webview);
                } else if (event.action.equals("unsubscribe")) {
                    resolved = handleMailingUnsubscribeEvent(event, webview);
                } else {
                    Logger.error("Event action: " + event.type + "." + event.action
                            + " isn't supported.");
                }
                break;
            case TRACKING:
                if (event.action.equals("event")) {
                    resolved = handleTrackingEvent(event, webview);
                } else if (event.action.equals("page")) {
                    resolved = handleTrackingPage(event, webview);
                } else {
                    Logger.error("Event action: " + event.type + "." + event.action
                            + " isn't supported.");
                }
                break;
            case ACTION:
                if (event.action.equals("changeuserlocale")) {
                    resolved = handleActionChangeUserLocaleEvent(event, webview);
                } else if (event.action.equals("loadoffers")) {
                    resolved = handleActionLoadOffers(event, webview);
                } else if (event.action.equals("registerpush")) {
                    resolved = handleActionRegisterPushEvent(event, webview);
                } else if (event.action.equals("unregisterpush")) {
                    resolved = handleActionUnregisterPushEvent(event, webview);
                } else if (event.action.equals("affiliation")) {
                    resolved = handleActionAffiliationEvent(event, webview);
                } else {
                    Logger.error("Event action: " + event.type + "." + event.action
                            + " isn't supported.");
                }
                break;
            case CREDENTIAL:
                resolved = handleCredentialEvent(event, webview);
                break;
            case PROPERTIES:
                if (event.action.equals("get")) {
                    resolved = handlePropertiesGetEvent(event, webview);
                } else if (event.action.equals("set")) {
                    resolved = handlePropertiesSetEvent(event, webview);
                } else if (event.action.equals("getuid")) {
                    resolved = handlePropertiesUIDGetEvent(event, webview);
                } else if (event.action.equals("setuid")) {
                    resolved = handlePropertiesUIDSetEvent(event, webview);
                } else if (event.action.equals("getlocale")) {
                    resolved = handlePropertiesLocaleGetEvent(event, webview);
                } else {
                    Logger.error("Event action: " + event.type + "." + event.action
                            + " isn't supported.");
                }
                break;
            case RATING:
                resolved = handleRatingEvent(event, webview);
                break;
            case REQUEST:
                resolved = handleRequestEvent(event, webview);
                break;
            case PASTEBOARD:
                if (event.action.equals("get")) {
                    resolved = handlePasteboardGetEvent(event, webview);
                } else if (event.action.equals("set")) {
                    resolved = handlePasteboardSetEvent(event, webview);
                } else {
                    Logger.error("Event action: " + event.type + "." + event.action
                            + " isn't supported.");
                }
                break;
            case PACKAGE:
                if (event.action.equals("isInstalled")) {
                    resolved = handlePackageIsInstalledEvent(event, webview);
                } else if (event.action.equals("listInstalled")) {
                    resolved = handlePackageListInstalledEvent(event, webview);
                } else if (event.action.equals("viewed")) {
                    resolved = handlePackageViewedEvent(event, webview);
                } else {
                    Logger.error("Event action: " + event.type + "." + event.action
                            + " isn't supported.");
                }
                break;
        }
        return resolved;
    }
    
    /**
     * Override this method in order to handle the package->viewed action. Return true if you've handled the
     * {@link ModelWebviewEvent}, false otherwise.
     * @param event Received {@link ModelWebviewEvent}.
     * @param webview Related {@link ModelWebView}.
     * @return true if you handled it, false otherwise.
     */
    protected boolean handlePackageViewedEvent(ModelWebviewEvent event, ModelWebView webview) {
        // implement a specific behavior here
        return false;
    }
    
    /**
     * Override this method in order to handle the properties->setuid action. Return true if you've handled the
     * {@link ModelWebviewEvent}, false otherwise.
     * @param event Received {@link ModelWebviewEvent}.
     * @param webview Related {@link ModelWebView}.
     * @return true if you handled it, false otherwise.
     */
    protected boolean handlePropertiesUIDSetEvent(ModelWebviewEvent event, ModelWebView webview) {
        // implement a specific behavior here
        return false;
    }
    
    /**
     * Override this method in order to handle the properties->getuid action. Return true if you've handled the
     * {@link ModelWebviewEvent}, false otherwise.
     * @param event Received {@link ModelWebviewEvent}.
     * @param webview Related {@link ModelWebView}.
     * @return true if you handled it, false otherwise.
     */
    protected boolean handlePropertiesUIDGetEvent(ModelWebviewEvent event, ModelWebView webview) {
        // implement a specific behavior here
        return false;
    }
    
    /**
     * Default behavior when receiving a properties->get action. Each key is searched in shared parameters first,
     * then in {@link SystemParameterHelper}.
     * @param event Received {@link ModelWebviewEvent}.
     * @param webview Related {@link ModelWebView}.
     * @return true.
     */
    private boolean handlePropertiesGetEvent(ModelWebviewEvent event, ModelWebView webview) {
        try {
            String listKeyStr = null;
            Context ctxt = null;
            
            String callback = event.getCallbackName();
            if (callback == null) {
                throw new NullPointerException(
                        "Properties get event received without callback");
            }

            listKeyStr = event.getParameter("keys");
            if (listKeyStr != null && listKeyStr.length() > 0) {
                ctxt = webview.getContext();
                JSONObject json = new JSONObject();
                String[] keys = listKeyStr.split(",");
                for (String key : keys) {
                    String param = Parameters.getInstance(ctxt).get(key);
                    Object value = param;
                    if (param == null || param.length() == 0) {
                        try {
                            value = SystemParameterHelper.getValue(key, ctxt);
                        } catch (Exception e) {
                            Logger.error("Error while querying SystemParameterHelper for " + key, e);
                        }
                    }
                    if (value == null) {
                        value = JSONObject.NULL;
                    }
                    json.put(key, value);
                }
                webview.fire(callback, json.toString());
            }
        } catch (Exception e) {
            Logger.error("Error while building Properties get response", e);
        }

        return true;
    }
    
    /**
     * Default behavior when receiving a properties->set event. Set a value in the shared parameters.
     * @param event Received {@link ModelWebviewEvent}.
     * @param webview Related {@link ModelWebView}.
     * @return true, we have handled it.
     */
    private boolean handlePropertiesSetEvent(ModelWebviewEvent event, ModelWebView webview) {
        try {
            String key = event.getParameter("key");
            String value = event.getParameter("value");
            boolean save = Boolean.parseBoolean(event.getParameter("save"));
            if (key == null || value == null) {
                throw new NullPointerException("Null key or null value received");
            }
            Parameters.getInstance(webview.getContext()).set(key, value, save);
        } catch (Exception e) {
            Logger.error("Error while handling properties set response", e);
        }
                
        return true;
    }
    
    /**
     * Default behavior when receiving a properties->getlocale event. Send back the user locale object.
     * @param event Received {@link ModelWebviewEvent}.
     * @param webview Related {@link ModelWebView}.
     * @return true, we have handled it.
     */
    private boolean handlePropertiesLocaleGetEvent(ModelWebviewEvent event, ModelWebView webview) {
        try {
            String callback = event.getCallbackName();
            if (callback == null) {
                throw new NullPointerException("Missing callback");
            }
            
            Locale usedLocale = LocaleHelper.getUsedLocale(webview.getContext());
            JSONObject object = new JSONObject();
            object.put("language", usedLocale.language);
            object.put("region", usedLocale.region);
            object.put("timezone", usedLocale.timezone);
            
            webview.fire(callback, object.toString());
        } catch (Exception e) {
            Logger.error("Error while handling properties get locale response", e);
        }
        
        return true;
    }
    
    /**
     * Default behavior when receiving a ui->redraw event. Reload the webview's content.
     * @param event Received {@link ModelWebviewEvent}.
     * @param webview Related {@link ModelWebView}.
     * @return true, we have handled it.
     */
    private boolean handleUIRedrawEvent(ModelWebviewEvent event, ModelWebView webview) {
        try {
            webview.reload();
        } catch (Exception e) {
            Logger.error("Error while handling UI redraw event", e);
        }

        return true;
    }

    /**
     * Override this method in order to handle the event ui->close.
     * 
     * @param event
     *            Received {@link ModelWebviewEvent}.
     * @param webview
     *            Related {@link ModelWebView}.
     * @return true if you handled it, false otherwise.
     */
    protected boolean handleUICloseEvent(ModelWebviewEvent event, ModelWebView webview) {
        // implement a specific behavior here
        return false;
    }
    
    /**
     * Override this method in order to handle the event ui->loader.
     *
     * @param event
     *            Received {@link ModelWebviewEvent}.
     * @param webview
     *            Related {@link ModelWebView}.
     * @return true if you handled it, false otherwise.
     */
    protected boolean handleUILoaderEvent(ModelWebviewEvent event, ModelWebView webview) {
        // implement a specific behavior here
        return false;
    }
    
    /**
     * Override this method in order to handle the event ui->statusbar.
     *
     * @param event
     *            Received {@link ModelWebviewEvent}.
     * @param webview
     *            Related {@link ModelWebView}.
     * @return true if you handled it, false otherwise.
     */
    protected boolean handleUIStatusBarEvent(ModelWebviewEvent event, ModelWebView webview) {
        // implement a specific behavior here
        return false;
    }
    
    /**
     * Override this method in order to handle the event ui->isModelShown.
     *
     * @param event
     *            Received {@link ModelWebviewEvent}.
     * @param webview
     *            Related {@link ModelWebView}.
     * @return true if you handled it, false otherwise.
     */
    protected boolean handleUIIsModelShownEvent(ModelWebviewEvent event, ModelWebView webview) {
        // implement a specific behavior here
        return false;
    }
    
    /**
     * Override this method in order to handle the event ui->modelid.
     *
     * @param event
     *            Received {@link ModelWebviewEvent}.
     * @param webview
     *            Related {@link ModelWebView}.
     * @return true if you handled it, false otherwise.
     */
    protected boolean handleUIOfferIDEvent(ModelWebviewEvent event, ModelWebView webview) {
        // implement a specific behavior here
        return false;
    }
    
    /**
     * Override this method in order to handle the event ui->settitle.
     *
     * @param event
     *            Received {@link ModelWebviewEvent}.
     * @param webview
     *            Related {@link ModelWebView}.
     * @return true if you handled it, false otherwise.
     */
    protected boolean handleUISetTitleEvent(ModelWebviewEvent event, ModelWebView webview) {
        // implement a specific behavior here
        return false;
    }
    
    /**
     * Override this method in order to handle event type events.
     *
     * @param event
     *            Received {@link ModelWebviewEvent}.
     * @param webview
     *            Related {@link ModelWebView}.
     * @return true if you handled it, false otherwise.
     */
    protected boolean handleEventEvent(ModelWebviewEvent event, ModelWebView webview) {
        // implement a specific behavior here
        return false;
    }

    /**
     * Override this method in order to handle external events.
     *
     * @param event
     *            Received {@link ModelWebviewEvent}.
     * @param webview
     *            Related {@link ModelWebView}.
     * @return true if you handled it, false otherwise.
     */
    protected boolean handleExternalEvent(ModelWebviewEvent event, ModelWebView webview) {
        // implement a specific behavior here
        return false;
    }

    /**
     * Override this method in order to handle the event mailing->subscribe.
     *
     * @param event
     *            Received {@link ModelWebviewEvent}.
     * @param webview
     *            Related {@link ModelWebView}.
     * @return true if you handled it, false otherwise.
     */
    protected boolean handleMailingSubscribeEvent(ModelWebviewEvent event, ModelWebView webview) {
        // implement a specific behavior here
        return false;
    }

    /**
     * Override this method in order to handle the event mailing->unsubscribe.
     *
     * @param event
     *            Received {@link ModelWebviewEvent}.
     * @param webview
     *            Related {@link ModelWebView}.
     * @return true if you handled it, false otherwise.
     */
    protected boolean handleMailingUnsubscribeEvent(ModelWebviewEvent event, ModelWebView webview) {
        // implement a specific behavior here
        return false;
    }

    /**
     * Override this method in order to handle the event tracking->event.
     *
     * @param event
     *            Received {@link ModelWebviewEvent}.
     * @param webview
     *            Related {@link ModelWebView}.
     * @return true if you handled it, false otherwise.
     */
    protected boolean handleTrackingEvent(ModelWebviewEvent event, ModelWebView webview) {
        // implement a specific behavior here
        return false;
    }

    /**
     * Override this method in order to handle the event tracking->page.
     *
     * @param event
     *            Received {@link ModelWebviewEvent}.
     * @param webview
     *            Related {@link ModelWebView}.
     * @return true if you handled it, false otherwise.
     */
    protected boolean handleTrackingPage(ModelWebviewEvent event, ModelWebView webview) {
        // implement a specific behavior here
        return false;
    }

    /**
     * Override this method in order to handle the event action->changeuserlocale.
     *
     * @param event
     *            Received {@link ModelWebviewEvent}.
     * @param webview
     *            Related {@link ModelWebView}.
     * @return true if you handled it, false otherwise.
     */
    protected boolean handleActionChangeUserLocaleEvent(ModelWebviewEvent event, ModelWebView webview) {
        // implement a specific behavior here
        return false;
    }

    /**
     * Override this method in order to handle the event action->loadoffers.
     *
     * @param event
     *            Received {@link ModelWebviewEvent}.
     * @param webview
     *            Related {@link ModelWebView}.
     * @return true if you handled it, false otherwise.
     */
    protected boolean handleActionLoadOffers(ModelWebviewEvent event, ModelWebView webview) {
        // implement a specific behavior here
        return false;
    }

    /**
     * Override this method in order to handle the event action->registerpush.
     *
     * @param event
     *            Received {@link ModelWebviewEvent}.
     * @param webview
     *            Related {@link ModelWebView}.
     * @return true if you handled it, false otherwise.
     */
    protected boolean handleActionRegisterPushEvent(ModelWebviewEvent event, ModelWebView webview) {
        // implement a specific behavior here
        return false;
    }

    /**
     * Override this method in order to handle the event action->unregisterpush.
     *
     * @param event
     *            Received {@link ModelWebviewEvent}.
     * @param webview
     *            Related {@link ModelWebView}.
     * @return true if you handled it, false otherwise.
     */
    protected boolean handleActionUnregisterPushEvent(ModelWebviewEvent event, ModelWebView webview) {
        // implement a specific behavior here
        return false;
    }

    /**
     * Override this method in order to handle the event action->affiliation.
     *
     * @param event
     *            Received {@link ModelWebviewEvent}.
     * @param webview
     *            Related {@link ModelWebView}.
     * @return true if you handled it, false otherwise.
     */
    protected boolean handleActionAffiliationEvent(ModelWebviewEvent event, ModelWebView webview) {
        // implement a specific behavior here
        return false;
    }

    /**
     * Override this method in order to handle credential events.
     *
     * @param event
     *            Received {@link ModelWebviewEvent}.
     * @param webview
     *            Related {@link ModelWebView}.
     * @return true if you handled it, false otherwise.
     */
    protected boolean handleCredentialEvent(ModelWebviewEvent event, ModelWebView webview) {
        // implement a specific behavior here
        return false;
    }

    /**
     * Override this method in order to handle rating events.
     *
     * @param event
     *            Received {@link ModelWebviewEvent}.
     * @param webview
     *            Related {@link ModelWebView}.
     * @return true if you handled it, false otherwise.
     */
    protected boolean handleRatingEvent(ModelWebviewEvent event, ModelWebView webview) {
        // implement a specific behavior here
        return false;
    }

    /**
     * Override this method in order to handle request events.
     *
     * @param event
     *            Received {@link ModelWebviewEvent}.
     * @param webview
     *            Related {@link ModelWebView}.
     * @return true if you handled it, false otherwise.
     */
    protected boolean handleRequestEvent(ModelWebviewEvent event, ModelWebView webview) {
        // implement a specific behavior here
        return false;
    }
    
    /**
     * Default behavior when receiving a pasteboard->get event. Send back the content of the pasteboard to
     * the webview.
     * @param event Received {@link ModelWebviewEvent}.
     * @param webview Related {@link ModelWebView}.
     * @return true, we have handled it.
     */
    private boolean handlePasteboardGetEvent(ModelWebviewEvent event, ModelWebView webview) {
        try {
            String callback = event.getCallbackName();
            if (callback == null) {
                throw new NullPointerException("Pasteboard get event received without callback");
            }

            android.text.ClipboardManager clipboard = 
                    (android.text.ClipboardManager) webview.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            CharSequence cs = clipboard.getText();
            webview.fire(callback, cs != null ? JSONObject.quote(cs.toString()) : null);
        } catch (Exception e) {
            Logger.error("Error while handling Pasteboard get event", e);
        }

        return true;
    }
    
    /**
     * Default behavior when receiving a pasteboard->set event. Set the pasteboard's content with the argument.
     * @param event Received {@link ModelWebviewEvent}.
     * @param webview Related {@link ModelWebView}.
     * @return true, we have handled it.
     */
    private boolean handlePasteboardSetEvent(ModelWebviewEvent event, ModelWebView webview) {
        try {
            String value = event.getParameter("value");
            android.text.ClipboardManager clipboard = 
                    (android.text.ClipboardManager) webview.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(value);
        } catch (Exception e) {
            Logger.error("Error while handling Pasteboard set event", e);
        }

        return true;
    }

    /**
     * Default behavior for package->listInstalled event.
     * @param event Received {@link ModelWebviewEvent}
     * @param webview Related {@link ModelWebView}.
     * @return true, we have handled it.
     */
    private boolean handlePackageListInstalledEvent(ModelWebviewEvent event, ModelWebView webview) {
        try {
            String callback = event.getCallbackName();
            if (callback == null) {
                throw new NullPointerException("Package is installed event received without callback");
            }
            
            JSONArray jsonArray = new JSONArray();
            List<ApplicationInfo> appsInfo = SystemParameterHelper.getInstalledApplicationsInfo(webview.getContext());
            if (appsInfo == null) {
                throw new NullPointerException("Error while getting list of installed apps");
            }
            
            // Fill the JSONArray
            for (ApplicationInfo infos : appsInfo) {
                JSONObject json = new JSONObject();
                json.put("name", infos.name);
                json.put("bundle", infos.packageName);
                jsonArray.put(json);
            }
            
            // Fire the response
            webview.fire(callback, jsonArray.toString());
        } catch (Exception e) {
            Logger.error("Error while handling package list installed event", e);
        }

        return true;
    }
    
    private boolean handlePackageIsInstalledEvent(ModelWebviewEvent event, ModelWebView webview) {
        try {
            String callback = event.getCallbackName();
            if (callback == null) {
                throw new NullPointerException("Package is installed event received without callback");
            }
            
            String pkg = event.getParameter("package");
            if (pkg == null) {
                throw new NullPointerException("Missing package parameter");
            }
            webview.fire(callback, 
                    Boolean.toString(SystemParameterHelper.isAppInstalled(pkg, webview.getContext())));
        } catch (Exception e) {
            Logger.error("Error while handling package is installed event", e);
        }
        
        return true;
        
    }
}
