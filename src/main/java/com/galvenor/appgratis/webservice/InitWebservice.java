/*
 * Runs the app's startup configuration request and applies what the server returns. run() sends
 * the request, and on a valid response copies the body's parameters and JEXL parameters into the
 * global stores, may wait briefly for the splash package, and keeps the resources block for later.
 * Whatever the outcome, it then hands the resource packages to a downloader, queues an article
 * request, and either registers for push or queues a push-token request. Listeners follow each
 * stage through broadcasts such as willstart, succeed and failed.
 */
package com.galvenor.appgratis.webservice;

import android.content.Context;
import android.content.Intent;

import com.google.android.c2dm.GCMHelper;
import com.galvenor.appgratis.AppGratis;
import com.galvenor.appgratis.AppGratisBroadcastManager;
import com.galvenor.appgratis.AppGratisPackageDownloader;
import com.galvenor.appgratis.AppGratisWebserviceExecutor;
import com.galvenor.appgratis.SplashPackage;
import com.galvenor.appgratis.core.Logger;
import com.galvenor.appgratis.core.TTL;
import com.galvenor.appgratis.core.parameters.Parameters;
import com.galvenor.appgratis.core.parameters.PushTokenAgent;
import com.galvenor.appgratis.core.ressources.PackageDownloader;
import com.galvenor.appgratis.core.ressources.PackageInfo;
import com.galvenor.appgratis.core.ressources.PackageManager;
import com.galvenor.appgratis.core.ressources.PackageType;
import com.galvenor.appgratis.core.security.Cryptor;
import com.galvenor.appgratis.core.webservice.ResponseHelper;
import com.galvenor.appgratis.core.webservice.URLSorter;
import com.galvenor.appgratis.core.webservice.WebserviceRunnable;
import com.galvenor.appgratis.tracking.Tracker;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Configuration webservice implementation
 */
public  class InitWebservice extends AppGratisWebservice implements WebserviceRunnable {

	/**
	 * Static, so every instance shares it, and each construction overwrites it with
	 * AppGratis.isSilent(); getParameters() and run() both read it.
	 */
	public static boolean silent = false;
	/**
	 * A caller can clear this to skip the article request queued at the end of run(); doPush does
	 * the same for the push step.
	 */
	public boolean doArticle = true;
	public boolean doPush = true;
	
	/**
	 * Set by manageRessources() on each run that is not interrupted, and holds the downloader for
	 * the latest batch of packages.
	 */
	private PackageDownloader downloader;
	
	protected InitWebservice(Context applicationContext, String baseURL) throws MalformedURLException {
		super(applicationContext, baseURL);

		silent = AppGratis.isSilent();
	}
	
	@Override
	protected String getSpecificTimeoutKey() {
		return "webservice.init.timeout";
	}
	
	@Override
	protected String getSpecificRetryCountKey() {
		return "webservice.init.retry";
	}
	
	/**
	 * Reads the endpoint from the webservice.init.url parameter; a malformed value surfaces as
	 * MalformedURLException from the constructor.
	 */
	public static InitWebservice create(Context applicationContext) throws MalformedURLException {
		return new InitWebservice(applicationContext, Parameters.getInstance(applicationContext).get("webservice.init.url"));
	}
	
	@Override
	public String getUIDParameterKey() {
		return null;
	}

	@Override
	public String getPropertyParameterKey() {
		return "webservice.init.property.fields";
	}

	@Override
	public String getPropertyPostParameterKey() {
		return "webservice.init.postproperty.fields";
	}
	
	@Override
	protected URLSorter getURLSorter() {
		return getSorterForKey("webservice.init.pattern");
	}

	@Override
	protected Cryptor getCryptor() {
		return getCryptorForKey("webservice.init.cryptor");
	}
	
	@Override
	protected Cryptor getPostCryptor() {
		return getCryptorForKey("webservice.init.postcryptor");
	}

	@Override
	protected Map<String, String> getParameters() {
		Map<String, String> parameters = new HashMap<String, String>();
		// Sends sil=1 when silent and sil=0 otherwise; this is the only request-specific
		// parameter.
		parameters.put("sil", silent?"1":"0");
		return parameters;
	}

