/*
 * Wraps an Offer as a list entry of type 0. It inflates the offer row layout without attaching it
 * to the parent and hands the view to an OfferViewHolder, which fills it from the Offer.
 */
package com.galvenor.appgratis.wrapper;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.galvenor.appgratis.core.wrapper.ModelWrapper;
import com.galvenor.appgratis.core.wrapper.ViewHolder;
import com.galvenor.appgratis.model.Offer;

import fr.elromex.freeapps365.activities.R;

public class OfferWrapper extends ModelWrapper<Offer> {

	public OfferWrapper(Offer model) {
		super(model);
	}

	@Override
	public int getType() {
		return 0;
	}

	@Override
	public View createView(Activity activity, ViewGroup parent) {
		return activity.getLayoutInflater()
				.inflate(R.layout.offer_list_item, parent, false);
	}

	@Override
	public ViewHolder<Offer> createViewHolder(View v) {
		return new OfferViewHolder(v);
	}
}
