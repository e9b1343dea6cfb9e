package com.galvenor.appgratis.core.wrapper;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Wraps one model object for ModelWrapperAdapter. Equality and hash depend only on the model
 * object and the wrapper class.
 */
public abstract class ModelWrapper<T> {

	public final T modelObject;

	public ModelWrapper(T modelObject) {
		// Because of this check, modelObject is never null, and hashCode and equals only reach
		// their non-null branches.
		if (modelObject == null) {
			throw new NullPointerException("Null modelObject");
		}
		this.modelObject = modelObject;
	}

	
	/***
	 * Create the visual by inflating a XML layout (using {@link Activity#getLayoutInflater(), LayoutInflater#inflate(int, ViewGroup, boolean) }) and register in the tag (using {@link View#setTag(Object)}) an {@link ViewHolder} that must be instance to this wrapped object {@link java.lang.Class}
	 * @param activity The current iner {@link android.app.Activity}
	 * @param parent The parent {@link ViewGroup}
	 * @return The inflated {@link View}
	 */
	public abstract View createView(Activity activity, ViewGroup parent);
	
	/**
	 * Create the {@link ViewHolder} instance that the wrapper will use to update the UI.<br/>
	 * WARNING, this method must return the same class instance as the holder register by the previous <b>createView(...)</b> call
	 * @param inflatedView The {@link View} returned by the previous <b>createView(...)</b> call.
	 * @return The {@link ViewHolder} instance that can operate on the given view
	 */
	public abstract ViewHolder<T> createViewHolder(View inflatedView);
	
	
	
	/***
	 * Update the modelObject to the {@link ViewHolder}
	 * @param viewHolder The {@link ViewHolder} that you specify with {@link #createViewHolder(View)}
	 */
	public void update(ViewHolder<T> viewHolder) {
		viewHolder.update(modelObject);
	}
	
	/**
	 * Get the type of the modelObject
	 * @return The view type, 0 by default
	 */
	public int getType() {
		// The adapter declares one view type, so overrides must keep returning 0.
		return 0;
	}
	
	/**
	 * Indicate if the model object is enabled, by default return true.
	 * @return The enabled state described above
	 */
	public boolean isEnabled() {
		return true;
	}
	
	
	@SuppressWarnings("unchecked")
	public final <U> void updateInternal(ViewHolder<U> viewHolder){
		// The cast is unchecked. A holder of the wrong type fails with ClassCastException inside
		// update, not here.
		this.update((ViewHolder<T>) viewHolder);
	};
	
	///////////////////////
	//  Utility methods  //
	///////////////////////
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// For example, a model hash of 10 gives 31 * 1 + 10 = 41.
		result = prime * result + ((modelObject == null) ? 0 : modelObject.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Wrappers of different subclasses are unequal even around equal models.
		if (getClass() != obj.getClass())
			return false;
		ModelWrapper other = (ModelWrapper) obj;
		if (modelObject == null) {
			if (other.modelObject != null)
				return false;
		} else if (!modelObject.equals(other.modelObject))
			return false;
		return true;
	}

}
