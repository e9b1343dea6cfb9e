/*
 * Application subclass that sets up process-wide state at start-up. It fills the static
 * parameters, jexlParameters, translation and reachability fields, configures Batch push, records
 * app-version changes, registers broadcast receivers and may start a GCM registration. Later work
 * is driven by local broadcasts: an init success or failure triggers updateDataGrabbers, which
 * starts advertising-id retrieval, trackers and OpenMDI from the server parameters. It also owns
 * at most one AffiliationResolver at a time, showing a loader while it resolves and opening the
 * resulting URL through MainActivity. The static accessors depend on onCreate having run.
 */
package com.galvenor.appgratis;

import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;

import com.batch.android.Batch;
import com.batch.android.BatchUserProfile;
import com.batch.android.Config;
import com.batch.android.PushNotificationType;
import com.google.android.c2dm.GCMHelper;
import com.galvenor.appgratis.activity.MainActivity;
import com.galvenor.appgratis.core.AffiliationResolver;
import com.galvenor.appgratis.core.Logger;
import com.galvenor.appgratis.core.SystemParameterHelper;
import com.galvenor.appgratis.core.events.Event;
import com.galvenor.appgratis.core.events.EventCenter;
import com.galvenor.appgratis.core.locale.LocaleHelper;
import com.galvenor.appgratis.core.parameters.JEXLParameters;
import com.galvenor.appgratis.core.parameters.Parameters;
import com.galvenor.appgratis.fragment.SelectedOfferProvider;
import com.galvenor.appgratis.openmdi.OpenMDIService;
import com.galvenor.appgratis.openmdi.Parameter;
import com.galvenor.appgratis.openmdi.RunningMode;
import com.galvenor.appgratis.packages.PackageEventReceiver;
import com.galvenor.appgratis.packages.PackageEventTracker;
import com.galvenor.appgratis.packages.PackageViewEventTracker;
import com.galvenor.appgratis.push.PushState;
import com.galvenor.appgratis.tracking.Tracker;
import com.galvenor.appgratis.tracking.TrackerMode;
import com.galvenor.appgratis.tracking.Tracking;
import com.galvenor.appgratis.tracking.google.GoogleTracker;
import com.galvenor.appgratis.ui.custom.LoaderActivity;
import com.galvenor.appgratis.webservice.AffiliationWebservice;
import com.galvenor.appgratis.webservice.MailingWebservice;

import fr.elromex.freeapps365.activities.R;

import java.util.Date;
import java.util.EnumSet;

public class AppGratis extends Application implements AffiliationResolver.AffiliationResolverListener {

	/**
	 * Set in onCreate. getAppContext dereferences it, so calling getAppContext before onCreate
	 * throws NullPointerException.
	 */
	private static AppGratis instance;

	/**
	 * Shared parameter store read throughout this class and by GCMHelper. It is assigned first in
	 * onCreate because the push, Batch and update code below reads from it.
	 */
	public static Parameters parameters;

	public static JEXLParameters jexlParameters;

	public static Translation translation;

	public static AppGratisReachability reachability;

	/**
	 * Created lazily by resolveAffiliationURL and released by clearAffiliationResolver once it is
	 * no longer resolving.
	 */
	private AffiliationResolver affiliationResolver;

	/**
	 * Kept so onTerminate can unregister this same receiver instance.
	 */
	private BroadcastReceiver receiver;

