/*
 * Builds an alert dialog from a JSON model resource looked up by ID, fills tags in its title and
 * message from a data object, and shows it on the UI thread. The constructor reads the model,
 * turns each entry of its "buttons" array into an AlertCustomButton using the same data object,
 * and rejects a model that has no title, no message and no buttons. show() lets each button add
 * itself to the builder, then on the UI thread creates the dialog, registers this alert with
 * AppGratisModelCenter and reports its model ID as completed. Dismissing the dialog unregisters
 * the alert.
 */
package com.galvenor.appgratis.ui.custom;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.galvenor.appgratis.AppGratis;
import com.galvenor.appgratis.AppGratisModelCenter;
import com.galvenor.appgratis.core.Logger;
import com.galvenor.appgratis.core.TagHelper;
import com.galvenor.appgratis.core.ressources.FileDepth;
import com.galvenor.appgratis.core.ressources.PackageManager;
import com.galvenor.appgratis.core.ressources.PackageType;
import com.galvenor.appgratis.core.ressources.Ressource;
import com.galvenor.appgratis.core.scenario.Model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlertCustom implements Model{

	private String title;
	private String message;
	private String modelID;
	
	private List<AlertCustomButton> buttons = new ArrayList<AlertCustomButton>();
	
	public AlertCustom(String modelID, JSONObject data) throws JSONException, IllegalStateException{
		if(modelID == null || modelID.length() == 0){
			// A null ID and an empty ID both raise NullPointerException, not
			// IllegalArgumentException.
			throw new NullPointerException("Empty model ID for custom alert.");
		}
		// readFromModel returns null both for a missing resource and for any read or parse error,
		// so both cases end at the check below.
		JSONObject json = readFromModel(modelID);
		if(json == null){
			throw new NullPointerException("Empty model content.");
		}
		if(json.has("title")){
			this.title = json.getString("title");
		}
		if(json.has("message")){
			this.message = json.getString("message");
		}
		if(json.has("buttons")){
			JSONArray bts = json.getJSONArray("buttons");
			JSONObject button;
			AlertCustomButton bt;
			for(int i = 0; i < bts.length(); i++){
				button = bts.getJSONObject(i);
				if(button != null){
					// Each button gets the same data object, so its title and url are filled from
					// the same values as the alert. A button without a title throws
					// IllegalStateException, which aborts the whole alert.
					bt = new AlertCustomButton(button, data);
					if(bt != null){
						this.buttons.add(bt);
					}
				}
			}
		}
		// Content is judged on the raw model strings, because tag replacement only happens after
		// this check.
		if(this.message == null && this.title == null && this.buttons.isEmpty()){
			throw new IllegalStateException("Can't build an alert with no content (message == null && title == null && buttons empty");
		}
		// Tags are replaced once here, at construction. show() uses the already resolved strings.
		this.updateWithJSONData(data);
		this.modelID = modelID;
	}

	private JSONObject readFromModel(String modelID) {
		try {
			// Any exception, including a JSON parse error on the resource content, is logged below
			// and turned into a null result.
			Ressource<?> modelRessource = PackageManager.getInstance(AppGratis.getAppContext()).getRessource(modelID, PackageType.MODEL, FileDepth.ANYWERE);
			if(modelRessource != null){
				return new JSONObject(modelRessource.getContentAsString());
			}
		} catch (Exception e) {
			Logger.error("Error while reading popup model "+modelID, e);
		}
		return null;
	}

	private void updateWithJSONData(JSONObject data) {
		if(data != null){
			Map<String, String> flat = new HashMap<String, String>();
			// The map filled by flatten serves both replacements, so the title and message draw on
			// the same key/value pairs.
			TagHelper.flatten(data, flat);
			if(this.title != null){
				this.title = TagHelper.replaceTagsWithJSON(this.title, flat);
			}
			if(this.message != null){
				this.message = TagHelper.replaceTagsWithJSON(this.message, flat);
			}
		}
	}
	
	/**
	 * The builder is filled on the calling thread. Only creating and showing the dialog is posted
	 * to the UI thread.
	 */
	public void show(Activity activity){
		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		if(this.title != null){
			builder.setTitle(this.title);
		}
		if(this.message != null){
			builder.setMessage(this.message);
		}
		// Buttons are added in model order. Each one sets either the positive slot or the negative
		// slot, so a later button landing in the same slot replaces the earlier one.
		for(AlertCustomButton bt : this.buttons){
			bt.build(builder);
		}
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				AlertDialog dialog = builder.create();
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					
					@Override
					public void onDismiss(DialogInterface dialog) {
						AppGratisModelCenter.getInstance().removeModel(AlertCustom.this);
					}
				});
				dialog.show(); 
				// Registration follows show(). completed(modelID) reports the model as done once
				// it is on screen, not when it is dismissed.
				AppGratisModelCenter.getInstance().addModel(AlertCustom.this);
				AppGratisModelCenter.getInstance().completed(modelID);
			}
		});
	}
	
	@Override
	public String getID() {
		return this.modelID;
	}

	@Override
	public boolean isModel() {
		return true;
	}

	@Override
	public Activity getActivity() {
		// Returns null because the alert has no activity of its own, unlike LoaderActivity.
		return null;
	}

	/**
	 * Timeout and close requests are ignored, so the dialog is closed only through its buttons or
	 * by the user.
	 */
	@Override
	public void onTimeout() {
	}

	@Override
	public void close(boolean animated) {
	}

}
