package com.galvenor.appgratis.model;

public enum OfferType
{
	PAID_TO_FREE(0),
	PRICE_DROP(1),
	DISCOVER(2);
	
	private int value;

	private OfferType(int value)
	{
		this.value = value;
	}
	
	public int getValue()
	{
		return value;
	}
	
	/**
	 * Throws for any number other than 0, 1 or 2, which come from the offer's "type" field.
	 */
	public static OfferType fromValue(int value)
	{
		for(OfferType i : OfferType.values())
		{
			if(i.getValue() == value)
			{
				return i;
			}
		}
		
		throw new IllegalStateException("No offer type for value " + value);
	}
}
