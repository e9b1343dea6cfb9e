package com.galvenor.appgratis.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One offer built from a server JSON object; every key read here is required.
 */
public class Offer implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	public String id;
	public String changeset;
	public String model;
	public String modelData;
	
	public boolean active;
	
	public String discount;
	public String url;
	public String title;
	public String date;
	
	public OfferType type;
		
	/**
	 * Any missing key or wrong type throws JSONException; an unknown "type" number throws
	 * IllegalStateException from OfferType.
	 */
	public Offer(JSONObject json) throws JSONException
	{
		if(json == null)
		{
			throw new NullPointerException("Null json");
		}
		
		this.id = json.getString("id");
		this.changeset = json.getString("changeset");
		this.model = json.getString("model");
		
		JSONObject tabbedData = json.getJSONObject("tabbedData");
		this.active = tabbedData.getBoolean("active");
		this.discount = tabbedData.getString("discount");
		this.url = tabbedData.getString("url");
		this.title = tabbedData.getString("title");
		this.type = OfferType.fromValue(tabbedData.getInt("type"));
		this.date = tabbedData.getString("date");
		
		JSONObject modelDataJT = json.getJSONObject("modelData");
		
		// Kept as text because JSONObject is not Serializable.
		this.modelData = modelDataJT.toString();
	}
	
	@Override
	public boolean equals(Object o)
	{
		// Two offers are equal when both id and changeset match; all other fields are ignored.
		if(o != null && o instanceof Offer)
		{
			Offer of = (Offer)o;
			return this.id.equals(of.id) && (this.changeset.equals(of.changeset));
		}
		return false;
	}
	
	/**
	 * Empty array gives an empty list; one bad entry fails the whole list.
	 */
	public static List<Offer> fromJSONArray(JSONArray jsonArr) throws JSONException
	{
		if(jsonArr == null)
		{
			throw new NullPointerException("Null jsonArray");
		}
		
		List<Offer> result = new ArrayList<Offer>();
		for(int i = 0; i < jsonArr.length(); ++i)
		{
			result.add(new Offer(jsonArr.getJSONObject(i)));
		}
		
		return result;
	}
}
