package com.galvenor.appgratis.core.webview;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * {@link WebViewClient} installed once on each {@link ModelWebView}. It tells the registered {@link ModelWebViewListener} when a model page has finished loading, so the page can receive its data, and mirrors the calls to the client handed to it by {@link ModelWebView#setWebViewClient(WebViewClient)}.
 */
public class ModelWebviewClient extends WebViewClient {
    /**
     * {@link ModelWebViewListener} {@link ModelWebviewClient} will use to notify the owner that the model is loaded.
     */
    public ModelWebViewListener listener;
    
    private WebViewClient subClient;
    
    /**
     * Create a new WebViewClient, with no listener and no mirrored client.
     */
    public ModelWebviewClient() {
    }
    
    /**
     * Set an other webviewclient which will be mirrored by the modelwebview.
     * @param client {@link WebViewClient} to forward calls to, or null.
     */
    public void setWebviewClient(WebViewClient client) {
        subClient = client;
    }
    
    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if (subClient != null) {
            subClient.onPageFinished(view, url);
        }
        // The page and its scripts are loaded: the model can now receive its size and data.
        if (listener != null) {
            listener.onModelLoaded();
        }
    }
}