	@Override
	protected String getPropertyCryptorKey() {
		return "webservice.init.property.cryptor";
	}
	
	@Override
	protected String getPropertyPostCryptorKey() {
		return "webservice.init.property.postcryptor";
	}
	
	@Override
	public void run() {
		// start broadcast if needed
		if(!silent) {
			// Only the willstart broadcast is skipped in silent mode; succeed, failed and the
			// splash broadcasts below are sent regardless.
			AppGratisBroadcastManager.getInstance(applicationContext).sendBroadcast(new Intent("webservice.init.willstart"));
		}
			
		// Stays null unless a valid response carries a non-null resources object;
		// manageRessources() still runs with null and starts an empty download batch.
		JSONObject ressources = null;
		try {
			
			Tracker.getInstance().actionStart("init", System.currentTimeMillis(), "webservice", "Init webservice");
			
			// execute request
			JSONObject initObj = ResponseHelper.asJson(this.executeRequest());
			
			// check response
			if (initObj != null && this.checkWSResponse(initObj)) {
				
				// actionEnd is recorded only for a valid response, so a failed or throwing request
				// leaves the init action started but not ended.
				Tracker.getInstance().actionEnd("init", System.currentTimeMillis());
				
				// getJSONObject throws if body is missing, and the catch below turns that into a
				// failed broadcast.
				JSONObject initBody = initObj.getJSONObject("body");
				
				// parameters
				if (initBody.has("parameters") && !initBody.isNull("parameters")) {
					this.manageParameters(initBody.getJSONObject("parameters"));
					
					// Reload package data after a parameter modification
					PackageManager.getInstance(applicationContext).readDataFromParameters();
				}
				
				// JEXL Parameters
				if (initBody.has("jexlparameters") && !initBody.isNull("jexlparameters")) {
					this.manageJEXLParameters(initBody.getJSONObject("jexlparameters"));
				}
				
				// Splash package
				if (initBody.has("splashscreen") && !initBody.isNull("splashscreen")) {					
					// manageSplash may block this thread until the splash download finishes or its
					// wait ends, so resources are parsed only after it.
					this.manageSplash(initBody.getJSONObject("splashscreen"));
				} else {
					
					// Send broadcast
					Intent sendIntent = new Intent("package.downloaded.splash");
					// Without a splash entry this broadcast carries no result extra, unlike the
					// one in manageSplash, which sets result to package.download.fail.
					AppGratisBroadcastManager.getInstance(applicationContext).sendBroadcast(sendIntent);
				}
				
				// ressources
				if (initBody.has("resources") && !initBody.isNull("resources")) {
					ressources = initBody.getJSONObject("resources");
				}
				
				// send succeed
				Intent result = new Intent("webservice.init.succeed");
				AppGratisBroadcastManager.getInstance(applicationContext).sendBroadcast(result);
			} else {
				
				// send failure broadcast
				AppGratisBroadcastManager.getInstance(applicationContext).sendBroadcast(new Intent("webservice.init.failed"));
			}
			
		} catch (Exception e) {
			
			Logger.error("Error on InitWebservice", e);
			// An exception from the request or from parsing is reported as failed, and the steps
			// after this catch still run.
			AppGratisBroadcastManager.getInstance(applicationContext).sendBroadcast(new Intent("webservice.init.failed"));
		}
		
		// download other ressources
		this.manageRessources(ressources);
		
		// check for articles update
		if(this.doArticle) {
			
			try {
				ArticleWebservice articleWebservice = ArticleWebservice.create(applicationContext);
				articleWebservice.overrideSilent = true;
				
				// The article request is queued rather than run inline, so run() does not wait for
				// it.
				AppGratisWebserviceExecutor.getInstance(applicationContext).submit(articleWebservice);
			} catch(MalformedURLException e) {
				
				Logger.error("Error while creating Article Webservice call from init", e);
			}
		}
		
		// check for push token update
		if(this.doPush) {
			
			try {
	            PushTokenAgent pushAgent = PushTokenAgent.getInstance(applicationContext);
	            boolean shouldRegister = pushAgent.shouldRegisterToGCM(applicationContext);
	            String pushParameter = AppGratis.parameters.get("push.token");
	            // Registers with GCM when the agent asks for it or when no push.token is stored
	            // yet, for example a null or empty token on first launch; otherwise the stored
	            // token is sent through PushWebservice.
	            if (shouldRegister || pushParameter == null || pushParameter.length() == 0) {
	                String account = AppGratis.parameters.get("webservice.push.account");
	                GCMHelper.register(applicationContext, account);
	            } else {
	                PushWebservice pushWebservice = PushWebservice.create(applicationContext);
	                pushWebservice.overrideSilent = true;
	                AppGratisWebserviceExecutor.getInstance(applicationContext).submit(pushWebservice);
	            }
			} catch (Exception e) {
				
				Logger.error("Unable to send the push token", e);
				// A failure in either branch, including a malformed push URL, is reported as
				// registerpush.failed.
				AppGratisBroadcastManager.getInstance(applicationContext).sendBroadcast(new Intent("webservice.registerpush.failed"));
			}
		}
	}
	
