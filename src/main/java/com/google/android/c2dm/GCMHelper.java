/*
 * Registers and unregisters the device with GoogleCloudMessaging as tasks on
 * AppGratisWebserviceExecutor, because GoogleCloudMessaging.register and unregister block. When
 * register gets a non-empty registration id, it saves the id as the persisted push.token
 * parameter, passes it to PushTokenAgent, and submits a PushWebservice with overrideSilent set to
 * send it to the server. Errors are logged. Only a failure to create or submit that PushWebservice
 * is also broadcast, as webservice.registerpush.failed.
 */
package com.google.android.c2dm;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.galvenor.appgratis.AppGratis;
import com.galvenor.appgratis.AppGratisBroadcastManager;
import com.galvenor.appgratis.AppGratisWebserviceExecutor;
import com.galvenor.appgratis.core.Logger;
import com.galvenor.appgratis.core.parameters.PushTokenAgent;
import com.galvenor.appgratis.core.webservice.WebserviceRunnable;
import com.galvenor.appgratis.webservice.PushWebservice;

public class GCMHelper {

	/**
	 * Registers to GCM and sends the received push token
	 * 
	 * @param context
	 * @param senderId
	 */
	public static void register(final Context context, final String senderId) {
		AppGratisWebserviceExecutor.getInstance(context).submit(
				new WebserviceRunnable() {
					@Override
					public void run() {
						try {
							GoogleCloudMessaging googleCloudMessaging = GoogleCloudMessaging
									.getInstance(context);

							String registrationId = googleCloudMessaging
									.register(senderId);
							// A null or empty id is ignored without any log entry.
							if (registrationId != null
									&& registrationId.length() > 0) {

								Logger.debug("PushToken received from GCM. registrationId = "
										+ registrationId);

								// save the push token
								synchronized (AppGratis.parameters) {
									// Locking AppGratis.parameters keeps set and
									// saveUserParameters together against other code that
									// synchronizes on the same object. It requires
									// AppGratis.onCreate to have assigned parameters.
									AppGratis.parameters.set(
											"push.token",
											registrationId, true);
									AppGratis.parameters.saveUserParameters();
								}
								// On gère le push token à un seul endroit,
								// PushTokenAgent
								PushTokenAgent.getInstance(context)
										.storePushToken(registrationId, context);

								// Sending is a second task submitted to the executor, so this
								// runnable finishes without waiting for the server.
								try {
									// send to AppGratis server
									PushWebservice registerWebservice = PushWebservice
											.create(context);
									registerWebservice.overrideSilent = true;
									AppGratisWebserviceExecutor.getInstance(
											context).submit(
											registerWebservice);

								} catch (Exception ex) {
									Logger.error("Unable to send the push token",
											ex);
									// The failure broadcast is sent only when creating or
									// submitting the webservice throws here. It is not sent for
									// errors that happen later, inside the webservice's own run.
									AppGratisBroadcastManager.getInstance(
											AppGratis.getAppContext())
											.sendBroadcast(
													new Intent(
															"webservice.registerpush.failed"));
								}
							}
						} catch (Exception ex) {
							Logger.error(
									"Error while requesting push token to GCM",
									ex);
						}
					}

					@Override
					public String getWebserviceIdentifier() {
						return "GCM-AppGratisRegister";
					}
				});
	}

	/**
	 * Unregister from GCM
	 * 
	 * @param context
	 */
	public static void unregister(final Context context) {

		AppGratisWebserviceExecutor.getInstance(context).submit(
				new WebserviceRunnable() {
					@Override
					public void run() {
						try {
							GoogleCloudMessaging googleCloudMessaging = GoogleCloudMessaging
									.getInstance(context);
							// Unregister failures are only logged; no broadcast is sent.
							googleCloudMessaging.unregister();

						} catch (Exception ex) {
							// Let's not show any error here, but just log
							Logger.error("Error while unregistering from GCM",
									ex);
						}
					}

					@Override
					public String getWebserviceIdentifier() {
						return "GCM-AppGratisUnregister";
					}
				});
	}
}
