/*
 * Holds the string keys under which application parameters are stored and looked up. The class has
 * only public static final String constants, with no methods or state.
 * SystemParameterHelperWrapper passes two of them to AppGratis.parameters.get with an empty-string
 * default, so the string value, not the Java name, decides which stored entry is read. Each
 * constant is a compile-time String literal, so Java copies its value into every class that uses
 * it, and those classes must be recompiled after a value changes. Most values are lowercase dotted
 * paths grouped by a leading segment such as application., webservice. or settings.
 */
package com.galvenor.appgratis;

/**
 * Keys of the application parameters.
 */
public class ParametersKeys {


   /**
    * Sits outside the NORMAL PARAMETERS block and starts with package., not application. It is a
    * different entry from TRACKER_KEY, which reads user.tracker.mode.
    */
   public static final String PACKAGE_TRACKER_MODE =  "package.tracker.mode";

    // NORMAL PARAMETERS
   public static final String DEFAULT_MODEL_ID =  "application.model.default";
   /**
    * Constant names and their values don't always match word for word; here the value says gcm,
    * not token. Trace a stored parameter by its string, not by the constant name.
    */
   public static final String ASK_TOKEN_AT_LAUNCH = "application.gcm.atlaunch";
   public static final String PUSHTOKEN_BUG = "application.pushtoken.bug";
   public static final String APPLICATION_SILENT_MODE = "application.silent.mode";
   public static final String LOADER_TIMEOUT = "application.loader.timeout";
   public static final String LOADER_MINTIME = "application.loader.mintime";
   public static final String ALLOW_DISCOVERY_LABEL = "application.offer.showdiscovery";
   /**
    * Article webservice group, with keys of the form webservice.article.<suffix>. Its eleven
    * suffixes (timeout, retry, pattern, url, uid.fields, property.fields, postproperty.fields,
    * property.cryptor, property.postcryptor, cryptor, postcryptor) recur in whole or in part in
    * the service groups below. A new group can follow this layout with its own segment.
    */
   public static final String ARTICLE_WEBSERVICE_TIMEOUT = "webservice.article.timeout";
   public static final String ARTICLE_WEBSERVICE_RETRY = "webservice.article.retry";
   public static final String ARTICLE_WEBSERVICE_PATTERN = "webservice.article.pattern";
   public static final String ARTICLE_WEBSERVICE_URL = "webservice.article.url";
   public static final String ARTICLE_WEBSERVICE_UIDS = "webservice.article.uid.fields";
   /**
    * Plain keys have post twins, such as property.fields beside postproperty.fields and cryptor
    * beside postcryptor. Each twin is read under its own string.
    */
   public static final String ARTICLE_WEBSERVICE_PROPERTY = "webservice.article.property.fields";
   public static final String ARTICLE_WEBSERVICE_PROPERTYPOST = "webservice.article.postproperty.fields";
   public static final String ARTICLE_WEBSERVICE_PROPERTY_CRYPT = "webservice.article.property.cryptor";
   public static final String ARTICLE_WEBSERVICE_PROPERTY_CRYPTPOST = "webservice.article.property.postcryptor";
   public static final String ARTICLE_WEBSERVICE_CRYPTMODE = "webservice.article.cryptor";
   public static final String ARTICLE_WEBSERVICE_CRYPTMODEPOST = "webservice.article.postcryptor";
   /**
    * CLEARVIEW_TIMEOUT and RESELECT_TIMEOUT start with their own segment rather than application.
    * or webservice.
    */
   public static final String CLEARVIEW_TIMEOUT = "clearviews.timeout";
   public static final String RESELECT_TIMEOUT = "articles.reselect.timeout";

   public static final String TRACKER_KEY =  "user.tracker.mode";

   public static final String OPENMDI_KEY =  "user.identification.mode";

