/*
 * Binds a list of ModelWrapper items to list rows. getView either creates a row through the
 * wrapper's createView and createViewHolder, storing the holder in the view tag, or reuses a
 * recycled row's tagged holder. In both cases updateInternal then pushes the wrapped model object
 * into that holder.
 */
package com.galvenor.appgratis.core.wrapper;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public class ModelWrapperAdapter extends BaseAdapter {

	/**
	 * getCount and getItem lock on this list object. With the second constructor, that object is
	 * the caller's own list.
	 */
	protected List<ModelWrapper<?>> modelWrappers = new ArrayList<ModelWrapper<?>>();
	
	private Activity activity;
	
	protected ModelWrapperAdapter(Activity activity) {
		this.activity = activity;
	}
	
	public ModelWrapperAdapter(Activity activity, List<ModelWrapper<?>> modelWrappers) {
		this.activity = activity;
		this.modelWrappers = modelWrappers;
	}
	
	@Override
	public int getCount() {
		synchronized (modelWrappers) {
			return modelWrappers.size();
		}
	}

	@Override
	public Object getItem(int position) {
		synchronized (modelWrappers) {
			return modelWrappers.get(position);
		}
	}
	
	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public int getItemViewType(int position) {
		return ((ModelWrapper<?>) getItem(position)).getType();
	}
	
	@Override
	public boolean hasStableIds() {
		return true;
	}
	
	@Override
	public boolean isEnabled(int position) {
		return ((ModelWrapper<?>) getItem(position)).isEnabled();
	}
	
	@Override
	public long getItemId(int position) {
		// The id comes from the wrapper's hashCode, which depends only on the model object.
		// Wrappers of equal model objects therefore get the same id.
		return getItem(position).hashCode();
	}

	@SuppressWarnings("unchecked")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ModelWrapper<?> modelWrapper = (ModelWrapper<?>) getItem(position);
		
		View view;
		ViewHolder<?> viewHolder;
		
		if (convertView != null) {
			view = convertView;
			viewHolder = (ViewHolder<?>) convertView.getTag();
			
		} else {
			view = modelWrapper.createView(activity, parent);
			viewHolder = modelWrapper.createViewHolder(view);
			view.setTag(viewHolder);
		}
		
		// The cast inside updateInternal is unchecked, so a recycled row's holder must be able to
		// handle this wrapper's model type.
		modelWrapper.updateInternal(viewHolder);
		
		return view;
	}
	
}
