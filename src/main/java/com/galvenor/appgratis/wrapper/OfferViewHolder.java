/*
 * Renders one Offer as a list row. update reads the connectivity state and the selected-offer
 * provider, then sets the row's background and text colours, the title, a relative or localized
 * date, and the download button's label, shadow, background and click handler. The button is
 * enabled only while connected. Its colours choose among active, expired and offline looks. A
 * click strips the configured console protocol from the offer URL, builds a ModelWebviewEvent from
 * the rest and broadcasts its Intent.
 */
package com.galvenor.appgratis.wrapper;

import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.galvenor.appgratis.AppGratis;
import com.galvenor.appgratis.AppGratisBroadcastManager;
import com.galvenor.appgratis.core.Logger;
import com.galvenor.appgratis.core.StringHelper;
import com.galvenor.appgratis.core.locale.LocaleHelper;
import com.galvenor.appgratis.core.parameters.Parameters;
import com.galvenor.appgratis.core.webview.ModelWebviewEvent;
import com.galvenor.appgratis.core.wrapper.ViewHolder;
import com.galvenor.appgratis.model.Offer;

import fr.elromex.freeapps365.activities.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class OfferViewHolder extends ViewHolder<Offer> {

	/**
	 * Fallback pattern when the parameters have no list.date.format entry; offer dates are
	 * compared as strings in the chosen pattern.
	 */
	private final static String DATE_FORMAT = "yyyy-MM-dd";

	private TextView appNameText;
	
	private TextView dateText;
	
	private Button downloadListButton;
	
	/**
	 * Views are looked up once here and reused by every update, so the layout must supply text1,
	 * text2 and downloadListButton.
	 */
	public OfferViewHolder(View view) {
		super(view);
		this.appNameText = (TextView) view
				.findViewById(android.R.id.text1);
		this.dateText = (TextView) view
				.findViewById(android.R.id.text2);
		this.downloadListButton = (Button) view.findViewById(R.id.downloadListButton);
	}

	@Override
	public void update(final Offer offer) {

		boolean internetAvailable = AppGratis.reachability.isConnected();

		// highlight selected item
		boolean selected = false;
		// A null provider means no row is ever shown as selected.
		if (AppGratis.getSelectedOfferProvider() != null) {
			if (AppGratis.getSelectedOfferProvider().isSelected(offer)) {
				selected = true;
			}
		}

		if (selected) {
			view.setBackgroundResource(R.drawable.list_row_selected);
			dateText.setTextColor(view.getContext().getResources()
					.getColor(R.color.list_subtitle_selected));
			appNameText.setTextColor(view.getContext().getResources()
					.getColor(R.color.list_title_selected));
		} else {
			view.setBackgroundResource(R.drawable.list_row);
			dateText.setTextColor(view.getContext().getResources()
					.getColor(R.color.list_subtitle));
			appNameText.setTextColor(view.getContext().getResources()
					.getColor(R.color.list_title));
		}

		// choose between offer shadow colors
		if (internetAvailable) {
			if (offer.active) {
				downloadListButton.setShadowLayer(1, 1, 2, view
						.getContext()
						.getResources()
						.getColor(
								R.color.list_downloadbutton_shadow_active));
			} else {
				downloadListButton.setShadowLayer(1, 1, 2, view
						.getContext()
						.getResources()
						.getColor(
								R.color.list_downloadbutton_shadow_inactive));
			}
		} else {
			downloadListButton.setShadowLayer(1, 1, 2, view
					.getContext()
					.getResources()
					.getColor(R.color.list_downloadbutton_shadow_offline));
		}

		// apply text values
		appNameText.setText(Html.fromHtml(offer.title));

		// apply capitalized date
		String date = stringToLocalizedDate(offer.date);
		// The date is localized first and then capitalized, so a translated today or yesterday
		// label also starts upper case.
		date = StringHelper.capitalizeFirstLetter(date);
		dateText.setText(Html.fromHtml(date));
		
		downloadListButton.setText(Html.fromHtml(offer.discount));
		// Offline, the button keeps its label but gets the inactive background and cannot be
		// clicked.
		downloadListButton.setEnabled(internetAvailable);
		downloadListButton.setPadding(0, -2, 0, 0);

		// choose between offer colors
		if (internetAvailable) {
			if (offer.active) {
				downloadListButton
						.setBackgroundResource(R.drawable.list_button_active);
			} else {
				downloadListButton
						.setBackgroundResource(R.drawable.list_button_expired);
			}
		} else {
			downloadListButton
					.setBackgroundResource(R.drawable.list_button_inactive);
		}

		// setting up clicking action on download button
		downloadListButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String url = offer.url;
				if (url != null && url.length() > 0) {
					String protocol = Parameters.getInstance(view.getContext()).get("webview.console.protocol");
					// Only URLs starting with the configured protocol are accepted; with protocol
					// "p:" and url "p:xyz", the event is built from "xyz".
					if (!url.startsWith(protocol)) {
						Logger.error("Cannot call download event without a wrong url protocol: " + url);
					} else {
						url = url.substring(protocol.length());
						// A failure while building or sending the event is logged, and the click
						// then has no effect.
						try {
							ModelWebviewEvent event = new ModelWebviewEvent(url);
							AppGratisBroadcastManager.getInstance(view.getContext())
									.sendBroadcast(event.toIntent());
						} catch (Exception e) {
							Logger.error("Cannot generate the download Intent with the given url: " + url, e);
						}
					}
				} else {
					Logger.error("Cannot call download event with an empty url.");
				}
			}
		});
	}

	/**
	 * Returns the input unchanged when parsing or formatting throws, for example when date does
	 * not fit the configured pattern.
	 */
	public String stringToLocalizedDate(String date) {
		String localizedDate = date;
		try {
			String dateFormatString = AppGratis.parameters.get("list.date.format", DATE_FORMAT);
			SimpleDateFormat listDateFormat = new SimpleDateFormat(dateFormatString, Locale.getDefault());
			Date d = listDateFormat.parse(date);
			Date now = new Date();
			// Today and yesterday are found by comparing the raw string with now formatted in the
			// same pattern, so the input must match that pattern character for character, zero
			// padding included.
			String nowString = listDateFormat.format(now);

			if (date.equals(nowString)) {
				localizedDate = AppGratis.translation.forKey("offer_date_today");
			} else {
				// Yesterday is taken as exactly 24 hours before now: 1000 * 60 * 60 * 24 =
				// 86,400,000 ms.
				now.setTime(now.getTime() - 1000 * 60 * 60 * 24);
				String yesterdayString = listDateFormat.format(now);
				if (date.equals(yesterdayString)) {
					localizedDate = AppGratis.translation.forKey("offer_date_yesterday");
				} else {
					// Older dates are reformatted with a translated pattern in the app's chosen
					// locale, not the device default used for parsing.
					String headerPattern = AppGratis.translation
								.forKey("offer_date_header_list");
					SimpleDateFormat sdf = new SimpleDateFormat(headerPattern,
								LocaleHelper.getUsedLocale(view.getContext()) // not JAVA Locale
								.toJavaLocale());
					localizedDate = sdf.format(d);
				}
			}
		} catch (Exception e) {
			Logger.error("Cannot format date.", e);
		}
		return localizedDate;
	}

}