	@Override
	public String getWebserviceIdentifier() {
		return "webservice.init";
	}
	
	/**
	 * Each key maps to an object with a required value string and an optional save flag that
	 * defaults to false. Example: a:{value:"1",save:true} sets a to 1 with save true. An entry
	 * that is not an object or lacks value is logged and skipped, and the remaining keys are still
	 * applied.
	 */
	private void manageParameters(JSONObject parameters) {
		Iterator<String> elements = parameters.keys();
		while(elements.hasNext()) {
			String name = elements.next();
			
			try {
				JSONObject element = parameters.getJSONObject(name);
				String value = element.getString("value");
				boolean save = false;
				if(element.has("save")) {
					save = element.getBoolean("save");
				}
				
				// apply it
				if(name != null && value != null) {
					AppGratis.parameters.set(name, value, save);
				}
			}catch(Exception e) {
				
				Logger.error("Error while treating parameter " + name, e);
			}
		}
	}
	
	/**
	 * Uses the same entry format and per-key error handling as manageParameters, but writes to the
	 * JEXL parameter store.
	 */
	private void manageJEXLParameters(JSONObject parameters) {
		Iterator<String> elements = parameters.keys();
		while(elements.hasNext()) {
			String name = elements.next();
			
			try {
				JSONObject element = parameters.getJSONObject(name);
				String value = element.getString("value");
				boolean save = false;
				if(element.has("save")) {
					save = element.getBoolean("save");
				}
				
				// apply it
				if(name != null && value != null) {
					AppGratis.jexlParameters.set(name, value, save);
				}
			}catch(Exception e) {
				
				Logger.error("Error while treating jexl parameter " + name, e);
			}
		}
	}
	
	/**
	 * Builds a SKIN package from the name, lang, hash, url and required fields, and uses tar as
	 * the archive type when type is absent or null. If ressource is null, a field is missing or
	 * the thread was interrupted, no download starts and a splash broadcast with result
	 * package.download.fail is sent instead.
	 */
	private void manageSplash(JSONObject ressource) {
		SplashPackage pack = null;
		if(ressource != null) {
			try {
				PackageInfo infos = new PackageInfo(PackageType.SKIN, ressource.getString("name"), ressource.getString("lang"), ressource.getString("hash"));
				String archiveType = "tar";
				if(ressource.has("type") && ! ressource.isNull("type")) {
					archiveType = ressource.getString("type");
				}
				pack = new SplashPackage(applicationContext, 
									  ressource.getString("url"), 
									  ressource.getBoolean("required"), 
									  archiveType,
									  infos);
			}catch(Exception e) {
				
				Logger.error("Error while treating ressources of type localized splash", e);			
			}
		}
		
		// submit
		if(! Thread.interrupted() && pack != null) {
			// The pack runs on the shared executor while this thread polls it below.
			AppGratisWebserviceExecutor.getInstance(applicationContext).submit(pack);
						
			// wait until pack is done (no more than the configured timeout, 3 sec by default) or the thread is interrupted
			try {
				// A non-numeric value throws NumberFormatException, which the catch below does not
				// handle; it reaches run(), which reports the init as failed.
				long timeout = Long.parseLong(AppGratis.parameters.get("splashscreen.download.timeout", "3000"));
				TTL ttl = new TTL(timeout);
				Date startDate = new Date();
				
	            // Polls every 100 ms and leaves when the TTL check against startDate returns true,
	            // or when the pack reports finished after a sleep.
	            do {
	                if (ttl.isAliveFromDate(startDate)) {
	                    break;
	                }
                    Thread.sleep(100);
	            } while (!pack.isFinished());
			}catch(InterruptedException e) {
				
				// An interrupt ends the wait early and is only logged.
				Logger.error("Error while waiting for localized splash to download", e);
			}
			
			// pack didn't finish in time
			if (!pack.isFinished()) {
				
				// An unfinished pack is not cancelled; it keeps downloading on the executor after
				// this method returns.
				Logger.debug("Splash localized package didn't finish in time");
			}
			
		} else {
			
			// Send broadcast
			Intent sendIntent = new Intent("package.downloaded.splash");
			sendIntent.putExtra("result", "package.download.fail");
			AppGratisBroadcastManager.getInstance(applicationContext).sendBroadcast(sendIntent);
		}
	}
	
