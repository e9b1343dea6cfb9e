package com.galvenor.appgratis.webservice;

import android.content.Context;
import android.content.Intent;

import com.galvenor.appgratis.AppGratisBroadcastManager;
import com.galvenor.appgratis.core.Logger;
import com.galvenor.appgratis.core.parameters.Parameters;
import com.galvenor.appgratis.core.security.Cryptor;
import com.galvenor.appgratis.core.webservice.ResponseHelper;
import com.galvenor.appgratis.core.webservice.URLSorter;
import com.galvenor.appgratis.core.webservice.WebserviceRunnable;
import com.galvenor.appgratis.model.Offer;
import com.galvenor.appgratis.model.OfferStore;
import com.galvenor.appgratis.tracking.Tracker;

import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Fetches one page of offers, puts it into the OfferStore and broadcasts
 * "webservice.articles.succeed" (extras "hasNew" and "offset") or "webservice.articles.failed".
 */
public class ArticleWebservice extends AppGratisWebservice implements WebserviceRunnable {

	// Page size of the offer list
	private static final int DEFAULT_LIMIT = 10;

	// When set, the silent notification mode is sent with the request
	public boolean overrideSilent = false;
	private final int offset;
	private final int limit;

	protected ArticleWebservice(Context applicationContext, String baseURL, int offset, int limit) throws MalformedURLException {
		super(applicationContext, baseURL);

		this.offset = offset;
		this.limit = limit;
	}

	/**
	 * Create a call for the first page of offers
	 * @param applicationContext
	 * @return the webservice to submit
	 * @throws MalformedURLException also when "webservice.article.url" is not set
	 */
	public static ArticleWebservice create(Context applicationContext) throws MalformedURLException {
		return create(applicationContext, 0, DEFAULT_LIMIT);
	}

	/**
	 * Create a call for the page of offers starting at offset
	 * @param applicationContext
	 * @param offset position of the first offer asked
	 * @param limit number of offers asked
	 * @return the webservice to submit
	 * @throws MalformedURLException also when "webservice.article.url" is not set
	 */
	public static ArticleWebservice create(Context applicationContext, int offset, int limit) throws MalformedURLException {
		String url = Parameters.getInstance(applicationContext).get("webservice.article.url");
		if(url == null) {
			throw new MalformedURLException("No article webservice url (webservice.article.url)");
		}

		return new ArticleWebservice(applicationContext, url, offset, limit);
	}

	@Override
	public String getUIDParameterKey() {
		return "webservice.article.uid.fields";
	}

	@Override
	public String getPropertyParameterKey() {
		return "webservice.article.property.fields";
	}

	@Override
	public String getPropertyPostParameterKey() {
		return "webservice.article.postproperty.fields";
	}

	@Override
	protected Map<String, String> getParameters() {
		Map<String, String> params = new HashMap<String, String>();

		params.put("off", String.valueOf(offset));
		params.put("lim", String.valueOf(limit));

		if(overrideSilent) {
			// Notification Mode
			params.put("sil", (InitWebservice.silent ? "1" : "0"));
		}

		return params;
	}

	@Override
	protected String getSpecificTimeoutKey() {
		return "webservice.article.timeout";
	}

	@Override
	protected String getSpecificRetryCountKey() {
		return "webservice.article.retry";
	}

	@Override
	protected String getPropertyCryptorKey() {
		return "webservice.article.property.cryptor";
	}

	@Override
	protected String getPropertyPostCryptorKey() {
		return "webservice.article.property.postcryptor";
	}

	@Override
	protected URLSorter getURLSorter() {
		return getSorterForKey("webservice.article.pattern");
	}

	@Override
	protected Cryptor getCryptor() {
		return getCryptorForKey("webservice.article.cryptor");
	}

	@Override
	protected Cryptor getPostCryptor() {
		return getCryptorForKey("webservice.article.postcryptor");
	}

	@Override
	public void run() {
		Intent result = new Intent("webservice.articles.failed");
		try {
			Tracker.getInstance().actionStart("articles", System.currentTimeMillis(), "webservice", "Article webservice");

			JSONObject articlesObj = ResponseHelper.asJson(executeRequest());

			if(articlesObj != null && checkWSResponse(articlesObj)) {
				Tracker.getInstance().actionEnd("articles", System.currentTimeMillis());

				List<Offer> offers = Offer.fromJSONArray(articlesObj.getJSONObject("body").getJSONArray("articles"));

				// The store is updated before the broadcast, since the list reads it on succeed.
				boolean hasNew = OfferStore.getInstance(applicationContext).putOffers(offers, offset);

				result = new Intent("webservice.articles.succeed");
				result.putExtra("hasNew", hasNew);
				result.putExtra("offset", offset);
			}
		} catch (Exception e) {

			Logger.error("Error on ArticleWebservice", e);
		}

		AppGratisBroadcastManager.getInstance(applicationContext).sendBroadcast(result);
	}

	@Override
	public String getWebserviceIdentifier() {
		// The offset is part of the identifier, so a load more differs from a refresh.
		return "webservice.articles/" + offset;
	}
}
