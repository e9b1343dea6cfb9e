/*
 * Adapts the Service interface to OpenMDIService. Each getter and setter looks up the service
 * instance for the app context on every call and forwards its arguments unchanged, while start and
 * stop do nothing.
 */
package com.galvenor.appgratis;

import com.galvenor.appgratis.openmdi.OpenMDIService;
import com.galvenor.appgratis.openmdi.Parameter;
import com.galvenor.appgratis.openmdi.RunningMode;
import com.galvenor.appgratis.openmdi.Service;

import java.security.InvalidParameterException;

/**
 * This class is a wrapper of the OpenMDI library.
 *
 */
public class OpenMDIWrapper implements Service {

	/**
	 * Does nothing and ignores the mode. The forwarding methods below do not depend on start
	 * having been called.
	 */
	@Override
	public void start(RunningMode mode) {
	}

	@Override
	public void stop() {
	}

	@Override
	public String getSessionID() {
		return OpenMDIService.getInstance(AppGratis.getAppContext()).getSessionID();
	}

	@Override
	public String getLocalSessionID() {
		return OpenMDIService.getInstance(AppGratis.getAppContext()).getLocalSessionID();
	}

	@Override
	public String getValueForParameter(Parameter parameter) {
		return OpenMDIService.getInstance(AppGratis.getAppContext()).getValueForParameter(parameter);
	}

	@Override
	public String getValueForParameterID(int id) {
		return OpenMDIService.getInstance(AppGratis.getAppContext()).getValueForParameterID(id);
	}

	@Override
	public void setValueForParameter(Parameter parameter, String value) throws InvalidParameterException {
		// Any InvalidParameterException thrown by the service is not caught here and reaches the
		// caller unchanged.
		OpenMDIService.getInstance(AppGratis.getAppContext()).setValueForParameter(parameter, value);
	}
}
