package com.galvenor.appgratis.core.parameters;

import android.content.Context;

import com.galvenor.appgratis.core.Logger;
import com.galvenor.appgratis.core.SystemParameterHelper;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the current token in one private file and every stored token, oldest first, in a history
 * file that is read once when the instance is built.
 */
public class PushTokenAgent {
	
    private String appVersion;
    private String udid; 
    
    private List<PushToken> history;
	
    private static PushTokenAgent instance;
    // File where we store current token
	private static String FILE_STORAGE_NAME = "currentToken.json";
	// File where we store all old PushToken
	public static String FILE_STORAGE_HISTORY = "historyToken.json";
	
	
	/**
	 * Only one instance is created per process; later calls ignore the given context.
	 */
	public static synchronized PushTokenAgent getInstance(Context context) {
		
		if(instance == null) {
			instance = new PushTokenAgent(context.getApplicationContext());
		}
		return instance;
	}
	
	/**
	 * Creates the local files used to store PushToken.
	 * @param context
	 */
	private PushTokenAgent(Context context){
		appVersion = SystemParameterHelper.getAppVersionCode(context);
		udid = SystemParameterHelper.getSerialNumber(context);
		history = new ArrayList<PushToken>();
		InputStream in;
		FileOutputStream fos;	    
	    ObjectOutputStream objectOutputStream;
	    ObjectInputStream objectInputStream;
	    
	    
	    // If the history file is missing it is first created holding an empty list. Any error here
	    // is only logged and leaves history as an empty list.
	    try {
			// check if storage file exists
			try {
				in = context.openFileInput(FILE_STORAGE_HISTORY);
			} catch (FileNotFoundException fe) {
				// if not create a history file with an empty list
				fos = context.openFileOutput(FILE_STORAGE_HISTORY, Context.MODE_PRIVATE);
				objectOutputStream = new ObjectOutputStream(fos);
				objectOutputStream.writeObject(history);
		    	objectOutputStream.close();
		    	fos.close();
		    	in = context.openFileInput(FILE_STORAGE_HISTORY);
			}
			// get the history
			objectInputStream = new ObjectInputStream(in);
	    	history = (List<PushToken>)objectInputStream.readObject();
	    	objectInputStream.close();
		    in.close();
			
		} catch (Exception e) {
			Logger.error("Error while creating PushTokenAgent.",e);
		}
		
	    // A missing current-token file is seeded with an empty string, so later reads find a
	    // String rather than no file.
	    try {
			// check if storage file exists
			try {
				in = context.openFileInput(FILE_STORAGE_NAME);
			} catch (FileNotFoundException fe) {
				// if not create one with an empty value
				fos = context.openFileOutput(FILE_STORAGE_NAME,Context.MODE_PRIVATE);
				objectOutputStream = new ObjectOutputStream(fos);
				objectOutputStream.writeObject("");
			    objectOutputStream.close();
			    fos.close();
			}
			
		} catch (Exception e) {
			Logger.error("Error while creating " + FILE_STORAGE_NAME,e);
		}			
	}
	
	
	/**
	 * Returns the current PushToken on this device.
	 * Return null if no data retrieved from memory.
	 * @param context
	 * @return
	 */
	public PushToken currentPushToken(Context context){
		PushToken result = null;
    	InputStream in;
	    ObjectInputStream objectInputStream;
	    
	    try{
	    	in = context.openFileInput(FILE_STORAGE_NAME);
	    	objectInputStream = new ObjectInputStream(in);
	    	String value = (String)objectInputStream.readObject();
	    	// close the stream
	    	objectInputStream.close();
	    	in.close();
	    	result = PushToken.fromString(value);
    	}catch(Exception e){
    		Logger.error("Error while retriving push token in file: " + FILE_STORAGE_NAME, e);
    	}
    	// return the result
    	return result;
	}
	
