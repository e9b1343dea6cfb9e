package com.galvenor.appgratis.core;

/**
 * Keys read through Parameters, whose values are strings. The redirect timeout is parsed as a long
 * number of milliseconds, with 15000 used when it is absent. Both regexes must match an entire
 * URL. The market expression is JEXL evaluated with U as the URL object and V as the SDK level,
 * and the scheme is prepended to the URL's query string when that expression fails.
 */
public class ParametersKeys {
    /**
     * The Product Id of this application
     */
    public static final String APP_PRODUCT_ID                   = "application.product.id";

    /**
     * Url of the initialization webservice
     */
    public static final String INIT_WEBSERVICE_URL              = "webservice.init.url";

    /**
     * Timeout value for scenario calls
     */
    public static final String SCENARIO_TIMEOUT                 = "scenario.timeout";

    
    /**
     * The list of extensions of the compressed assets available for this application
     */
    public static final String COMPRESSED_ASSETS_EXTENSIONS = "application.assets.compressed_extensions";
    

    /**
     * Value of compressed assets appended extension
     */
    public static final String COMPRESSED_ASSETS_APPENED_EXTENSION = "application.assets.compressed_appened_extension";
    
    
    /**
     * Console protocol used by the webview
     */
    public static final String CONSOLE_PROTOCOL                     = "webview.console.protocol";

    /**
     * Jexl expression to modify default google play link 
     */
    public static final String AFFILIATION_MARKET_EXPRESSION    = "affiliation.market.expression";

    /**
     * Fallback scheme to modify default google play link
     */
    public static final String AFFILIATION_MARKET_SCHEME        = "affiliation.market.scheme";

    /**
     * Regex which works on strict direct market links
     */
    public static final String AFFILIATION_REGEX_MARKETLINK     = "affiliation.regex.directmarket";

    /**
     * Regex which works on any possible market link
     */
    public static final String AFFILIATION_REGEX_PLAYSTORE      = "affiliation.regex.playstore";

    /**
     * Timeout for the affiliation redirection to the market link
     */
    public static final String AFFILIATION_REDIRECT_TIMEOUT     = "affiliation.redirect.timeout";

    /**
     * Webview acceleration expression
     */
    public static final String WEBVIEW_ACCELERATION             = "webview.acceleration.expression";

    /**
     * Activity acceleration expression
     */
    public static final String ACTIVITY_ACCELERATION            = "activity.acceleration.expression";

    
    /**
     * Stores the current font used by the client
     */
    public static final String CURRENT_FONT                        = "application.font.current";

}
