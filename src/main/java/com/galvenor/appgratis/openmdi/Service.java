package com.galvenor.appgratis.openmdi;

import java.security.InvalidParameterException;

public interface Service
{	
	//Start with this running mode
	/*
	 * Stop : 0
	 * Start : 1
	 * Bypass : 2
	 * HTTP : 4
	 */
	void start(RunningMode runningMode);
	//Stop OpenMDI : this service doesn't listen again
	void stop();

	//Get the current UID server.
	String getSessionID();
	//Get the local session ID
	String getLocalSessionID();
	//Get the current value for this UID.
	String getValueForParameter(Parameter parameter);
	/**
	 * Unknown IDs give "" instead of an exception.
	 */
	String getValueForParameterID(int paramID);

	//store a new value for this UID key.
	void setValueForParameter(Parameter parameter, String value) throws InvalidParameterException;
}
