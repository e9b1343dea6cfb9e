/*
 * Wraps an Intent as a list entry of type 1 that is never enabled. It inflates the load-more
 * layout without attaching it to the parent and pairs it with LoadMoreViewHolder, which broadcasts
 * the wrapped Intent when bound.
 */
package com.galvenor.appgratis.wrapper;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.galvenor.appgratis.core.wrapper.ModelWrapper;
import com.galvenor.appgratis.core.wrapper.ViewHolder;

import fr.elromex.freeapps365.activities.R;

public class LoadMoreWrapper extends ModelWrapper<Intent>{
	public LoadMoreWrapper(Intent model) {
		super(model);
	}

	@Override
	public int getType() {
		// Type 1 keeps this entry apart from OfferWrapper, which returns 0.
		return 1;
	}

	@Override
	public boolean isEnabled() {
		return false;
	}

	@Override
	public  View createView(Activity activity, ViewGroup parent) {
		return activity.getLayoutInflater().inflate(R.layout.offer_list_load_more, parent, false);
	}

	@Override
	public ViewHolder<Intent> createViewHolder(View v) {
		return new LoadMoreViewHolder(v);
	}
}
