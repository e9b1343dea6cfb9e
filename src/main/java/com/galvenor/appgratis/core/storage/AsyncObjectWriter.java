/*
 * Keeps a Serializable snapshot from a provider saved in app-private storage on a background
 * thread. The thread saves whenever the provider's state counter exceeds the last state it saved.
 * notifyChange wakes the thread, and start launches it. Saves alternate between the provider's
 * file name and an alternative_-prefixed name, and the other file is deleted only after a write
 * succeeds. readFromFile loads the plain file or else the alternative one, and it picks which name
 * the next save uses.
 */
package com.galvenor.appgratis.core.storage;

import android.content.Context;

import com.galvenor.appgratis.core.Logger;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class AsyncObjectWriter<T extends Serializable> {

	/**
	 * Monitor shared by notifyChange and the writer thread for wait and notify.
	 */
	private final Object synchronizedObject = new Object();
	/**
	 * Chooses the name the next save writes to; it is flipped after each successful save and set
	 * by readFromFile.
	 */
	private boolean alternativeFile = false;
	private final SyncedDataProvider<T> provider;
	private final Thread thread;
	
	private final Context context;
	
	
	public AsyncObjectWriter( SyncedDataProvider<T> dataProvider, Context context ){
		if ( dataProvider == null )
			throw new NullPointerException("Null dataProvider");
		if ( context == null )
			throw new NullPointerException("Null context");
		this.context = context.getApplicationContext();
		this.provider = dataProvider;
		if ( provider.getFileName()	== null )
			throw new NullPointerException("Null file name given by provider");
		this.thread = new Thread( buildRunnable() );
	}

	private String getFileName() {
		return getCanonicalFileName( alternativeFile );
	}
	
	private String getAlternativeFileName() {
		return getCanonicalFileName( !alternativeFile );
	}
	
	/**
	 * With alternative set, a provider name n becomes alternative_n; otherwise n is used
	 * unchanged.
	 */
	private String getCanonicalFileName( boolean alternative ){
		String originalFile = new String(provider.getFileName());
		if ( alternative )
			originalFile = "alternative_" + originalFile;
		return originalFile;
	}

	private Runnable buildRunnable(){
		return new Runnable(){
			// Last saved provider state; starting at 0, any provider state above 0 triggers a
			// first save without waiting.
			private int threadState = 0;
			@Override
			public void run() {
				while ( !Thread.interrupted() ) {
					/* wait for notification, unless a change came while saving or before the first wait */
					synchronized( synchronizedObject ){
						try {
							// Waits only when nothing newer than the last save exists, so a notify
							// sent during a save or before the wait is not lost.
							if ( provider.getState() <= threadState )
								synchronizedObject.wait();
						} catch (InterruptedException e) {
							Logger.error("Async object writer for file " + getFileName() + " interupted", e );
							return;
						}
					}
					
					/* save if required */
					while ( provider.getState() > threadState ){
						// State is read before the data, so a change made during the write lifts
						// getState above it and the loop saves again.
						int currentChangeState = provider.getState();
						
						/* get data */
						T data = provider.getData();
						// Thrown outside the try, so a null snapshot ends the writer thread.
						if ( data == null )
							throw new NullPointerException("Null data given");
						
						/* write data */
						FileOutputStream fos = null;
						ObjectOutputStream oos = null;
						try {
							fos = context.openFileOutput(getFileName(), Context.MODE_PRIVATE);
							oos = new ObjectOutputStream(fos);
							oos.writeObject(data);
							oos.flush();
							// The other file is removed only after this write has flushed, so a
							// failed write leaves the previous save in place.
							context.deleteFile( getAlternativeFileName() );
							threadState = currentChangeState;
							alternativeFile = !alternativeFile;
						} 
						catch (Exception e) {
							Logger.error("Error while saving object in " + getFileName(), e);
							/* no retry until the next change, which saves the whole data again */
							threadState = currentChangeState;
						}
						finally { 
							try {
								if ( oos != null)
									oos.close();
								if ( fos != null )
									fos.close();
							} catch (Exception e) { }
						}
					}
				}
				
			}
		};
	} 
	
	public void start(){
		if ( !thread.isAlive() )
			thread.start();
	}
	
	/**
	 * Only wakes the thread; nothing is saved unless the provider has already raised getState past
	 * the last save.
	 */
	public void notifyChange(){
		synchronized( synchronizedObject ){
			synchronizedObject.notify();			
		}
	} 
	
	/**
	 * Success with the plain name sets alternativeFile, so the next save goes to alternative_ and
	 * deletes the plain file only afterwards. Calling this before start keeps that choice from
	 * changing under a running thread.
	 */
	public T readFromFile( Context context ) {
		if ( context == null )
			throw new NullPointerException("Null context");
		context.getApplicationContext();
		T data = readDataFromFile( false );
		if ( data == null ){
			data = readDataFromFile( true );
		} else {
			alternativeFile = true;
		}
		return data;
	} 	
	
	/**
	 * Returns null when the file is missing (silently), unreadable (logged) or holds null, which
	 * lets readFromFile fall back to the other name.
	 */
	private T readDataFromFile( boolean alternative ) {
        InputStream fis = null;
        ObjectInputStream ois = null;
        try {
            fis = context.openFileInput( getCanonicalFileName( alternative ));
            ois = new ObjectInputStream(fis);
            Object o = ois.readObject();
            if ( o != null ){
            	@SuppressWarnings("unchecked")
				T result = (T)o; 
            	return result;
            }
        }
        catch (FileNotFoundException e1) {
            //no cached data, ignore this exception
        }
        catch ( Exception e ) {
            Logger.error( "Error while reading file " + getCanonicalFileName( alternative ), e);
        }
        finally {
            try {
            	if ( ois != null )
            		ois.close();
        		if ( fis != null )
        			fis.close();
        	} catch (Exception e) { }        	
        }
        return null;
	} 		
	
}
