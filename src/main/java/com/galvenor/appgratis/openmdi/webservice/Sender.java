package com.galvenor.appgratis.openmdi.webservice;

import android.content.Context;

/**
 * Send the unsent UID to the OpenMDI service
 */
public class Sender {

	/** Context */
	private Context context;
	
	/** Running mutex */
	private boolean running = false;

	/** Still has new data to send */
	private boolean needsToSend = true;
	
	/**
	 * Default constructor
	 * @param applicationContext
	 */
	public Sender(Context applicationContext) {
		this.context = applicationContext;
	}
	
	/**
	 * Async send
	 * @param shouldHaveNewData <code>true</code> only if it correspond to a new data modification
	 */
	public synchronized void sendAsync(Boolean shouldHaveNewData) {
		
		// Mark as needs to send
		if( this.running == true ) {
			// A call that comes in while a send is running is only remembered. SenderAsync calls
			// sendAsync(false) when it ends, and that call starts one more round.
			needsToSend = true;
		} else {
		
			if (shouldHaveNewData) {
				// needsToSend starts true, so the very first call sends even with false.
				needsToSend = true;
			}
			
			if (needsToSend == true) {
				this.running = true;
				this.needsToSend = false;
				
				// Send
				send();
			}
		}
		
	}
	
	/**
	 * Finish the running of the sender
	 */
	public synchronized void setFinished() {
		this.running = false;
	}
	
	/**
	 * To send
	 */
	private void send() {
		
		SenderAsync sender = new SenderAsync(this.context);
		
		Thread thread = new Thread(sender);
		
		thread.start();
		
	}
	
}
