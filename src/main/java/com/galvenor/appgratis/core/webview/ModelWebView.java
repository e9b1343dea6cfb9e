package com.galvenor.appgratis.core.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galvenor.appgratis.core.Logger;
import com.galvenor.appgratis.core.ressources.FileDepth;
import com.galvenor.appgratis.core.ressources.PackageManager;
import com.galvenor.appgratis.core.ressources.PackageType;
import com.galvenor.appgratis.core.ressources.Ressource;
import com.galvenor.appgratis.core.view.ViewHelper;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Locale;

@SuppressLint("SetJavaScriptEnabled")
public class ModelWebView extends WebView {

	
	public ModelWebView(Context context) {
		// The application context is passed up so this view never holds a reference to the
		// Activity that created it.
		super(context.getApplicationContext());
		
		init();
	}

	public ModelWebView(Context context, AttributeSet attrs) {
		super(context.getApplicationContext(), attrs);
		init();
	}

	public ModelWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context.getApplicationContext(), attrs, defStyle);
		
		init();
	}
	
	@SuppressLint("NewApi")
	private void init() {
		getSettings().setJavaScriptEnabled(true);
		getSettings().setAllowFileAccess(true);
		
		// The wrapper must be assigned before any call to the overridden setWebViewClient, which
		// forwards to it and would fail on null.
		webviewClient = new ModelWebviewClient();
		// Calls super directly because this class's override only hands the client to the wrapper
		// and would never install the wrapper itself.
		super.setWebViewClient(webviewClient);
		
		webChromeClient = new ModelWebChromeClient(getContext());
		// Same as above: the wrapper is installed once here, and later setWebChromeClient calls
		// only reach the wrapper.
		super.setWebChromeClient(webChromeClient);

		// Check if we need to use software acceleration to fit some screens
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && !ViewHelper.canWebviewUseHardwareAcceleration(getContext())) {
		    Logger.debug("Webview : Use software acceleration");
			// setLayerType exists only from API 11, hence the version check.
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		
	}
	
	/**
	 * Detaches listeners and removes the view from its parent. Any exception is logged and not
	 * rethrown, including the one raised when the view has no parent.
	 */
	public void clearContext() {
		try {
			setEventListener(null);
			// These calls go through the overrides, so the wrapper clients stay installed on the
			// WebView and only what is handed to them changes.
			setWebViewClient(null);
			setWebChromeClient(null);
			
			ViewGroup parent = (ViewGroup)getParent();
			parent.removeView(this);
		} catch (Exception e) {
			Logger.error("Error while cleaning webview context", e);
		}
		
		
	}
	
	private ModelWebviewClient webviewClient;
	private ModelWebChromeClient webChromeClient;
	
	/**
	 * One listener is shared by both wrappers.
	 */
	public void setEventListener(ModelWebViewListener listener) {
		webChromeClient.listener = listener;
		webviewClient.listener = listener;
	}
	
	@Override
	public void setWebViewClient(WebViewClient client) {
		webviewClient.setWebviewClient(client);
	}
	
	@Override
	public void setWebChromeClient(WebChromeClient client) {
		webChromeClient.setWebChromeClient(client);
	}
	
	
	
	//////////////////////////////
	//  Native Javascript Flow  //
	//////////////////////////////
	
	/**
	 * Load the model with the given id into the webview
	 * @param modelID The id of the model ressource
	 */
	public void loadModel(String modelID) throws IOException {
		Ressource<?> modelRessource = PackageManager.getInstance(getContext()).getRessource(modelID, PackageType.MODEL, FileDepth.DEFAULT_REGION);
		if (modelRessource == null) {
			throw new FileNotFoundException("Unable to find model with id "+ modelID + " for depth "+ FileDepth.DEFAULT_REGION.toString());
		} 
				
		String path = modelRessource.getPath();
		if (modelRessource.getType() == Ressource.RessourceType.PACKAGE) {
			path = PackageManager.FILE_INTERNAL_PACKAGE+path;
		}
		loadDataWithBaseURL(path, modelRessource.getContentAsString(), "text/html", "utf-8", null);	
	}
	
	
	/**
	 * Callback, fires the chain event carried by the given event, if any.
	 * @param event The event fired from javascript
	 */
	public void sendChainCallback(ModelWebviewEvent event) {
		if (event != null) {
			String chain = event.getChainEvent();
			if (chain != null) {
				fire(chain);
			}
		}
	}

	/**
	 * Parse a string value for injection into a javascript string call
	 * @param value The string
	 * @param sign Do we need to return the parameters with quotes to indicate a string parameter
	 * @return An encoded version of the string to send it to a js function as parameter
	 */
	private static String parseJSValue(String value, boolean sign) {
		if (sign) {
			if (value == null) {
				return "null";
			}
			// The capacity covers the value plus the two quotes. Each escape adds five more chars
			// and the builder grows as needed.
			StringBuilder builder = new StringBuilder(value.length() + 2);
			builder.append('\'');
			for (int i = 0; i < value.length(); i++) {
				char c = value.charAt(i);
				if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
						|| c == '/' || c == '_' || c == '-' || c == '.') {
					builder.append(c);
				} else {
					// Escapes each UTF-16 unit separately, so a surrogate pair becomes two escapes
					// that JS reads back as one character.
					builder.append(String.format(Locale.US, "\\u%04x", (int) c));
				}
			}
			builder.append('\'');
			return builder.toString();
		} else {
			return (value == null) ? "null" : value;
		}
	}
	
	/**
	 * Set the data for display in the webview.
	 * @param jsonData The data formated in json
	 */
	public void setData(String jsonData) {
		setData(jsonData, null);
	}
	
	/**
	 * Set the data for display in the webview, along with event data.
	 * @param jsonData The data formated in json
	 * @param event The event data, or null
	 */
	public void setData(String jsonData, String event) {
		
		// The JSON is inserted raw, so it must be a valid JS expression. Null becomes the JS null.
		String putData = parseJSValue(jsonData, false);
		String putEventData = parseJSValue(event, false);

		String command = String.format("AppGratis.setData(%s, %s)", putData, putEventData);
		executeJavascript(command);
		
	}
	
	/**
	 * Clean the data area
	 */
	public void cleanData() {
		executeJavascript("AppGratis.cleanData()");
	}
	
	/**
	 * Clean the data area, set the data for display in the webview.
	 * @param jsonData The data formated in json
	 */
	public void cleanAndSetData(String jsonData) {
		cleanAndSetData(jsonData, null);	
	}
	
	
	/**
	 * Clean the data area, set the data for display in the webview, along with event data.
	 * @param jsonData The data formated in json
	 * @param event The event data, or null
	 */
	public void cleanAndSetData(String jsonData, String event) {
		
		String putData = parseJSValue(jsonData, false);
		String putEventData = parseJSValue(event, false);

		String command = String.format("AppGratis.cleanAndSetData(%s, %s)", putData, putEventData);
		executeJavascript(command);
		
	}
	
	/**
	 * Etablish the size of the webview
	 * @param width The computed width of the view (given from {@link android.view.View#getWidth()} and not in dp)
	 * @param height The computed height of the view (given from {@link android.view.View#getHeight()} and not in dp)
	 * @param density The scaling for the resources
	 * @param hardwareAccelerated Whether the view is hardware accelerated
	 */
	public void setSize(float width, float height, float density, boolean hardwareAccelerated) {
		// Locale.US keeps '.' as the decimal separator. A ',' would split each float into two
		// arguments. For example 1080f is written as 1080.000000.
		executeJavascript(String.format(Locale.US, "AppGratis.setSize(%f, %f, %f, %s)", width, height, density, Boolean.toString(hardwareAccelerated)));
	}
	
	/**
	 * Send an event to the model
	 * @param event The name of event to fire, an event is composed with an namespace and a name example: ui/ready
	 */
	public void fire(String event) {
		fire(event, null);
	}
	
	/**
	 * @param event The name of event to fire, an event is composed with an namespace and a name example: ui/ready
	 * @param data The data trasmitted within the event. The data must be formated in JSON for it to be parsable by the model
	 */
	public void fire(String event, String data) {
		// The event name is required because it is the one quoted argument. Null data becomes the
		// JS null.
		if (event == null)
			throw new NullPointerException("Null eventName");
		
		String command = String.format("AppGratis.fire(%s, %s)", parseJSValue(event, true), parseJSValue(data, false));
		executeJavascript(command);

	}
	
	/**
	 * Ask the model to go back
	 */
	public void goBackward() {
		executeJavascript("AppGratis.goBack()");
	}
	
	/**
	 * Set the state of the network for this webview
	 * @param enabled If the network is enabled
	 */
	public void setNetwork(boolean enabled) {
		executeJavascript(String.format("AppGratis.setNetwork(%s)", Boolean.toString(enabled)));
	}
	
	/**
	 * Set the state of the focus for this webview, currently has no effect
	 * @param focus the new focus state
	 */
	public void setFocus(boolean focus) {
	}
	
	/**
	 * Scroll to the top of the document
	 */
	public void scrollToTop() {
		executeJavascript("AppGratis.scrollToTop()");
	}
	
	/**
	 * Inform the model the application get the foreground
	 */
	public void foreground() {
		executeJavascript("AppGratis.foreground()");
	}
	
	/**
	 * Execute a javascript function contain in the string.
	 * @param js The string to execute
	 */
	public void executeJavascript(String js) {
		// The javascript: scheme runs the script in the current page. No result comes back.
		loadUrl("javascript:"+js);
	}
	
	
}
