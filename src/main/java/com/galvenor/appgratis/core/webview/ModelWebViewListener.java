package com.galvenor.appgratis.core.webview;

/**
 * A standard model listener, must be implemented by each models
 */
public interface ModelWebViewListener {

	/**
	 * Callback called when a model send a complex event
	 * @param event The complex event fired from the model
	 */
	public void onEvent(ModelWebviewEvent event);
	
	/**
	 * Callback when the model has notify the super application that the closing process has started
	 */
	public void onModelClose();
	
	/**
	 * Callback when the model has notify the super application that the closing process has finished
	 */
	public void onModelQuit();

	/**
	 * Event called when the model is ready and must start his loading process
	 */
	public void onModelReady();
	
	/**
	 * Event called when the model as finish his loading process and must receive is data
	 */
	public void onModelLoaded();
	
}
