/*
 * Resolves an install link by letting this WebView follow its redirects until one reaches a market
 * link, then reports the outcome once to a listener. resolveAffiliation starts a run by clearing
 * finished, and the WebViewClient callbacks handle each hop. Links with the aff prefix are
 * rewritten to http or https and reloaded. Market links are converted by getDirectMarketURL, and
 * other links either end the run or, after an inapp affiliation link, keep loading. A timeout
 * posted after each finished non-market page turns a stalled chain into an error, and every hop
 * cancels it. Outcomes go through onAffiliationFinished or onAffiliationError, which set finished
 * so later callbacks do nothing until the next resolveAffiliation.
 */
package com.galvenor.appgratis.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.http.SslError;
import android.os.Handler;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galvenor.appgratis.core.parameters.Parameters;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.jexl2.Expression;
import org.apache.commons.jexl2.JexlContext;
import org.apache.commons.jexl2.JexlEngine;
import org.apache.commons.jexl2.MapContext;

@SuppressLint({ "SetJavaScriptEnabled", "ViewConstructor" })
public class AffiliationResolver extends WebView {
    // Scheme prefix that marks an affiliation link; shouldOverrideUrlLoading strips it and
    // isAffiliationURL tests for it.
    private static final String AFFILIATION_URL_PREFIX = "aff";

    // May be null, in which case outcomes are dropped.
    private AffiliationResolverListener listener;
    // Set by an inapp affiliation link; while true, plain web links keep loading in this view
    // instead of ending the run. Reset by each resolveAffiliation.
    private boolean alwaysInapp;

    // True when no run is active. It starts true so navigation before resolveAffiliation is
    // ignored, and clear sets it back once an outcome is reported, which limits the listener to
    // one call per run.
    private boolean finished = true;

    // Holds the timeout posted in onPageFinished; null when none is pending.
    private Handler handler;