	/**
	 * Return the last PushToken stored in the history
	 * @param context
	 * @return
	 */
	public PushToken previousPushToken(Context context){
		// The last element is the most recently stored token, because storePushToken only appends.
		if(history.size() < 1){
			return null;
		}
		return history.get(history.size() - 1);
	}
	
	
	/**
	 * Return the most recent PushToken of the history
	 * whose token differs from the current one
	 * @param context
	 * @return
	 */
	public PushToken oldPushToken(Context context){
		if(history.size() < 1){
			return null;
		}else{
			PushToken current = currentPushToken(context);
			if(current != null){
				// PushTokens added at the end
				// PushTokens older and older to the beginning
				for(int i=history.size()-1; i >= 0; i--){
					PushToken token = history.get(i);
					if(token != null && !token.token.equals(current.token)){
						return token;
					}
				}
			}
			return null;
		}
	}
	
	
	
	/**
	 * Saves a new PushToken to the local storage
	 * @param token
	 * @param context
	 */
	public void storePushToken(String token, Context context){
		FileOutputStream fos;	    
	    ObjectOutputStream objectOutputStream;
	    
	    if(token == null || token.length() == 0){
	    	return;
	    }

	    PushToken data = new PushToken();
	    data.token = token;
	    data.appVersion = appVersion;
	    data.udid = udid;
	    
	    // keep the current token if it is different now
	    PushToken lastToken = currentPushToken(context);
	    // Storing an equal token again is skipped, so neither file nor history grows on repeated
	    // calls.
	    if(lastToken != null && data.equals(lastToken)){
	    	// if it is the sames avoid double saving
	    	return;
	    }
	    
	    try{
	    	// save the curent token
	    	fos = context.openFileOutput(FILE_STORAGE_NAME,
					Context.MODE_PRIVATE);
		    
		    objectOutputStream = new ObjectOutputStream(fos);
		    synchronized (PushTokenAgent.class) {
		    	objectOutputStream.writeObject(data.toString());
		    }
		    
		    objectOutputStream.close();
	    	fos.close();
    	}catch(Exception fe){
    		Logger.error("Error while saving push token parameter: " + token, fe);
    	}
	    
	    // update the history with new token
	    history.add(data);
	    
	    // The whole list is rewritten each time, so the file grows with every distinct token
	    // stored.
	    try{
	    	// save the history
	    	fos = context.openFileOutput(FILE_STORAGE_HISTORY,
					Context.MODE_PRIVATE);
		    
		    objectOutputStream = new ObjectOutputStream(fos);
		    synchronized (PushTokenAgent.class) {
		    	objectOutputStream.writeObject(history);
		    }
		    
		    objectOutputStream.close();
	    	fos.close();
    	}catch(Exception fe){
    		Logger.error("Error while saving push token parameter: " + token, fe);
    	}

	}
	
	
	/**
	 * Returns true if no token is known yet, or if the appVersion
	 * or deviceId of the device has changed since last session. 
	 * @param context
	 * @return
	 */
	public boolean shouldRegisterToGCM(Context context){
		// today
		PushToken current = currentPushToken(context);
		// Registration is needed when no current token or history exists, or when the app version
		// or udid differs from the newest history entry. A null local value counts as unchanged.
		if(current != null){
			// last seen
			PushToken lastToken = previousPushToken(context);
			if(lastToken != null){
				String lastAppV = lastToken.appVersion;
				if(appVersion == null || appVersion.equals(lastAppV))
				{
					String lastUdid = lastToken.udid;
					if(udid == null || udid.equals(lastUdid)){
						return false;
					}
				}
			}
		}
		return true;
	}
	
	
	/**
	 * Check if the previous push token registered on this device
	 * matches token. If not, the old token should be sent.
	 * @param token
	 * @param context
	 * @return
	 */
	public boolean shouldSendOldToken(String token, Context context) {
		// test if token == null or empty
		if(token == null || token.length() == 0){
			// don't send empty token
			return false;
		}
		// the most recent push token differing from the current one
		PushToken last = oldPushToken(context);
		// oldPushToken differs from the stored current token; here it is also compared with the
		// given token.
		if(last != null){
			// if one saved think about sending it
			if(token.equals(last.token) == false){
				return true;
			}
		}
		return false;
	}
	
	

}
