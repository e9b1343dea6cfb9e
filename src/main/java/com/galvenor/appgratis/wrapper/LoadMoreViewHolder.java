/*
 * Binds an Intent model to a view by broadcasting it through AppGratisBroadcastManager on each
 * update; a null model sends nothing.
 */
package com.galvenor.appgratis.wrapper;

import android.content.Intent;
import android.view.View;

import com.galvenor.appgratis.AppGratisBroadcastManager;
import com.galvenor.appgratis.core.wrapper.ViewHolder;

public class LoadMoreViewHolder extends ViewHolder<Intent>{
	public LoadMoreViewHolder(View view) {
		super(view);
	}

	@Override
	public void update(Intent model) {
		if ( model != null) {
			AppGratisBroadcastManager.getInstance(view.getContext()).sendBroadcast(model);
		}
	}
}
