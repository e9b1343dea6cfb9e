/*
 * Subscribes and unsubscribes an email address with the mailing endpoint. The static subscribe and
 * unsubscribe methods queue a task on the shared executor. The task builds an instance for the
 * subscribe or unsubscribe URL, stores email and source in fields, and sends them as the src and
 * ema parameters along with the product id. A failed subscription is saved as temporary
 * parameters, so that retrySendingIfNeeded can queue it again.
 */
package com.galvenor.appgratis.webservice;

import android.content.Context;
import android.content.Intent;

import com.galvenor.appgratis.AppGratis;
import com.galvenor.appgratis.AppGratisBroadcastManager;
import com.galvenor.appgratis.AppGratisWebserviceExecutor;
import com.galvenor.appgratis.core.Logger;
import com.galvenor.appgratis.core.SystemParameterHelper;
import com.galvenor.appgratis.core.parameters.Parameters;
import com.galvenor.appgratis.core.security.Cryptor;
import com.galvenor.appgratis.core.webservice.URLSorter;
import com.galvenor.appgratis.core.webservice.WebserviceRunnable;
import com.galvenor.appgratis.openmdi.OpenMDIService;
import com.galvenor.appgratis.openmdi.Parameter;

import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;

public class MailingWebservice extends AppGratisWebservice {
	
	/**
	 * Base key for the stored address; a non-empty source is appended to it, so source news gives
	 * application.email.news.
	 */
	private static final String APPLICATION_EMAIL_PARAM = "application.email";
	
	/**
	 * Set by subscribeEmail or unsubscribeEmail just before executeRequest, which builds the
	 * request from getParameters.
	 */
	private String source;
	private String email;
	
	protected MailingWebservice(Context applicationContext, String baseURL) throws MalformedURLException {
		super(applicationContext, baseURL);
	}

	@Override
	public String getUIDParameterKey() {
		return "webservice.emailing.uid.fields";
	}

	@Override
	public String getPropertyParameterKey() {
		return "webservice.emailing.property.fields";
	}

	@Override
	public String getPropertyPostParameterKey() {
		return "webservice.emailing.postproperty.fields";
	}

	@Override
	protected Map<String, String> getParameters() {
		Map<String, String> parameters = new HashMap<String, String>();
		// source may be null or empty here and is passed through unchanged.
		parameters.put("src", this.source);
		parameters.put("ema", this.email);
		parameters.put("pid", SystemParameterHelper.getProductID(applicationContext));
		
		return parameters;
	}

	@Override
	protected String getSpecificTimeoutKey() {
		return "webservice.emailing.timeout";
	}

	@Override
	protected String getSpecificRetryCountKey() {
		return "webservice.emailing.retry";
	}

	@Override
	protected String getPropertyCryptorKey() {
		return "webservice.mailing.property.cryptor";
	}
	
	@Override
	protected String getPropertyPostCryptorKey() {
		return "webservice.mailing.property.postcryptor";
	}
	
	@Override
	protected URLSorter getURLSorter() {
		return getSorterForKey("webservice.emailing.pattern");
	}

	@Override
	protected Cryptor getCryptor() {
		return getCryptorForKey("webservice.emailing.cryptor");
	}
	
	@Override
	protected Cryptor getPostCryptor() {
		return getCryptorForKey("webservice.emailing.postcryptor");
	}
	
	/**
	 * true if succeed, false otherwise
	 * @param email Email, cannot be null
	 * @param source optionnal source
	 * @return true if the request got a response
	 */
	public boolean subscribeEmail(String email, String source) {
		if(email == null) {
			throw new NullPointerException("Null email");
		}
		
		// set into the System parameter
		this.source = source;
		this.email = email;
		// The email is stored locally before the request is sent, so it stays stored even when the
		// request fails.
		if(isMailingSource(source)) {
			
			// no source: store as the mailing UID field and the application email
			OpenMDIService.getInstance(applicationContext).setValueForParameter(Parameter.UID_FIELD_MAILING, email);
			AppGratis.parameters.set(APPLICATION_EMAIL_PARAM, email, true);
		} else {
			
			// with a source: store as the email UID field and under a source-specific key
			OpenMDIService.getInstance(applicationContext).setValueForParameter(Parameter.UID_FIELD_EMAIL, email);
			AppGratis.parameters.set(APPLICATION_EMAIL_PARAM + "." + source, email, true);
		}
		
		// Success here only means a response came back; its content is not checked.
		return executeRequest() != null;
	}
	
