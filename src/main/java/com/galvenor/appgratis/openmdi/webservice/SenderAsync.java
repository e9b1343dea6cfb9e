package com.galvenor.appgratis.openmdi.webservice;

import android.content.Context;

import com.galvenor.appgratis.core.Logger;
import com.galvenor.appgratis.openmdi.OpenMDIService;
import com.galvenor.appgratis.openmdi.field.DataProvider;
import com.galvenor.appgratis.tracking.Tracker;

import java.io.InvalidObjectException;

/**
 * Asynchronous sender
 */
public class SenderAsync implements Runnable {
	
	/** Context */
	private Context context;
	
	public SenderAsync(Context context) {
		this.context = context;
	}

	@Override
	public void run() {
		
		// Message
		try {
			// Create the send webservice
			SendWebservice webservice = SendWebservice.create(context);
			
			// Track the webservice
			Tracker.getInstance().actionStart("openmdisend", System.currentTimeMillis(), "webservice", "Open MDI Send webservice");
			
			// Execute the webservice
			byte[] result = webservice.executeRequest();
			if (result == null) {
				// A null response counts as a failure, so the parameters are not marked as sent
				// and will be offered again.
				throw new InvalidObjectException("Empty result returned");
			}
			
			// Track the sucess
			Tracker.getInstance().actionEnd("openmdisend", System.currentTimeMillis() );
			
			// Mark the database as sent
			DataProvider.getInstance(context).updateCollectionWithSentParameters(webservice.treatedParameters);
			
			// Event success
			Tracker.getInstance().trackEvent("webservice", "openmdisend", "succeed", 1L);
			
		} catch (Exception e) {
			// Every failure, including a bad URL from create(), ends here and is tracked as
			// "failed".
			Logger.error("Fail to send data to OpenMDI", e);
			// Event failed
			Tracker.getInstance().trackEvent("webservice", "openmdisend", "failed", 1L);
		} finally {
			// Notify the sender that we can send the unsent data again
			OpenMDIService.getInstance(context).sender.setFinished();
			// Must follow setFinished(). While running is still true, sendAsync only sets
			// needsToSend and a pending round would never start.
			OpenMDIService.getInstance(context).sender.sendAsync(false);
		}
		
	}
}
