/*
 * Holds the usage record of one named event: its total occurrences, the number of calendar days
 * that had an occurrence, and its first and last occurrence times, all set to one occurrence now
 * at creation. It serializes these five values itself, in a fixed order.
 */
package com.galvenor.appgratis.core.events;

import com.galvenor.appgratis.core.TTL;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Date;

public class Event implements Serializable
{
	private static final long serialVersionUID = 2002191821802265387L;

	public String identifier;
	public Integer count;
	public Integer dailyCount;
	public Date lastOccuded;
	public Date firstOccuded;

	public Event(String identifier) throws NullPointerException
	{
		if (identifier == null || identifier.length() == 0)
			throw new NullPointerException("Event identifier must not be void.");

		this.identifier = identifier;
		this.count = 1;
		this.dailyCount = 1;
		this.lastOccuded = new Date();
		this.firstOccuded = new Date();
	}

	/**
	 * A one-day calendar TTL is alive once now reaches the local midnight after lastOccuded. For
	 * example, with the last occurrence at 18:30, a call the next morning increments dailyCount,
	 * but a second call that same morning does not, since lastOccuded has moved on.
	 */
	public synchronized void addOccurence()
	{
		count++;

		TTL oneDay = new TTL("D");

		if (oneDay.isAliveFromDate(this.lastOccuded))
		{
			// the last occurence was on an earlier day
			this.dailyCount++;
		}

		lastOccuded = new Date();
	}

	private void writeObject(ObjectOutputStream out) throws IOException
	{
		out.writeObject(identifier);
		out.writeObject(count);
		out.writeObject(dailyCount);
		out.writeObject(lastOccuded);
		out.writeObject(firstOccuded);
	}

	/**
	 * Must read the values in exactly the order writeObject wrote them.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{

		// read values
		identifier = (String) in.readObject();
		count = (Integer) in.readObject();
		dailyCount = (Integer) in.readObject();
		lastOccuded = (Date) in.readObject();
		firstOccuded = (Date) in.readObject();

	}
}
