/*
 * One button of a custom alert, read from a JSON entry, with its title and url tag-filled from a
 * data object the same way AlertCustom fills its own strings. build() picks the click action from
 * the type: "cancel", "url" and "affiliation" each have one, and any other or missing type gets a
 * listener that does nothing. It then puts the button in the builder's positive or negative slot,
 * and the slots are swapped on platforms older than Ice Cream Sandwich.
 */
package com.galvenor.appgratis.ui.custom;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.galvenor.appgratis.AppGratis;
import com.galvenor.appgratis.activity.MainActivity;
import com.galvenor.appgratis.core.Logger;
import com.galvenor.appgratis.core.TagHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AlertCustomButton {
	
	private String url;
	private String type;
	private String title;
	
	public AlertCustomButton(JSONObject json, JSONObject data) throws JSONException, IllegalStateException{
		if(json == null){
			throw new NullPointerException("Unable to create a custom alert button from a null JSON.");
		}
		if(json.has("type")){
			this.type = json.getString("type");
			// The url is read only when a type is present and the url is not JSON null. A url
			// given without a type is ignored.
			if(json.has("url") && !json.isNull("url")){
				this.url = json.getString("url");
			}
		}
		if(json.has("title")){
			this.title = json.getString("title");
		}else{
			// The title is mandatory, while type and url are optional.
			throw new IllegalStateException("Can't build a button without title (title == null)");
		}
		this.updateWithJSONData(data);
	}
	
	private void updateWithJSONData(JSONObject data) {
		if(data != null){
			Map<String, String> flat = new HashMap<String, String>();
			TagHelper.flatten(data, flat);
			if(this.title != null){
				this.title = TagHelper.replaceTagsWithJSON(this.title, flat);
			}
			if(this.url != null){
				this.url = TagHelper.replaceTagsWithJSON(this.url, flat);
			}
		}
	}

	public void build(AlertDialog.Builder builder) {
		DialogInterface.OnClickListener onClick;
		// Only a "cancel" button counts as negative. Every other type, including unknown ones,
		// counts as positive.
		boolean positive = true;
		if("cancel".equals(this.type)){
			positive = false;
			onClick = new DialogInterface.OnClickListener() {
			    @Override
				public void onClick(DialogInterface dialog, int which) {
			        dialog.cancel();
			    }
			};
		}else if("url".equals(this.type)){
			onClick = new DialogInterface.OnClickListener() {
			    @Override
				public void onClick(DialogInterface dialog, int which) {
			        try {
			            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			            // The browser is started from MainActivity's shared instance, not from the
			            // dialog's activity. Any exception, for example one caused by a bad url,
			            // is logged, and the dialog still closes.
			            MainActivity.getInstance().startActivity(browserIntent);
			        } catch (Exception e) {
			            Logger.error("Error while building URL button response", e);
			        }
			        dialog.cancel();
			    }
			};
		}else if("affiliation".equals(this.type)){
			onClick = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The url is passed exactly as stored after tag replacement, and it is null if
					// the JSON had no url or no type.
					AppGratis.getInstance().resolveAffiliationURL(AlertCustomButton.this.url);
					dialog.cancel();
				}
			};
		}else{
			// An unknown or missing type gets a listener that does nothing. The dialog's default
			// button handling still dismisses it.
			onClick = new DialogInterface.OnClickListener() {
			    @Override
				public void onClick(DialogInterface dialog, int which) {
				}
			};
		}
		// On API 14 and later, a "cancel" button goes to the negative slot and every other type to
		// the positive slot. Below API 14 this is reversed, so a "url" button becomes the negative
		// one there.
		if((Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && positive) ||
				(Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH && !positive)){
			builder.setPositiveButton(this.title, onClick);
		}else{
			builder.setNegativeButton(this.title, onClick);
		}
	}

}