    public AffiliationResolver(Context context, AffiliationResolverListener listener) {
        super(context);
        // JavaScript must be on because resolveAffiliation starts navigation from script.
        getSettings().setJavaScriptEnabled(true);

        this.listener = listener;

        setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Navigation is swallowed in every case. While a run is active, each hop cancels
                // the pending timeout, since the chain is still moving.
                if (!finished) {
                    clearHandler();
                    if (url.startsWith(AFFILIATION_URL_PREFIX)) {
                        boolean secure = false;
                        String next = url.substring(AFFILIATION_URL_PREFIX.length());

                        if (next.startsWith("s")) {
                            secure = true;
                            next = next.substring(1);
                        }
                        if (next.startsWith("inapp")) {
                            alwaysInapp = true;
                            next = next.substring("inapp".length());
                        }
                        else {
                            next = next.substring(2);
                        }

                        // Anything not followed by :// at this point ends the run with an error
                        // instead of loading a malformed link.
                        if (!next.startsWith("://")) {
                            onAffiliationError(url, "Bad pattern");
                        }
                        else {
                            if (secure) {
                                next = "https" + next;
                            }
                            else {
                                next = "http" + next;
                            }
                            loadUrl(next);
                        }
                    }
                    else {

                        // A market link ends the run; if it cannot be converted, the exception
                        // message becomes the error reason.
                        if (isMarketURL(url)) {
                            try {
                                onAffiliationFinished(getDirectMarketURL(url), true);
                            }
                            catch (Exception e) {
                                onAffiliationError(url, e.getMessage());
                            }
                        }
                        else {
                            // After an inapp affiliation link the view keeps following plain
                            // links, waiting for a market link or the timeout.
                            if (alwaysInapp) {
                                loadUrl(url);
                            }
                            else {
                                onAffiliationFinished(url, false);
                            }
                        }
                    }
                }
                // Returning true stops the WebView from loading the URL itself; any load has
                // already been issued above with loadUrl.
                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // A load error on any hop fails the whole run.
                onAffiliationError(failingUrl, description);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // The default handling cancels the load; the run then fails with the view's
                // current URL and the error's text.
                super.onReceivedSslError(view, handler, error);
                onAffiliationError(view.getUrl(), error.toString());
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (!finished) {
                    // A market link can arrive as a finished page as well as a redirect, so it is
                    // checked here too.
                    if (isMarketURL(url)) {
                        try {
                            onAffiliationFinished(getDirectMarketURL(url), true);
                        }
                        catch (Exception e) {
                            onAffiliationError(url, e.getMessage());
                        }
                    }
                    else {
                        // Replaces any earlier timeout so that only one is pending.
                        clearHandler();

                        // If no further redirect arrives within the configured delay in
                        // milliseconds, the run fails; 15000 is passed to Parameters.get as the
                        // default. The next hop in shouldOverrideUrlLoading cancels this.
                        handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Skips the error if the run has already reported an outcome.
                                if (!finished) {
                                    onAffiliationError(url, "Timeout after onPageFinished received");
                                }
                            }
                        }, Long.parseLong(Parameters.getInstance(getContext())
                                .get(ParametersKeys.AFFILIATION_REDIRECT_TIMEOUT, "15000")));
                    }
                }
            }
        });
    }

    /**
     * Resolve affiliation for given installUrl. Calls given listener either {@link AffiliationResolverListener#onAffiliationFinished(String, boolean)} or {@link AffiliationResolverListener#onAffiliationError(String, String)}
     */
    public void resolveAffiliation(String installUrl) {
        // Null and empty links are both rejected with NullPointerException.
        if (installUrl == null || installUrl.length() == 0) {
            throw new NullPointerException("Empty url given");
        }

        // Each run starts outside inapp mode and enables the callbacks above.
        alwaysInapp = false;
        finished = false;
        // The link is reached by setting window.location from script, so the first hop is a page
        // navigation that reaches shouldOverrideUrlLoading like the redirects after it, unlike a
        // direct loadUrl of the link.
        loadUrl(String.format("javascript:window.location='%s'", installUrl));
    }

    // True from resolveAffiliation until an outcome is reported.
    public boolean isResolving() {
        return !finished;
    }

    // Takes effect for later outcomes, including those of a run already under way; null silences
    // them.
    public void setListener(AffiliationResolverListener listener) {
        this.listener = listener;
    }

    /**
     * Called if affiliation resolution finished
     * 
     * @param finishURL
     *            Final market link url
     * @param isMarketURL
     *            True if this url is a market link, false if a standard internet link
     */
    private void onAffiliationFinished(String finishURL, boolean isMarketURL) {
        // Only the first outcome of a run reaches the listener; clear marks the run finished and
        // cancels the timeout before the call.
        if (!finished) {
            clear();

            if (listener != null) {
                listener.onAffiliationFinished(finishURL, isMarketURL);
            }
        }
    }

    /**
     * Called if affiliation resolution returned an error
     */
    private void onAffiliationError(String failingURL, String reason) {
        if (!finished) {
            clear();

            // A null reason, such as a null exception message, is replaced so listeners get text.
            if (reason == null) {
                reason = "Unknown error";
            }

            if (listener != null) {
                listener.onAffiliationError(failingURL, reason);
            }
        }
    }

    private void clear() {
        finished = true;
        clearHandler();
    }

    // Cancels the pending timeout without ending the run; used on each hop.
    private void clearHandler() {
        if (handler != null) {
            // Null removes every callback and message on this handler, which here is the posted
            // timeout.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    /**
     * True if the given url is a market link, false otherwise
     */
    private boolean isMarketURL(String url) {
        if (url == null) {
            throw new NullPointerException("Null url");
        }

        boolean result = false;

        try {
            // The pattern is read from parameters on each call, and matches() requires it to match
            // the whole URL, not just part of it.
            String regex = Parameters.getInstance(getContext()).get(
                    ParametersKeys.AFFILIATION_REGEX_PLAYSTORE);

            Pattern pat = Pattern.compile(regex);
            Matcher mat = pat.matcher(url);
            result = mat.matches();
        }
        catch (Exception e) {
            // A missing or invalid pattern is logged and counts as no match, so the link is
            // handled as a plain web link.
            Logger.error("Error while evaluating url (" + url + ") for market url", e);
        }

        return result;
    }

    /**
     * Convert market redirection url to a direct market url
     * 
     * @param url
     *            Market url with redirection, @see {@link AffiliationResolver#isMarketURL(String)}
     * @return Casted direct market url
     * @throws MalformedURLException
     *             If the given url is not a market url or if an error occurred casting the url to a market link
     */
    private String getDirectMarketURL(String url) throws MalformedURLException {
        if (url == null) {
            throw new NullPointerException("Null url");
        }
        else if (!isMarketURL(url)) {
            throw new MalformedURLException("Given url (" + url + ") is not a market url");
        }

        boolean directMarketLink = false;

        try {
            String regex = Parameters.getInstance(getContext()).get(
                    ParametersKeys.AFFILIATION_REGEX_MARKETLINK);

            Pattern pat = Pattern.compile(regex);
            Matcher mat = pat.matcher(url);
            // A link that already fully matches the direct-market pattern is returned unchanged.
            directMarketLink = mat.matches();
        }
        catch (Exception e) {
            throw new MalformedURLException("Error while evaluating url (" + url + ") for direct market url : "
                    + e.getMessage());
        }

        if (!directMarketLink) {
            // Parsing may throw MalformedURLException to the caller. It runs before the expression
            // so the fallback below can read the query.
            URL urlObj = new URL(url);

            try {
                String expression = Parameters.getInstance(getContext()).get(
                        ParametersKeys.AFFILIATION_MARKET_EXPRESSION);

                JexlEngine eng = new JexlEngine();
                Expression exp = eng.createExpression(expression);

                // The expression sees the parsed URL as U and the device SDK level as V; the
                // string form of its result becomes the new link.
                JexlContext jc = new MapContext();
                jc.set("U", urlObj);
                jc.set("V", SystemParameterHelper.getDeviceSDKLevel());

                url = exp.evaluate(jc).toString();
            }
            catch (Exception e) {
                String scheme = Parameters.getInstance(getContext()).get(
                        ParametersKeys.AFFILIATION_MARKET_SCHEME);
                String outURL = scheme + urlObj.getQuery();

                Logger.error("Error while creating market link with JEXL, using fallback url : " + outURL, e);

                url = outURL;
            }
        }

        return url;
    }

    /**
     * True if the given url is an affiliation url, false otherwise.<br>
     */
    public static boolean isAffiliationURL(String url) {
        // Null is rejected. Only the prefix is checked here, not the :// form that
        // shouldOverrideUrlLoading then requires.
        if (url == null) {
            throw new NullPointerException("Null url");
        }

        return url.startsWith(AFFILIATION_URL_PREFIX);
    }

    /**
     * Listener of an affiliation url resolution
     */
    public interface AffiliationResolverListener {
        /**
         * Called if affiliation resolution finished
         * 
         * @param finalURL
         *            Final market link url
         * @param isMarketLink
         *            True if this url is a market link, false if a standard internet link
         */
        public void onAffiliationFinished(String finalURL, boolean isMarketLink);

        /**
         * Called if affiliation resolution returned an error
         */
        public void onAffiliationError(String failingURL, String reason);
    }
}
