package com.galvenor.appgratis;

/**
 * Event names, compared as plain strings, so every value must stay distinct from the others. The
 * dots they contain would be stripped if one were passed to AppGratisTracker.trackEvent.
 */
public class EventsKeys {
	/**
	 * Sent every time a newer version of a package is available.
	 * 
	 */
	public static final String PACKAGE_ALL_NEW_DOWNLOADED = "package.downloaded.new";
	
	/**
	 * Sent every time a newer version of a package is available and the package is required by the client.
	 * 
	 */
	public static final String PACKAGE_REQUIRED_NEW_DOWNLOADED = "package.downloaded.new.required";
	
	/**
	 * Sent every time a package is available.
	 * 
	 */
	public static final String PACKAGE_ALL_DOWNLOADED = "package.downloaded.all";
	
	/**
	 * Sent every time a package is available and the package is required by the client.
	 * 
	 */
	public static final String PACKAGE_REQUIRED_DOWNLOADED = "package.downloaded.all.required";
	
	/**
	 * Sent when the splash package has been downloaded.
	 * 
	 */
	public static final String PACKAGE_SPLASH_FINISHED = "package.downloaded.splash";
	
	/**
	 * Sent every time the application has been launched with the boot event scheme
	 * 
	 */
	public static final String APPLICATION_RECEIVED_BOOT_EVENT = "application.boot.eventreceived";
	
	/**
	 * Sent every time the application opened.
	 * 
	 */
	public static final String APPLICATION_OPENED = "system.application.opened";
	
	/**
	 * Sent every time the application goes to the foreground.
	 */
	public static final String UI_APPLICATION_FOREGROUND = "system.application.foreground";
	
	/**
	 * Sent every time the splashscreen is dismissed.
	 * 
	 */
	public static final String UI_SPLASHSCREEN_DISMISS = "application.splash.dismissed";
	
	/**
	 * Sent every time an offer is selected in the archives list.
	 * 
	 */
	public static final String UI_LIST_OFFER_SELECTED = "application.archives.selected";
	
	/**
	 * Sent every time the load more archives button is clicked, on any package.
	 * 
	 */
	public static final String UI_LIST_LOADMORE = "application.archives.loadmore";
	
	/**
	 * Sent every time the infobutton is clicked.
	 * 
	 */
	public static final String INFO_BUTTON = "application.infobutton.clicked";
	
	/**
	 * Sent every time the refreshbutton is clicked.
	 * 
	 */
	public static final String REFRESH_BUTTON = "application.refreshbutton.clicked";
	
	/**
	 * Sent every time the settingsbutton is clicked.
	 * 
	 */
	public static final String SETTING_BUTTON = "application.settingsbutton.clicked";
	
	/**
	 * Sent when the application automatically subscribed itself to GCM.
	 * 
	 */
	public static final String APPLICATION_AUTO_SUBSCRIBED_GCM = "application.gcm.autosubscribed";
	
	/**
	 * Sent every time the locale of the application changes.
	 * 
	 */
	public static final String APPLICATION_LOCALE_CHANGED = "application.locale.changed";
	
	/**
	 * Sent on an application download event.
	 * 
	 */
	public static final String APPLICATION_DOWNLOAD  = "application.event.download";
	
	
	/**
	 * The three init constants share the "webservice.init." prefix and differ only in the last
	 * segment.
	 */
	public static final String WEBSERVICE_INIT_SUCCEED = "webservice.init.succeed";
	
	public static final String WEBSERVICE_INIT_WILLSTART = "webservice.init.willstart";
	
	public static final String WEBSERVICE_INIT_FAILED = "webservice.init.failed";
	
	/**
	 * Generic success and failure pair for calls that have no dedicated names.
	 */
	public static final String WEBSERVICE_GENERIC_SUCCEED = "webservice.generic.succeed";
	
	public static final String WEBSERVICE_GENERIC_FAILED = "webservice.generic.failed";
	
	/**
	 * The value uses "registerpush", not the constant's "PUSH", so a match on the value must use
	 * the string shown here.
	 */
	public static final String WEBSERVICE_PUSH_SUCCEED = "webservice.registerpush.succeed";
	
	public static final String WEBSERVICE_PUSH_FAILED = "webservice.registerpush.failed";

	/**
	 * Kept apart from the registerpush pair: a push callback outcome is never reported under those
	 * names.
	 */
	public static final String WEBSERVICE_PUSHCALLBACK_SUCCEED = "webservice.pushcallback.succeed";
	
	public static final String WEBSERVICE_PUSHCALLBACK_FAILED = "webservice.pushcallback.failed";

	/**
	 * The value says "package", not "packagehistory"; only the value is compared.
	 */
	public static final String WEBSERVICE_PACKAGEHISTORY_SUCCEED = "webservice.package.succeed";
	
	public static final String WEBSERVICE_PACKAGEHISTORY_FAILED = "webservice.package.failed";

	public static final String WEBSERVICE_AFFILIATION_SUCCEED = "webservice.affiliation.succeed";

	public static final String WEBSERVICE_AFFILIATION_FAILED = "webservice.affiliation.failed";
	
	public static final String WEBSERVICE_EMAILING_SUCCEED = "webservice.emailing.succeed";

	public static final String WEBSERVICE_EMAILING_FAILED = "webservice.emailing.failed";
	
	public static final String WEBSERVICE_ARTICLES_SUCCEED = "webservice.articles.succeed";

	public static final String WEBSERVICE_ARTICLES_FAILED = "webservice.articles.failed";

	/**
	 * Unlike the succeed and failed pairs, there is one name for any change, whatever the new
	 * status.
	 */
	public static final String REACHABILITY_CONNECTION_STATUS = "reachability.connection.status.changed";
}