   /**
    * The three splash screen keys, including SPLASH_DOWNLOAD_TIMEOUT below, share the
    * splashscreen. prefix but are independent entries.
    */
   public static final String SPLASHSCREEN_DURATION =  "splashscreen.duration";
   public static final String SPLASHSCREEN_TIMEOUT =  "splashscreen.timeout";
   /** The max time allowed to download a splash screen */
   public static final String SPLASH_DOWNLOAD_TIMEOUT =  "splashscreen.download.timeout";
   //Webservice Init
   public static final String INIT_WEBSERVICE_TIMEOUT = "webservice.init.timeout";
   /**
    * Together with INIT_WEBSERVICE_TIMEOUT above, the init group uses every article suffix except
    * uid.fields, all under webservice.init.
    */
   public static final String INIT_WEBSERVICE_RETRY = "webservice.init.retry";
   public static final String INIT_WEBSERVICE_PATTERN = "webservice.init.pattern";
   public static final String INIT_WEBSERVICE_URL = "webservice.init.url";
   public static final String INIT_WEBSERVICE_PROPERTY = "webservice.init.property.fields";
   public static final String INIT_WEBSERVICE_PROPERTYPOST = "webservice.init.postproperty.fields";
   public static final String INIT_WEBSERVICE_PROPERTY_CRYPT = "webservice.init.property.cryptor";
   public static final String INIT_WEBSERVICE_PROPERTY_CRYPTPOST = "webservice.init.property.postcryptor";
   public static final String INIT_WEBSERVICE_CRYPTMODE = "webservice.init.cryptor";
   public static final String INIT_WEBSERVICE_CRYPTMODEPOST = "webservice.init.postcryptor";
   //Webservice Generic
   public static final String GENERIC_WEBSERVICE_TIMEOUT = "webservice.generic.timeout";
   /**
    * The generic group uses every article suffix except url, all under webservice.generic.
    */
   public static final String GENERIC_WEBSERVICE_RETRY = "webservice.generic.retry";
   public static final String GENERIC_WEBSERVICE_PATTERN = "webservice.generic.pattern";
   public static final String GENERIC_WEBSERVICE_UIDS = "webservice.generic.uid.fields";
   public static final String GENERIC_WEBSERVICE_PROPERTY = "webservice.generic.property.fields";
   public static final String GENERIC_WEBSERVICE_PROPERTYPOST = "webservice.generic.postproperty.fields";
   public static final String GENERIC_WEBSERVICE_PROPERTY_CRYPT = "webservice.generic.property.cryptor";
   public static final String GENERIC_WEBSERVICE_PROPERTY_CRYPTPOST = "webservice.generic.property.postcryptor";
   public static final String GENERIC_WEBSERVICE_CRYPTMODE = "webservice.generic.cryptor";
   public static final String GENERIC_WEBSERVICE_CRYPTMODEPOST = "webservice.generic.postcryptor";
   //Webservice Emailing
   public static final String MAILING_WEBSERVICE_TIMEOUT = "webservice.emailing.timeout";
   /**
    * The emailing group adds three keys of its own below (tempmail, tempsource and unsubscribeurl)
    * to the article-style suffixes.
    */
   public static final String MAILING_WEBSERVICE_RETRY = "webservice.emailing.retry";
   public static final String MAILING_WEBSERVICE_PATTERN = "webservice.emailing.pattern";
   public static final String MAILING_WEBSERVICE_URL = "webservice.emailing.url";
   public static final String MAILING_WEBSERVICE_UIDS = "webservice.emailing.uid.fields";
   public static final String MAILING_WEBSERVICE_PROPERTY = "webservice.emailing.property.fields";
   public static final String MAILING_WEBSERVICE_PROPERTYPOST = "webservice.emailing.postproperty.fields";
   public static final String MAILING_WEBSERVICE_PROPERTY_CRYPT = "webservice.mailing.property.cryptor";
   public static final String MAILING_WEBSERVICE_PROPERTY_CRYPTPOST = "webservice.mailing.property.postcryptor";
   public static final String MAILING_WEBSERVICE_CRYPTMODE = "webservice.emailing.cryptor";
   public static final String MAILING_WEBSERVICE_CRYPTMODEPOST = "webservice.emailing.postcryptor";
   public static final String MAILING_TEMPMAIL = "webservice.emailing.tempmail";
   public static final String MAILING_TEMPSOURCE = "webservice.emailing.tempsource";
   public static final String MAILING_UNSUB_WEBSERVICE_URL = "webservice.emailing.unsubscribeurl";
   //Webservice Push
   public static final String PUSH_WEBSERVICE_TIMEOUT = "webservice.push.timeout";
   /**
    * The push group has the full article suffix set plus an account key, all under
    * webservice.push.
    */
   public static final String PUSH_WEBSERVICE_RETRY = "webservice.push.retry";
   public static final String PUSH_WEBSERVICE_PATTERN = "webservice.push.pattern";
   public static final String PUSH_WEBSERVICE_ACCOUNT = "webservice.push.account";
   public static final String PUSH_WEBSERVICE_URL = "webservice.push.url";
   public static final String PUSH_WEBSERVICE_UIDS = "webservice.push.uid.fields";
   public static final String PUSH_WEBSERVICE_PROPERTY = "webservice.push.property.fields";
   public static final String PUSH_WEBSERVICE_PROPERTYPOST = "webservice.push.postproperty.fields";
   public static final String PUSH_WEBSERVICE_PROPERTY_CRYPT = "webservice.push.property.cryptor";
   public static final String PUSH_WEBSERVICE_PROPERTY_CRYPTPOST = "webservice.push.property.postcryptor";
   public static final String PUSH_WEBSERVICE_CRYPTMODE = "webservice.push.cryptor";
   public static final String PUSH_WEBSERVICE_CRYPTMODEPOST = "webservice.push.postcryptor";
   //Webservice PushCallback
   public static final String PUSHCALLBACK_WEBSERVICE_TIMEOUT = "webservice.pushcallback.timeout";
   /**
    * The pushcallback group has timeout, retry, pattern, the uid and two property field lists, and
    * the cryptor and postcryptor keys. It has no url or property-cryptor keys.
    */
   public static final String PUSHCALLBACK_WEBSERVICE_RETRY = "webservice.pushcallback.retry";
   public static final String PUSHCALLBACK_WEBSERVICE_PATTERN = "webservice.pushcallback.pattern";
   public static final String PUSHCALLBACK_WEBSERVICE_UIDS = "webservice.pushcallback.uid.fields";
   public static final String PUSHCALLBACK_WEBSERVICE_PROPERTY = "webservice.pushcallback.property.fields";
   public static final String PUSHCALLBACK_WEBSERVICE_PROPERTYPOST = "webservice.pushcallback.postproperty.fields";
   public static final String PUSHCALLBACK_WEBSERVICE_CRYPTMODE = "webservice.pushcallback.cryptor";
   public static final String PUSHCALLBACK_WEBSERVICE_CRYPTMODEPOST = "webservice.pushcallback.postcryptor";
   // WebService Affiliation
   public static final String AFFILIATION_WEBSERVICE_PROPERTY = "webservice.affiliation.property.fields";
   /**
    * The affiliation group defines only the three field-list keys. AFFILIATION_STARTS_NEWTASK
    * below starts with affiliation. and is not under webservice.
    */
   public static final String AFFILIATION_WEBSERVICE_PROPERTYPOST = "webservice.affiliation.postproperty.fields";
   public static final String AFFILIATION_WEBSERVICE_UIDS = "webservice.affiliation.uid.fields";
   public static final String AFFILIATION_STARTS_NEWTASK = "affiliation.start.newtask";
   // WebService PackageHistory
   public static final String PACKAGE_HISTORY_WEBSERVICE_PATTERN = "webservice.packagehistory.pattern";
   /**
    * The packagehistory group has the full article suffix set. PACKAGE_VIEW_HISTORY_WEBSERVICE_URL
    * below reads view.url, which is a separate entry from this url key.
    */
   public static final String PACKAGE_HISTORY_WEBSERVICE_URL = "webservice.packagehistory.url";
   public static final String PACKAGE_HISTORY_WEBSERVICE_RETRY = "webservice.packagehistory.retry";
   public static final String PACKAGE_HISTORY_WEBSERVICE_TIMEOUT = "webservice.packagehistory.timeout";
   public static final String PACKAGE_HISTORY_WEBSERVICE_PROPERTY = "webservice.packagehistory.property.fields";
   public static final String PACKAGE_HISTORY_WEBSERVICE_PROPERTYPOST = "webservice.packagehistory.postproperty.fields";
   public static final String PACKAGE_HISTORY_WEBSERVICE_UIDS = "webservice.packagehistory.uid.fields";
   public static final String PACKAGE_HISTORY_WEBSERVICE_PROPERTY_CRYPT = "webservice.packagehistory.property.cryptor";
   public static final String PACKAGE_HISTORY_WEBSERVICE_PROPERTY_CRYPTPOST = "webservice.packagehistory.property.postcryptor";
   public static final String PACKAGE_HISTORY_WEBSERVICE_CRYPTMODE = "webservice.packagehistory.cryptor";
   public static final String PACKAGE_HISTORY_WEBSERVICE_CRYPTMODEPOST = "webservice.packagehistory.postcryptor";
   public static final String PACKAGE_VIEW_HISTORY_WEBSERVICE_URL = "webservice.packagehistory.view.url";
   /**
    * The three send keys start with packagehistory.send. and sit outside the webservice. tree,
    * unlike the group above them.
    */
   public static final String PACKAGE_HISTORY_SEND_DELAY = "packagehistory.send.delay";
   public static final String PACKAGE_HISTORY_SEND_MAX_DELAY = "packagehistory.send.maxdelay";
   public static final String PACKAGE_HISTORY_SEND_MULTIPLIER = "packagehistory.send.multiplier";
   //Credits
   public static final String CREDIT_WEBSERVICE_TIMEOUT = "webservice.credits.timeout";
   /**
    * The credits group has only timeout, retry, pattern, url and cryptor keys under
    * webservice.credits.
    */
   public static final String CREDIT_WEBSERVICE_RETRY = "webservice.credits.retry";
   public static final String CREDIT_WEBSERVICE_PATTERN = "webservice.credits.pattern";
   public static final String CREDIT_WEBSERVICE_URL = "webservice.credits.url";
   public static final String CREDIT_WEBSERVICE_CRYPTMODE = "webservice.credits.cryptor";
   /**
    * These two keys are declared under Credits, but they sit at webservice.properties. and name no
    * service segment.
    */
   public static final String WEBSERVICE_ALLOW_PROPERTIES = "webservice.properties.allowed";
   public static final String WEBSERVICE_ENCODE_PROPERTIES = "webservice.properties.encoded";
   //Emailing
   public static final String EMAILING_TEST_SUBSCRIBE = "emailing.test.subscribe";
   public static final String EMAIL_VALIDITY_REGEXP = "email.validity.regexp";
   /**
    * These three keys follow the Emailing heading, yet each has its own top segment: rating., eom.
    * and scenario.
    */
   public static final String RATING_USER_RESPONSE = "rating.response";
   public static final String EOM_PROVIDER = "eom.provider";
   public static final String SCENARIO_TYPE = "scenario.type";
   //HockeyApp parameters
   public static final String HOCKEY_APP_ID = "application.hockeyapp.livekey";
   /**
    * HOCKEY_APP_ID above reads the livekey entry of the same application.hockeyapp. group as these
    * four keys.
    */
   public static final String HOCKEY_APP_SHOWSEND = "application.hockeyapp.showsend";
   public static final String HOCKEY_APP_SENDDATA = "application.hockeyapp.senddata";
   public static final String HOCKEY_APP_AUTOSEND = "application.hockeyapp.autosend";
   public static final String HOCKEY_APP_SHOWCRASH = "application.hockeyapp.showcrash";
   /**
    * The background date and the two version keys are separate entries under application., so
    * current and previous versions are kept under different strings.
    */
   public static final String APPLICATION_BACKGROUND_DATE = "application.background.date";
   public static final String APPLICATION_CURRENT_VERSION = "application.version.current";
   public static final String APPLICATION_PREVIOUS_VERSION = "application.version.previous";
   /**
    * getBitwiseApplications reads this value as a comma-separated bundle list and sets bit i when
    * the i-th bundle is installed. For example, "a,b,c" with a and c installed gives "5" (1 | 4).
    * It returns null if the list is empty or nothing is installed. Order matters, and since the
    * mask is an int, only 32 positions are distinct; the 32nd sets the sign bit.
    */
   public static final String APPLICATION_BUNDLES_LIST = "application.bundles.list";
   /**
    * getBitwiseOldVersions reads this list the same way and answers the short name "ag".
    * APPLICATION_BUNDLES_LIST answers "ap".
    */
   public static final String APPGRATIS_BUNDLES_LIST = "appgratis.bundles.list";
   //settings parameters
   public static final String SETTINGS_PUSH_SOUND = "settings.push.sound";
   public static final String SETTINGS_PUSH_VIBRATE = "settings.push.vibrate";
   public static final String SETTINGS_PUSH_NOTIFICATION = "settings.push.notification";
   //Batch parameters
   public static final String BATCH_KEY = "application.batch.apikey";
   public static final String BATCH_ALREADY_LAUNCHED = "application.batch.alreadylaunched";
   public static final String BATCH_ACTIVATED = "application.batch.activated";
   //Top Bar parameters
   public static final String OFFLINE_MODEL_ACTIVATION = "network.bar.allow";
   /**
    * The OFFLINE_MODEL_* constants read keys under network.bar., so look them up by that prefix.
    */
   public static final String OFFLINE_MODEL_DEFAULT = "network.bar.modelid";
   public static final String OFFLINE_MODEL_DURATION = "network.bar.duration";
   //Facebook parameters
   public static final String FACEBOOK_APP_ID = "application.facebook.appid";
   //Tracking keys
   public static final String APPSFLYER_KEY = "application.tracking.appsflyerkey";
   public static final String FLURRY_KEY = "application.tracking.flurrykey";
   //How many threads for webservice calls
   public static final String WEBSERVICES_COREPOOLSIZE = "webservice.corepoolsize";
   /**
    * The three pool keys sit directly under webservice. with no service segment, so they belong to
    * no single service group.
    */
   public static final String WEBSERVICES_MAXIMUMPOOLSIZE = "webservice.maximumpoolsize";
   public static final String WEBSERVICES_KEEPALIVETIME = "webservice.keepalivetime";
   /**
    * Despite the thread comment above, this value starts with list. and is not a webservice key.
    */
   public static final String LIST_DATE_FORMAT = "list.date.format";
   //notation
   public static final String NOTATION_URL = "application.notation.url";

}