	@Override
	public void onCreate() {
		// Assigned before anything else so getAppContext works for the helpers called later in
		// this method.
		instance = this;

		// initializes parameters
		parameters = Parameters.getInstance(getApplicationContext());

		// initializes JEXL parameters
		jexlParameters = JEXLParameters.getJexlInstance(getApplicationContext());

		// initialize translation content
		translation = new Translation(getApplicationContext());

		// reachability
		reachability = AppGratisReachability.getInstance(getApplicationContext());

		// Push
		Batch.Push.setGCMSenderId(parameters.get("webservice.push.account"));
		Batch.Push.setSmallIconResourceId(R.drawable.icon_push);
		Batch.Push.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.icon));
		// The colour is ARGB; the 0xff alpha byte makes it fully opaque.
		Batch.Push.setNotificationsColor(0xff94ba2b);

		// Applies the notification, vibration and sound preferences held by PushState.
		setUpBatchPushNotificationType();

        // The API key comes from the parameters store loaded at the top of this method.
        Batch.setConfig(new Config(parameters.get("application.batch.apikey")));

		// check if an application update occurred

		updateManagement();

		// Adds a listener
		IntentFilter filter = getIntentFilter();
		if (filter != null) {
			// The anonymous receiver only forwards to onReceive, which dispatches on the action
			// name.
			this.receiver = new BroadcastReceiver() {
				public void onReceive(Context context, Intent intent) {
					AppGratis.this.onReceive(context, intent);
				}
			};
			// Registered through AppGratisBroadcastManager, the same manager this class uses to
			// send its affiliation and GCM broadcasts.
			AppGratisBroadcastManager.getInstance(getApplicationContext()).registerReceiver(receiver, filter);
		}

		subscribeToPackageEvents();

		// Automatically subscribe to GCM if needed
		try {
			// do we have to treat this ?
			String onCreateRegisterStr = Parameters.getInstance(getAppContext()).get(
					"application.gcm.atlaunch");
			// Boolean.valueOf is true only for "true", ignoring case. A missing or other value
			// skips auto-registration entirely.
			if (onCreateRegisterStr != null && Boolean.valueOf(onCreateRegisterStr)) {
				// Have we already opened the application ? Has the app already
				// been subscribed ?
				boolean appAlreadyOpened = EventCenter.getInstance(getApplicationContext())
						.hasEvent("system.application.opened");
				boolean passedOpenedSinceDay = EventCenter.getInstance(getApplicationContext()).eventPassedCallendar(
						"system.application.opened", "D");
				boolean appAlreadySubscribedViaGCM = EventCenter.getInstance(getApplicationContext()).hasEvent(
						"application.gcm.autosubscribed");
				boolean passedGCMSubscribeEvent = EventCenter.getInstance(getApplicationContext()).eventPassedCallendar(
						"application.gcm.autosubscribed", "D");
				// Both halves must hold: the app was never opened or its open event passed the "D"
				// calendar check, and the auto-subscribed event is absent or passed the same
				// check. Example: opened before but not passed, so the first half is false and
				// registration is skipped whatever the GCM event says.
				if ((!appAlreadyOpened || passedOpenedSinceDay)
						&& (!appAlreadySubscribedViaGCM || passedGCMSubscribeEvent)) {
					// Sends the application.gcm.autosubscribed action before registering; the
					// event checks above read that same name from EventCenter.
					AppGratisBroadcastManager.getInstance(getAppContext()).sendBroadcast(
							new Intent("application.gcm.autosubscribed"));

					String senderIdGCM = parameters.get("webservice.push.account");

					// GCMHelper.register only queues the work on the webservice executor, so
					// onCreate does not wait for GCM.
					GCMHelper.register(getApplicationContext(), senderIdGCM);
				}
			}
		} catch (Exception ex) {
			// Any failure in this block is logged so that super.onCreate below is still reached.
			Logger.error("Error while subscribing to GCM onCreate", ex);
		}

		super.onCreate();
	}

	@Override
	public void onTerminate() {
		// The finally block makes sure super.onTerminate runs even if unregistering throws.
		try {
			if (this.receiver != null) {
				AppGratisBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(receiver);
			}
		} finally {
			super.onTerminate();
		}
	}

	private void clearNotifications() {
		try {
			// Clean old notifications
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			// Cancels every notification this app has posted, including earlier push
			// notifications.
			notificationManager.cancelAll();

		} catch (Exception ex) {
			Logger.error("Error while cleaning notifications", ex);
		}
	}

	/**
	 * Updates tracking and identification services in order to set current parameters from server (even when webservice
	 * call fails)
	 */
	private static void updateDataGrabbers() {

		/*
		 * Advertising ID (Android Google Play Services)
		 */
		try {
			// Advertising-id retrieval is queued on the executor. Each of the three sections in
			// this method has its own try, so a failure in one does not stop the others.
			AppGratisWebserviceExecutor.getInstance(getAppContext()).submit(
					new AdvertisingIdRetriever(getAppContext()));
		} catch (Exception ex) {
			Logger.error("An error occured while launching advertising id value retrieving", ex);
		}

		// treats trackers
		try {

			String trackerString = parameters.get("user.tracker.mode");
			// A missing or non-numeric user.tracker.mode makes parseInt throw. The catch below
			// then logs it, and no tracker is started or stopped.
			int trackerFlags = Integer.parseInt(trackerString);
			TrackerMode trackerMode = TrackerMode.fromFlags(trackerFlags);

			if (trackerMode.isActivated()) {
				// unsubscribes all known trackers
				for (Class<? extends Tracking> classTracker : trackerMode.getTrackingClasses()) {
					// Every tracker class listed by the mode is unsubscribed before the wanted
					// ones are subscribed again, because this method runs on every init success
					// and every init failure.
					AppGratisTracker.unsubscribeTracker(classTracker);
				}

				/*
				 * Treat each type of running tracker
				 */

				// Google Analytics
				if (trackerMode.isGoogleAnalytics()) {
					// The Google Analytics tracker is configured from the analytics XML resource.
					AppGratisTracker.subscribeTracker(new GoogleTracker(AppGratis.getAppContext(),
							R.xml.analytics));
				}

				// Starts tracking system
				AppGratisTracker.start();

			} else {
				// Stops tracking system
				Tracker.stop();
			}

		} catch (Exception ex) {
			Logger.error("An error occured while treating Trackers.", ex);
		}

		// treats OpenMDI
		try {
			String identificationString = parameters.get("user.identification.mode");
			int identificationFlags = Integer.parseInt(identificationString);
			// fromFlags may return null. The check below treats that like a non-running mode and
			// stops the service.
			RunningMode runningMode = RunningMode.fromFlags(identificationFlags);

			// starts / stops tracking
			if (runningMode != null && runningMode.isRunning()) {
				OpenMDIService.getInstance(getAppContext()).start(runningMode);
			} else {
				OpenMDIService.getInstance(getAppContext()).stop();
			}
		} catch (Exception ex) {
			Logger.error("An error occured while treating OpenMDI.", ex);
		}
	}

	/**
	 * When notifications are disabled, the type set is just NONE. Otherwise it starts from every
	 * PushNotificationType and removes VIBRATE and SOUND when those preferences are off. Example:
	 * vibration off and sound on gives every type except VIBRATE.
	 */
	public static void setUpBatchPushNotificationType() {
		if (!PushState.areNotificationsEnabled()) {
			Batch.Push.setNotificationsType(EnumSet.of(PushNotificationType.NONE));
		} else {
			EnumSet<PushNotificationType> enumSet = EnumSet.allOf(PushNotificationType.class);

			if (!PushState.areVibrationEnabled()) {
				enumSet.remove(PushNotificationType.VIBRATE);
			}

			if (!PushState.isSoundEnabled()) {
				enumSet.remove(PushNotificationType.SOUND);
			}

			Batch.Push.setNotificationsType(enumSet);
		}

	}

	/**
	 * Instance getter
	 * 
	 * @return The application instance
	 */
	public static AppGratis getInstance() {
		// Null until onCreate has run.
		return instance;
	}

	/**
	 * AppContext getter
	 * 
	 * @return Application Context
	 */
	public static Context getAppContext() {
		return instance.getApplicationContext();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Reapplies the app's locale through Localization after the system configuration changes.
		Localization.setCurrentLocale();
	}

	// GETTERS (Utils)

	public static SelectedOfferProvider getSelectedOfferProvider() {
		// Returns whatever MainActivity.getInstance holds; onAffiliationFinished treats that value
		// as possibly null.
		return MainActivity.getInstance();
	}

	// AFFILIATION

	/**
	 * Resolves an affiliation URL, adding affiliation parameters to it
	 * 
	 * @param affiliationURL
	 *            Valid affiliation URL
	 */
	public void resolveAffiliationURL(String affiliationURL) {
		// This overload always adds the affiliation parameters.
		resolveAffiliationURL(affiliationURL, true);
	}

	/**
	 * Resolves an affiliation (conversion) URL
	 * 
	 * @param affiliationURL
	 * @param addsParameters
	 *            Add affiliation parameters to URL
	 */
	public synchronized void resolveAffiliationURL(String affiliationURL, boolean addsParameters) {
		// The method is synchronized on this instance, so concurrent calls create and share a
		// single resolver.
		if (this.affiliationResolver == null) {
			this.affiliationResolver = new AffiliationResolver(getAppContext(), this);
		}
		// call started
		if (!this.affiliationResolver.isResolving()) {
			// The loader is shown only when nothing is already resolving, so a second call during
			// a resolution does not show it again. onAffiliationFinished and onAffiliationError
			// both hide it.
			LoaderActivity.show(AppGratisModelCenter.getInstance().getLastActivity());
		}

		// adds affiliation parameters
		String finalURL = affiliationURL;
		if (addsParameters) {
			try {
				// If adding the parameters throws, finalURL keeps the unmodified input URL.
				finalURL = AffiliationWebservice.getURLWithParameters(affiliationURL);
			} catch (Exception ex) {
				Logger.error("Error while adding affiliation parameters. Continue with base url",
						ex);
			}
		}

		// starts the affiliation resolver
		this.affiliationResolver.resolveAffiliation(finalURL);
	}

	// AFFILIATION RESOLVER

	@Override
	public void onAffiliationFinished(String finishURL, boolean isMarketURL) {
		LoaderActivity.hide();

		// broadcast
		AppGratisBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(
				new Intent("webservice.affiliation.succeed"));

		// Navigates to URL
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(finishURL));

		// A missing affiliation.start.newtask defaults to "true". parseBoolean ignores case, so
		// NEW_TASK is added unless the parameter holds something other than "true".
		boolean forcePublisherSettings = Boolean.parseBoolean(parameters.get(
				"affiliation.start.newtask", "true"));

		if (forcePublisherSettings) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}

		// With no MainActivity the URL is never opened, although the success broadcast has already
		// been sent.
		MainActivity main = MainActivity.getInstance();
		if (null != main) {
			main.startActivity(intent);
		}

		// The resolver is released only if it reports that it is no longer resolving.
		clearAffiliationResolver();

	}

	@Override
	public void onAffiliationError(String failingURL, String description) {
		// Hides the loader and broadcasts the failure so listeners can react, then releases the
		// resolver under the same rule as on success.
		LoaderActivity.hide();

		// broadcast
		AppGratisBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(
				new Intent("webservice.affiliation.failed"));

		Logger.error("Error on affiliation. Failing on url : " + failingURL + " (" + description
				+ ")");

		clearAffiliationResolver();
	}

	/**
	 * Clears the affiliation resolver if it is not resolving anymore.
	 */
	public void clearAffiliationResolver() {
		// Both conditions must hold. A resolver that is still working keeps its listener and
		// reference until a later call finds it idle.
		if (this.affiliationResolver != null && !this.affiliationResolver.isResolving()) {
			this.affiliationResolver.setListener(null);
			this.affiliationResolver = null;
		}
	}

	// MISC - INTENT FILTER & BROADCAST RECEIVER

	private IntentFilter getIntentFilter() {
		// Only these four actions reach onReceive, and onReceive handles each of them.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("webservice.init.succeed");
		intentFilter.addAction("webservice.init.failed");
		intentFilter.addAction("application.locale.changed");
		intentFilter.addAction("webservice.articles.succeed");
		return intentFilter;
	}

	protected void onReceive(Context pContext, Intent pIntent) {
		// An init success sends pending mails, refreshes the data grabbers and stores a non-empty
		// eom.provider as an OpenMDI parameter. An init failure only refreshes the data grabbers,
		// so trackers and OpenMDI still start from whatever parameters are stored.
		if ("webservice.init.succeed".equals(pIntent.getAction())) {
			// sends unsent mails
			MailingWebservice.retrySendingIfNeeded();
			// inits data grabbers
			updateDataGrabbers();

			// treats data
			String eomsourceString = AppGratis.parameters.get("eom.provider");
			if (eomsourceString != null && eomsourceString.length() > 0) {
				OpenMDIService.getInstance(getAppContext()).setValueForParameter(
						Parameter.UID_FIELD_EOMSOURCE, eomsourceString);
			}
		} else if ("application.locale.changed".equals(pIntent.getAction())) {
			// A locale change also pushes the preferred language and region to the Batch user
			// profile when one exists. Errors are only logged.
			Localization.setCurrentLocale();
			try {
				BatchUserProfile userProfile = Batch.getUserProfile();
				if (userProfile != null) {
					userProfile.setLanguage(LocaleHelper.getPreferedLanguage(getAppContext()));
					userProfile.setRegion(LocaleHelper.getPreferedRegion(getAppContext()));
				}
			} catch (Exception ex) {
				Logger.error("Error while setting Batch language/region", ex);
			}
		} else if ("webservice.init.failed".equals(pIntent.getAction())) {
			// inits data grabbers
			updateDataGrabbers();
		} else if ("webservice.articles.succeed".equals(pIntent.getAction())) {
			// Clean old notifications
			if (!AppGratis.isSilent()) {
				// Notifications are cleared after an articles success only outside silent mode,
				// and silent mode is on by default.
				clearNotifications();
			}
		}
	}

	// PACKAGE EVENTS

	private void subscribeToPackageEvents() {
		// Listens for package added, changed, install, removed and replaced actions. The package
		// data scheme is required because these broadcasts carry a package: URI, and a filter
		// without that scheme would not match them.
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_PACKAGE_ADDED);
		filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
		filter.addAction(Intent.ACTION_PACKAGE_INSTALL);
		filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
		filter.addDataScheme("package");

		// Subscribe to events
		AppGratisBroadcastManager.getInstance(getApplicationContext()).registerReceiver(
				new PackageEventReceiver(), filter);

		// Subscribe to package events
		PackageEventTracker.getInstance(getAppContext());
		// The returned instances are not kept; these calls only make sure both trackers exist.
		PackageViewEventTracker.getSynchronizedInstance(getAppContext());
	}

	// MISC - Updates gestion

	private void updateManagement() {
		try {
			// get current version
			String currentVersion = SystemParameterHelper.getAppVersion(getAppContext());
			// A null version is thrown so the catch below logs it, and no version is stored.
			if (currentVersion == null) {
				throw new NullPointerException("Unable to retreive current app version");
			}

			// get backed up version
			String backedVersion = parameters.get("application.version.current");
			// On the first recorded run, the current version is stored with no previous version.
			// manageUpdate runs only when a stored version differs. Example: stored "2.0" and
			// current "2.1" leads to manageUpdate, then current="2.1" and previous="2.0".
			if (backedVersion == null) {
				// app is on first version
				parameters.set("application.version.current", currentVersion, true);
			} else {
				// possible version change !
				if (!backedVersion.equals(currentVersion)) {
					// handle upgrade
					manageUpdate(backedVersion, currentVersion);
					// save back-up values
					parameters.set("application.version.current", currentVersion, true);
					parameters.set("application.version.previous", backedVersion, true);
				}
			}
		} catch (Exception ex) {
			Logger.error("Error on updateManagement", ex);
		}
	}

	private void manageUpdate(String previousVersion, String newVersion) {
		// Both versions are received, but the only upgrade step performed is the init-will-start
		// event sync.
		updateInitWillStartParameter();
	}

	private void updateInitWillStartParameter() {
		// update init will start event from application opened event
		Event event_openedApp = EventCenter.getInstance(getAppContext()).getEvent(
				"system.application.opened");
		Event event_initWillStart = EventCenter.getInstance(getAppContext()).getEvent(
				"webservice.init.willstart");

		// There is nothing to copy when the app-open event is missing or has a count of 0.
		if (event_openedApp == null || event_openedApp.count == 0) {
			Logger.debug("ManageUpdate : There where not any application open event before");
		} else {
			// Only an absent or non-positive init-will-start event is filled in; an existing
			// positive one is left unchanged.
			if (event_initWillStart == null || event_initWillStart.count <= 0) {
				if (event_initWillStart == null) {
					event_initWillStart = new Event(
							"webservice.init.willstart");
				}

				// sync the two values
				event_initWillStart.dailyCount = event_openedApp.dailyCount;
				// Copies the counts and the first and last dates from the app-open event. The
				// dates are new Date objects, so the two events never share a mutable instance.
				event_initWillStart.count = event_openedApp.count;
				event_initWillStart.firstOccuded = new Date(event_openedApp.firstOccuded.getTime());
				event_initWillStart.lastOccuded = new Date(event_openedApp.lastOccuded.getTime());

				Logger.debug("ManageUpdate : update init event with "
						+ event_initWillStart.dailyCount + " dailycount & "
						+ event_initWillStart.count + " count");

				// Saves the synced event back to EventCenter.
				EventCenter.getInstance(getAppContext()).updateEvent(event_initWillStart);

			} else {
				Logger.debug("ManageUpdate : Already have an init will start event");
			}
		}
	}

	// Silent mode

	/**
	 * Sets whether the application is running in silent mode or not
	 */
	public static void setSilent(boolean silent) {
		// Stored as "1" or "0" and persisted.
		parameters.set("application.silent.mode", String.valueOf(silent ? 1 : 0), true);
	}

	/**
	 * Check if the application is running in silent mode (the default)
	 * 
	 * @return true if in silent mode
	 */
	public static boolean isSilent() {
		// A missing parameter defaults to "1", so silent mode is on unless the parameter is set to
		// some other value.
		return "1".equals(parameters.get("application.silent.mode", "1"));
	}

	/**
	 * Check if application is compatible with Appsflyer
	 * 
	 * @return true if is compatible
	 */
	public static boolean isCompatibleWithAppsflyer() {
		// True on API level 9 (GINGERBREAD) or later.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
	}
}
