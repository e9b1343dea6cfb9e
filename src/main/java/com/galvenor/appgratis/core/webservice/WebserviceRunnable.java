package com.galvenor.appgratis.core.webservice;

/**
 * A runnable tagged with the identifier of the webservice it runs.
 */
public interface WebserviceRunnable extends Runnable {

	/**
	 * @return the identifier of this webservice
	 */
	public String getWebserviceIdentifier();
	
}
