/*
 * Converts raw response bytes into a UTF-8 string, a JSON object or a bitmap; conversion failures
 * are logged as warnings and give null instead of throwing.
 */
package com.galvenor.appgratis.core.webservice;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.galvenor.appgratis.core.Logger;

import org.json.JSONObject;

public class ResponseHelper {

	public static JSONObject asJson(byte[] response) {
		// A null array throws NullPointerException; bytes that do not parse as a JSON object give
		// null.
		if(response == null) {
			throw new NullPointerException("Null content");
		}
		
		JSONObject result ;
		
		try {
			result = new JSONObject(asString(response));
		} catch (Exception e) {
			Logger.warning("Error while casting response to json", e);
			result = null;
		}
		
		return result;
	}
	
	public static String asString(byte[] response){
		if(response == null) {
			throw new NullPointerException("Null content");
		}
		
		String result;
	
		try {
			result =  new String(response, "UTF-8");
		} catch (Exception e) {
			Logger.warning("Error while casting response to string", e);
			result = null;
		} 
	
		return result;
}
	
	public static Bitmap asBitmap(byte[] response) {
		Bitmap bmp;
		try {
			// A null array is not checked first, so its NullPointerException is caught and null
			// returned; BitmapFactory also returns null for undecodable data.
			bmp = BitmapFactory.decodeByteArray(response, 0, response.length);
		} catch (Exception e) {
			Logger.warning("Error while casting response to bitmap", e);
			bmp = null;
		}
		return bmp;
	}

}
