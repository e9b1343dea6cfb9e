/*
 * Builds one scenario step from JSON: a model name and type, optional condition strings that must
 * all resolve true, boolean UI options and animation settings. Scenario calls matchConditions to
 * choose an action. Then play forwards the options and animation values as Intent extras to a
 * ModelCenter, along with a FutureTask that the caller waits on.
 */
package com.galvenor.appgratis.core.scenario;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

import com.galvenor.appgratis.core.events.ConditionExecutor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Action {
	
	protected String model;
	protected String type;
	private List<String> conditions;
	private Map<String, Boolean> uiOptions;
	private String easingIn;
	private String easingOut;
	private long timeIn = 0;
	private long timeOut = 0;
	
	/**
	 * Constructor
	 * 
	 * @param json
	 * 		{
	 * 			model : String,
	 * 			type : String,
	 * 			ui : {
	 * 				option : boolean,
	 * 			}
	 * 			conditions : Array[
	 * 				String,
	 * 			]
	 * 			animation : {
	 * 				easingIn : String,
	 * 				easingOut : String,
	 * 				timeIn : long,
	 * 				timeOut : long
	 * 			}
	 * 		}
	 * 
	 * @throws JSONException
	 */
	public Action(JSONObject json) throws JSONException {
		if(json == null) {
			throw new NullPointerException("Conot build an Action from a null JSON.");
		}
		if(!json.has("model")) {
			throw new JSONException("An Action must provide a model name.");
		}
		String model = json.getString("model");
		if(model == null || model.length() == 0) {
			throw new JSONException("An Action must provide a valid model name.");
		}
		this.model = model;
		
		// Unlike model, type is not checked with has first, so a missing type makes getString
		// throw JSONException itself.
		String type = json.getString("type");
		if(type == null || type.length() == 0) {
			throw new JSONException("An Action must provide a valid model type.");
		}
		this.type = type;
		
		// conditions -----------------------------
		this.conditions = new ArrayList<String>();
		JSONArray array;
		if(json.has("conditions")) {
			array = json.getJSONArray("conditions");
			if(array != null && array.length() > 0) {
				for(int i = 0; i < array.length(); i++) {
					String condition = array.getString(i);
					// Empty strings are dropped, so an array holding only empty entries leaves no
					// conditions and the action always matches.
					if(condition != null && condition.length() > 0) {
						conditions.add(condition);
					}
				}
			}
		}
		
		// ui -----------------------------
		this.uiOptions = new HashMap<String, Boolean>();
		JSONObject ui;
		if(json.has("ui")) {
			ui = json.getJSONObject("ui");
			Iterator<String> elements = ui.keys();
			while(elements.hasNext()) {
				String key = elements.next();
				// A value that cannot be read as a boolean throws JSONException and fails the
				// whole Action.
				Boolean value = ui.getBoolean(key);
				uiOptions.put(key, value);
			}
		}
		
		// animation -----------------------------
		if(json.has("animation") && !json.isNull("animation")) {
			JSONObject animation = json.getJSONObject("animation");
			if(animation.has("easingIn") && !animation.isNull("easingIn")) {
				easingIn = animation.getString("easingIn");
			}
			if(animation.has("easingOut") && !animation.isNull("easingOut")) {
				easingOut = animation.getString("easingOut");
			}
			if(animation.has("timeIn") && !animation.isNull("timeIn")) {
				timeIn = animation.getLong("timeIn");
			}
			if(animation.has("timeOut") && !animation.isNull("timeOut")) {
				timeOut = animation.getLong("timeOut");
			}
		}
	}
	
	public String getModel() {
		return model;
	}
	
	public String getType() {
		return type;
	}
	
	public String getEasingInAnimation() {
		return easingIn;
	}
	
	public String getEasingOutAnimation() {
		return easingOut;
	}
	
	public long getInAnimationDuration() {
		return timeIn;
	}
	
	public long getOutAnimationDuration() {
		return timeOut;
	}
	
	public boolean matchConditions(Context appcontext) throws InterruptedException {
		// Conditions are ANDed in list order and the loop stops at the first false one, so later
		// conditions are not resolved; with no conditions the action matches.
		if(conditions.size() != 0) {
			boolean match = true;
			for(String condition : conditions) {
				match &= ConditionExecutor.getInstance(appcontext).resolve(condition);
				if(!match) {
					break;
				}
			}
			return match;
		} else {
			return true;
		}
	}

	/**
	 * This method will try to show the dialog in the dialog center.
	 * If successful the future's get method will wait for the dialog to be closed.
	 * 
	 * @return always an empty future if successful (get will block)
	 * @throws Resources.NotFoundException occurs if the model resource file is not found
	 */
	public FutureTask<Boolean> play(final Context context, final ModelCenter center, final Intent intent) throws Resources.NotFoundException {
		// The task has an empty body and the result true. Nothing here runs it, so get blocks
		// until whoever holds it runs or cancels it, or until the caller's timeout expires.
		FutureTask<Boolean> future = new FutureTask<Boolean>(new Runnable() {
			
			@Override
			public void run() {
			}
		}, true);
		
		runAction(center, intent, future);
		
		return future;
	}
	
	public void runAction(final ModelCenter center, final Intent intent, FutureTask<Boolean> completion) {
		for (String key : uiOptions.keySet()) {
			intent.putExtra(key, uiOptions.get(key));
		}

		// These puts come after the UI options, so a UI key named easingIn, easingOut, timeIn or
		// timeOut is overwritten here.
		intent.putExtra("easingIn", easingIn);
		intent.putExtra("easingOut", easingOut);
		intent.putExtra("timeIn", timeIn);
		intent.putExtra("timeOut", timeOut);

		center.showModel(intent, this, completion);
	}
	
	/**
	 * Hands the action that was not shown in time, with its Intent, to the model center.
	 */
	public void onTimeout(Context context, final ModelCenter center, final Intent intent) {
		center.onTimeout(this, intent);
	}

	@Override
	public String toString() {
		return "Action [model=" + model + ", type=" + type + "]";
	}
}