	public boolean unsubscribeEmail(String email, String source) {
		if(email == null) {
			throw new NullPointerException("Null email");
		}
		
		this.source = source;
		this.email = email;

		return executeRequest() != null;
	}
	
	private boolean isMailingSource(String source) {
		
		// A null or empty source counts as the plain mailing list.
		return source == null || source.length() == 0;
	}
	
	private static MailingWebservice createForSubscribe(Context applicationContext) throws MalformedURLException {
		return new MailingWebservice(applicationContext, Parameters.getInstance(applicationContext).get("webservice.emailing.url"));
	}
	
	private static MailingWebservice createForUnsubscribe(Context applicationContext) throws MalformedURLException {
		return new MailingWebservice(applicationContext, Parameters.getInstance(applicationContext).get("webservice.emailing.unsubscribeurl"));
	}
	
	public static void subscribe(final String email, final String source) {
		
		if(email == null) {
			throw new NullPointerException("Null email");
		}
		
		// clear any pending retry state
		AppGratis.parameters.remove("webservice.emailing.tempmail");
		// Both temporary values are cleared before the new attempt; they are written again below
		// only if this attempt fails.
		AppGratis.parameters.remove("webservice.emailing.tempsource");
		
		AppGratisWebserviceExecutor.getInstance(AppGratis.getAppContext()).submit(new WebserviceRunnable() {
			
			@Override
			public void run() {
				boolean success;
				try {
					MailingWebservice ws = MailingWebservice.createForSubscribe(AppGratis.getAppContext());
					// Errors in creating the instance and errors in the request both count as
					// failure, which leads to the failed broadcast and the saved retry state.
					success = ws.subscribeEmail(email, source);
				} catch (Exception e) {
					
					Logger.warning("Error on mailing subscription, will be retried later", e);
					success = false;
				}
				
				if(success) {
					
					// send broadcast
					AppGratisBroadcastManager.getInstance(AppGratis.getAppContext()).sendBroadcast(new Intent("webservice.emailing.succeed"));
				} else {
					// send broadcast
					AppGratisBroadcastManager.getInstance(AppGratis.getAppContext()).sendBroadcast(new Intent("webservice.emailing.failed"));
				}
				
				// save email and source if needs to be resend
				if(!success) {
					try {
						AppGratis.parameters.set("webservice.emailing.tempmail", email, true);
						// A null source is not written; because tempsource was removed before
						// submission, no source from an earlier attempt remains.
						if(source != null) {
							AppGratis.parameters.set("webservice.emailing.tempsource", source, true);
						}
					}catch(Exception e) {
						
						Logger.error("Error on saving mailing webservice state", e);
					}
				}
			}
			
			@Override
			public String getWebserviceIdentifier() {
				// The identifier includes the email, so requests for different addresses get
				// different identifiers.
				return "webservice.mailing.subscribe/" + email;
			}
		});
	}
	
	public static void unsubscribe(final String email, final String source) {
		if(email == null) {
			throw new NullPointerException("Null email");
		}
		
		AppGratisWebserviceExecutor.getInstance(AppGratis.getAppContext()).submit(new WebserviceRunnable() {
			
			@Override
			public void run() {

				try {
					MailingWebservice ws = MailingWebservice.createForUnsubscribe(AppGratis.getAppContext());
					// The result is ignored and no broadcast is sent, so callers get no success or
					// failure signal for unsubscription.
					ws.unsubscribeEmail(email, source);
				} catch (Exception e) {
					
					Logger.error("Error on mailing unsubscription", e);
				}
			}
			
			@Override
			public String getWebserviceIdentifier() {
				return "webservice.mailing.unsubscribe/" + email;
			}
		});
	}
	
	/**
	 * If a failed subscription left tempmail set, this queues it again through subscribe.
	 * subscribe clears the saved values before the new attempt and writes them back only if that
	 * attempt fails too.
	 */
	public static void retrySendingIfNeeded() {
		
		// subscribe if email has not been sent
		try {
			String tempMail = AppGratis.parameters.get("webservice.emailing.tempmail");
			
			// resend
			if(tempMail != null) {
				String source = AppGratis.parameters.get("webservice.emailing.tempsource");
				subscribe(tempMail, source);
			}
		} catch(Exception e) {
			
			Logger.error("Error while reading mailing webservice state", e);
		}
		
	}
}
