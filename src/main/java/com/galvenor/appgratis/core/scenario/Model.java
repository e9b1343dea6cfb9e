/*
 * Contract for a displayed model that can be closed as canceled or not, identified by ID and timed
 * out.
 */
package com.galvenor.appgratis.core.scenario;

import android.app.Activity;

public interface Model {

	boolean isModel();
	
    /**
     * Close the model.
     * @param canceled
     */
    void close(boolean canceled);
    
    String getID();

    Activity getActivity();
    
    void onTimeout();
}
