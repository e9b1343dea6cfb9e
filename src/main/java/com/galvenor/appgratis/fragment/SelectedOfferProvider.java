/*
 * Contract for whatever tracks the current offer; SELECTED_OFFER_CHANGED_ACTION names the
 * broadcast that both offer fragments listen for.
 */
package com.galvenor.appgratis.fragment;

import com.galvenor.appgratis.model.Offer;

public interface SelectedOfferProvider {
	public static final String SELECTED_OFFER_CHANGED_ACTION = "selectedofferchanged";
	
	public boolean isSelected(Offer offer);
	public Offer getSelectedOffer();
	public void resetSelectedOffer();
}
