package com.galvenor.appgratis.core.webview;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Message;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.galvenor.appgratis.core.Logger;
import com.galvenor.appgratis.core.ParametersKeys;
import com.galvenor.appgratis.core.parameters.Parameters;

/**
 * {@link WebChromeClient} interface have to match with the {@link ModelWebView}'s instance WebChromeClient. To abstract this in the {@link ModelWebView} we override onConsoleMessage and onReceivedTitle to capture Model messages, and we register a {@link ModelWebViewListener} to get them.
 */
public class ModelWebChromeClient extends WebChromeClient {
    /**
     * {@link ModelWebViewListener} {@link ModelWebChromeClient} will use to notify the owner of a Model message.
     */
    public ModelWebViewListener listener;
    
    private WebChromeClient subClient;
    private Context context;
    
    /**
     * Create a new WebChromeClient.
     * @param context Context used to retrieve parameters.
     */
    public ModelWebChromeClient(Context context) {
        if (context == null) {
            throw new NullPointerException("ModelWebChromeClient require a context.");
        }
        this.context = context;
    }
    
    /**
     * Set an other webchromeclient which will be mirrored by the modelwebview.
     * @param client {@link WebChromeClient} to forward calls to.
     */
    public void setWebChromeClient(WebChromeClient client) {
        subClient = client;
    }
    
    private void onModelMessage(String message) throws ModelWebviewEvent.InvalidEventException {
        ModelWebviewEvent event = new ModelWebviewEvent(message);
        
        if (listener == null) {
            return;
        }
        if (event.type == ModelWebviewEvent.EventType.UI && event.action.equals("ready")) {
            listener.onModelReady();
        }
        else if (event.type == ModelWebviewEvent.EventType.UI && event.action.equals("close")) {
            listener.onModelClose();
        }
        else if (event.type == ModelWebviewEvent.EventType.UI && event.action.equals("quit")) {
            listener.onModelQuit();
        }
        
        listener.onEvent(event);
    }
    
    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        if (subClient != null) {
            subClient.onProgressChanged(view, newProgress);
        }
    }
    
    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        if (subClient != null) {
            return subClient.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
        }
        else {
            return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
        }
    }
    
    @Override
    public void onCloseWindow(WebView window) {
        super.onCloseWindow(window);
        if (subClient != null) {
            subClient.onCloseWindow(window);
        }
    }
    
    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        if (subClient != null) {
            return subClient.onJsConfirm(view, url, message, result);
        }
        else {
            return super.onJsConfirm(view, url, message, result);
        }
    }
    
    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue,
            JsPromptResult result) {
        if (subClient != null) {
            return subClient.onJsPrompt(view, url, message, defaultValue, result);
        }
        else {
            return super.onJsPrompt(view, url, message, defaultValue, result);
        }
    }
    
    @Override
    public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
        if (subClient != null) {
            return subClient.onJsBeforeUnload(view, url, message, result);
        }
        else {
            return super.onJsBeforeUnload(view, url, message, result);
        }
    }
    
    @Override
    @Deprecated
    public boolean onJsTimeout() {
        if (subClient != null) {
            return subClient.onJsTimeout();
        }
        else {
            return super.onJsTimeout();
        }
    }
    
    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        
        // get our protocol from parameters
        try {
            String protocol = Parameters.getInstance(context).get(
                    ParametersKeys.CONSOLE_PROTOCOL);
            if (consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.LOG
                    && consoleMessage.message().startsWith(protocol)) {
                onModelMessage(consoleMessage.message().substring(protocol.length()));
                return true;
            }
        } catch (Exception e) {
            Logger.error("Error during consoleMessage : " + consoleMessage.message(), e);
        }

        if (subClient != null) {
            return subClient.onConsoleMessage(consoleMessage);
        }
        else {
            return super.onConsoleMessage(consoleMessage);
        }
    }
    
    @Override
    public Bitmap getDefaultVideoPoster() {
        if (subClient != null) {
            return subClient.getDefaultVideoPoster();
        }
        else {
            return super.getDefaultVideoPoster();
        }
    }
    
    @Override
    public View getVideoLoadingProgressView() {
        if (subClient != null) {
            return subClient.getVideoLoadingProgressView();
        }
        else {
            return super.getVideoLoadingProgressView();
        }
    }
    
    @Override
    public void getVisitedHistory(ValueCallback<String[]> callback) {
        super.getVisitedHistory(callback);
        if (subClient != null) {
            subClient.getVisitedHistory(callback);
        }
    }
    
    @Override
    public void onHideCustomView() {
        super.onHideCustomView();
        if (subClient != null) {
            subClient.onHideCustomView();
        }
    }
    
    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        if (subClient != null) {
            return subClient.onJsAlert(view, url, message, result);
        }
        else {
            return super.onJsAlert(view, url, message, result);
        }
    }
    
    @Override
    public void onGeolocationPermissionsShowPrompt(String origin,
            GeolocationPermissions.Callback callback) {
        super.onGeolocationPermissionsShowPrompt(origin, callback);
        if (subClient != null) {
            subClient.onGeolocationPermissionsShowPrompt(origin, callback);
        }
    }
    
    @Override
    public void onGeolocationPermissionsHidePrompt() {
        super.onGeolocationPermissionsHidePrompt();
        if (subClient != null) {
            subClient.onGeolocationPermissionsHidePrompt();
        }
    }
    
    @Override
    public void onReceivedTitle(WebView view, String title) {
   
        // get our protocol from parameters
        try {
            String protocol = Parameters.getInstance(context).get(
                    ParametersKeys.CONSOLE_PROTOCOL);
            if (title.startsWith(protocol)) {
                onModelMessage(title.substring(protocol.length()));
                return;
            }
        } catch (Exception e) {
            Logger.error("Error during title : " + title, e);
            return;
        }
        
        super.onReceivedTitle(view, title);
        if (subClient != null) {
            subClient.onReceivedTitle(view, title);
        }
    }
    
    @Override
    public void onReceivedIcon(WebView view, Bitmap icon) {
        super.onReceivedIcon(view, icon);
        if (subClient != null) {
            subClient.onReceivedIcon(view, icon);
        }
    }
    
    @Override
    public void onReceivedTouchIconUrl(WebView view, String url, boolean precomposed) {
        super.onReceivedTouchIconUrl(view, url, precomposed);
        if (subClient != null) {
            subClient.onReceivedTouchIconUrl(view, url, precomposed);
        }
    }
    
    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        super.onShowCustomView(view, callback);
        if (subClient != null) {
            subClient.onShowCustomView(view, callback);
        }
    }
    
    @Override
    public void onRequestFocus(WebView view) {
        super.onRequestFocus(view);
        if (subClient != null) {
            subClient.onRequestFocus(view);
        }
    }
}