	/**
	 * Each key of resources names a package type and maps to an array of package descriptions with
	 * the same fields as the splash entry. Keys with null values are skipped and unknown keys are
	 * logged and skipped. A bad item abandons the rest of its array, but packages already added
	 * from that array are kept.
	 */
	private void manageRessources(JSONObject ressources) {
		List<com.galvenor.appgratis.core.ressources.Package> packages = new ArrayList<com.galvenor.appgratis.core.ressources.Package>();
		
		if(ressources != null) {
			Iterator<String> elements = ressources.keys();
			while(elements.hasNext()) {
				String name = elements.next();
				
				try {
					if(!ressources.isNull(name)) {
						JSONArray element = ressources.getJSONArray(name);
						
						// fromWebserviceName throws only for a null name; an unrecognised key
						// returns null.
						PackageType type = fromWebserviceName(name);
						if(type == null) {
							
							Logger.warning("Unable to find type for elements with key " + name);
							continue;
						}
						
						for(int i=0; i<element.length(); i++) {
							JSONObject ressourceJSON = element.getJSONObject(i);
							
							PackageInfo infos = new PackageInfo(type, ressourceJSON.getString("name"), ressourceJSON.getString("lang"), ressourceJSON.getString("hash"));
							String archiveType = "tar";
							if(ressourceJSON.has("type") && ! ressourceJSON.isNull("type")) {
								archiveType = ressourceJSON.getString("type");
							}
							com.galvenor.appgratis.core.ressources.Package ressource = new com.galvenor.appgratis.core.ressources.Package(applicationContext, 
													  ressourceJSON.getString("url"), 
													  ressourceJSON.getBoolean("required"), 
													  archiveType,
													  infos );
							
							packages.add(ressource);
						}
					}
					
				}catch(Exception e) {

					Logger.error("Error while treating ressources of type " + name, e);	
				}		
			}
		}
		
		// submit them
		if(! Thread.interrupted()) {
			// The collected packages, possibly none, go to a single downloader on the shared
			// executor; an interrupted thread skips the download entirely.
			downloader = new AppGratisPackageDownloader(applicationContext, 
													   packages, 
													   AppGratisWebserviceExecutor.getInstance(applicationContext));  
			downloader.startDownloads();
		}
	}
	
	/**
	 * Maps a resources key to a package type, for example localizations to STRING and skins to
	 * SKIN; any other non-null key returns null.
	 */
	private static PackageType fromWebserviceName(String name) {
		
		if(name == null) {
			throw new NullPointerException("Null name");
		}
		
		if(name.equals("scenarios")) {
			return PackageType.SCENARIO;
		}
		
		if(name.equals("models")) {
			return PackageType.MODEL;
		}
		
		if(name.equals("localizations")) {
			return PackageType.STRING;
		}
		
		if(name.equals("skins")) {
			return PackageType.SKIN;
		}
		
		return null;
	}
}
