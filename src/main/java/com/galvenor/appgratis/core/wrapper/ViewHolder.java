package com.galvenor.appgratis.core.wrapper;

import android.view.View;

/**
 * Holds the views of one inflated row, created once by {@link ModelWrapper#createViewHolder(View)}
 * and kept in the row's tag. Rows are recycled, so update binds the whole model object each time.
 */
public abstract class ViewHolder<T> {

	/**
	 * The row root view given to the constructor
	 */
	protected final View view;

	/**
	 * @param view the inflated row view
	 */
	public ViewHolder(View view) {
		this.view = view;
	}

	/**
	 * Bind the model object to the row views, called on every getView
	 * @param model the wrapped model object
	 */
	public abstract void update(T model);
}
