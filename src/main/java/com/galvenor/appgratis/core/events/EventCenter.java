/*
 * Keeps one map from identifier to Event for the whole process, loaded from storage at
 * construction and shared by every caller of getInstance. Reads take a read lock on the map and
 * changes take a write lock. Each change bumps a counter and notifies the AsyncObjectWriter, which
 * was built with this object as its SyncedDataProvider, so it can ask for the counter, a copy of
 * the map and the file name. Query methods look an event up by identifier and report 0 or false
 * when it is absent.
 */
package com.galvenor.appgratis.core.events;

import android.content.Context;

import com.galvenor.appgratis.core.Logger;
import com.galvenor.appgratis.core.TTL;
import com.galvenor.appgratis.core.storage.AsyncObjectWriter;
import com.galvenor.appgratis.core.storage.SyncedDataProvider;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONObject;

public class EventCenter implements SyncedDataProvider<HashMap<String, Event>>
{
	public static final String EVENTS_FILE_NAME = "events.json";

	/**
	 * Replaced during construction by the loaded map or by a new empty one, so it is non-null
	 * afterwards.
	 */
	private Map<String, Event> events = null;

	private AsyncObjectWriter<HashMap<String, Event>> storage;

	private ReentrantReadWriteLock rwl = new ReentrantReadWriteLock();
	private Lock readLock = rwl.readLock();
	private Lock writeLock = rwl.writeLock();

	/**
	 * Incremented after every tracked or updated event; getState exposes it.
	 */
	private AtomicInteger changeState = new AtomicInteger(0);

	private static EventCenter instance = null;

	private EventCenter(Context ctx)
	{
		storage = new AsyncObjectWriter<HashMap<String, Event>>(this, ctx);

		try
		{
			// read saved events
			Map<String, Event> datas = storage.readFromFile(ctx);
			if (datas != null)
				events = datas;
		} catch (Exception e)
		{
			Logger.error("Error while reading events from file", e);
		} finally
		{
			// Runs whether reading succeeded, returned null or threw, so events is non-null before
			// storage is started.
			if (events == null)
			{
				events = new HashMap<String, Event>();
			}
		}
		storage.start();
	}

	public static synchronized EventCenter getInstance(Context ctx)
	{
		// A null context before the first creation returns null; later calls ignore the context.
		if (instance == null && ctx != null)
			instance = new EventCenter(ctx);

		return instance;
	}

	public String toJSON()
	{
		try
		{
			JSONObject response = new JSONObject();

			// Works on a copy of the map, so the lock is not held while building JSON; the Event
			// objects themselves are still the live ones.
			HashMap<String, Event> clone = getData();

			if (clone != null && clone.isEmpty() == false)
			{
				for (String key : clone.keySet())
				{
					Event evt = clone.get(key);

					JSONObject obj = new JSONObject();
					obj.put("identifier", evt.identifier);
					obj.put("count", evt.count);
					obj.put("dailyCount", evt.dailyCount);
					obj.put("firstOccur", getFormattedDate(evt.firstOccuded));
					obj.put("lastOccur", getFormattedDate(evt.lastOccuded));

					response.put(evt.identifier, obj);
				}
			}

			return response.toString();
		} catch (Exception e)
		{
			Logger.error("Error while building json from EventCenter", e);
			// On any failure the caller gets a short error text carrying the exception message
			// instead of the events.
			return "{'error' : '" + e.getMessage() + "'}";
		}
	}

	/**
	 * Each call builds its own formatter, so no SimpleDateFormat instance is shared between
	 * threads; the output is year-month-day hours:minutes:seconds.millis followed by the zone
	 * offset.
	 */
	private String getFormattedDate(Date dateToParse)
	{
		// define SDF
		SimpleDateFormat fmt = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss.SSSZ", Locale.US);
		// format date
		return fmt.format(dateToParse);
	}

	public void trackEvent(String identifier)
	{
		if (identifier != null && identifier.length() != 0)
		{
			Event evt = getEvent(identifier);

			// An existing event is updated without the map lock; addOccurence is synchronized on
			// the event itself.
			if (evt != null)
			{
				// increment event
				evt.addOccurence();
			} else
			{
				writeLock.lock();

				try
				{
					// Another thread may have created it since getEvent.
					Event newEvent = events.get(identifier);
					if (newEvent != null)
					{
						newEvent.addOccurence();
					} else
					{
						// create new event
						newEvent = new Event(identifier);
						events.put(identifier, newEvent);
					}
				} finally
				{
					writeLock.unlock();
				}

			}

			// Runs for both new and existing events, so each tracked call counts as one change.
			changeState.incrementAndGet();

			// notify the writer that data changed
			storage.notifyChange();
		}
	}

	public Event getEvent(String identifier)
	{
		if (identifier != null && identifier.length() != 0)
		{
			readLock.lock();

			try
			{
				return events.get(identifier);
			} finally
			{
				readLock.unlock();
			}
		} else
			return null;
	}

	/**
	 * Stores the event under its identifier, replacing any event already there, then counts the
	 * change the same way trackEvent does.
	 */
	public void updateEvent(Event event)
	{
		if (event == null)
			throw new NullPointerException("Null event");

		writeLock.lock();
		try
		{
			events.put(event.identifier, event);
		} finally
		{
			writeLock.unlock();
		}

		changeState.incrementAndGet();

		// notify the writer that data changed
		storage.notifyChange();
	}

	public boolean hasEvent(String identifier)
	{
		if (identifier != null && identifier.length() != 0)
		{
			Event e = getEvent(identifier);

			Logger.debug("hasEvent(" + identifier + ") -> " + (e == null ? "false" : "true"));

			return e != null;
		} else
		{
			Logger.debug("hasEvent(null) -> false");
			return false;
		}
	}

	public int countForEvent(String identifier)
	{
		if (identifier != null && identifier.length() != 0)
		{
			Event e = getEvent(identifier);
			if (e == null)
			{
				Logger.debug("countForEvent(" + identifier + ") -> 0");
				return 0;
			} else
			{
				Logger.debug("countForEvent(" + identifier + ") -> " + e.count);
				return e.count;
			}
		} else
		{
			Logger.debug("countForEvent(null) -> 0");
			return 0;
		}
	}

	/**
	 * Unlike countForEvent, this reports how many calendar days had at least one occurrence, as
	 * Event.addOccurence keeps it.
	 */
	public int dailyCountForEvent(String identifier)
	{
		if (identifier != null && identifier.length() != 0)
		{
			Event e = getEvent(identifier);
			if (e == null)
			{
				Logger.debug("dailyCountForEvent(" + identifier + ") -> 0");
				return 0;
			} else
			{
				Logger.debug("dailyCountForEvent(" + identifier + ") -> " + e.dailyCount);
				return e.dailyCount;
			}
		} else
		{
			Logger.debug("dailyCountForEvent(null) -> 0");
			return 0;
		}
	}

	public long lastTimeForEvent(String identifier)
	{
		if (identifier != null && identifier.length() != 0)
		{
			Event e = getEvent(identifier);

			// A missing event returns 0, which cannot be told apart from a last time at the epoch.
			if (e == null)
			{
				Logger.debug("lastTimeForEvent(" + identifier + ") -> 0");
				return 0;
			} else
			{
				Logger.debug("lastTimeForEvent(" + identifier + ") -> " + e.lastOccuded.getTime());
				return e.lastOccuded.getTime();
			}
		} else
		{
			Logger.debug("lastTimeForEvent(null) -> 0");
			return 0;
		}
	}

	public long firstTimeForEvent(String identifier)
	{
		if (identifier != null && identifier.length() != 0)
		{
			Event e = getEvent(identifier);

			if (e == null)
			{
				Logger.debug("firstTimeForEvent(" + identifier + ") -> 0");
				return 0;
			} else
			{
				Logger.debug("firstTimeForEvent(" + identifier + ") -> " + e.firstOccuded.getTime());
				return e.firstOccuded.getTime();
			}
		} else
		{
			Logger.debug("firstTimeForEvent(null) -> 0");
			return 0;
		}
	}

	// eventPassedTime('user.loggedIn', 86400) for one day for example
	public boolean eventPassedTime(String identifier, long seconds)
	{
		if (identifier != null && identifier.length() != 0)
		{
			Event e = getEvent(identifier);

			if (e == null)
				Logger.debug("eventPassedTime(" + identifier + ") -> false");
			else
			{
				try
				{
					// Seconds become milliseconds, so 86400 gives 86400000, and the result is true
					// once now reaches lastOccuded plus that span. A zero or negative value makes
					// the TTL constructor throw, which is logged and gives false.
					TTL timeEvery = new TTL(seconds * 1000);

					if (timeEvery.isAliveFromDate(e.lastOccuded))
					{
						Logger.debug("eventPassedTime(" + identifier + ") -> true");
						return true;
					}
				} catch (Exception pe)
				{
					Logger.error("Wrong TTL: " + pe.getMessage(), pe);
				}

				Logger.debug("eventPassedTime(" + identifier + ") -> false");
				return false;
			}
		} else
			Logger.debug("eventPassedTime(null) -> false");

		return false;
	}

	// eventPassedCallendar('user.loggedIn', 'D') once the calendar day of the
	// last occurence is over (relative to timezone)
	public boolean eventPassedCallendar(String identifier, String periodUnit)
	{
		if (identifier != null && identifier.length() != 0 && periodUnit != null && periodUnit.length() != 0)
		{
			Event e = getEvent(identifier);

			if (e == null)
				Logger.debug("eventPassedCallendar(" + identifier + "," + periodUnit + ") -> false");
			else
			{
				try
				{
					// The unit is parsed as a TTL string: a letter such as D gives a calendar
					// period in the default time zone, and a digits-only string gives
					// milliseconds. An unknown letter throws, which is logged and gives false.
					TTL timeUnits = new TTL(periodUnit);

					// With D and a last occurrence at 18:30, this becomes true from the next local
					// midnight.
					if (timeUnits.isAliveFromDate(e.lastOccuded))
					{
						Logger.debug("eventPassedCallendar(" + identifier + "," + periodUnit + ") -> true");
						return true;
					}
				} catch (Exception pe)
				{
					Logger.error("Wrong TTL: " + pe.getMessage(), pe);
				}

				Logger.debug("eventPassedCallendar(" + identifier + "," + periodUnit + ") -> false");
				return false;
			}
		} else
			Logger.debug("eventPassedCallendar(null,null) -> false");

		return false;
	}

	@Override
	public int getState()
	{
		return changeState.get();
	}

	@Override
	public HashMap<String, Event> getData()
	{
		readLock.lock();

		try
		{
			// Returns a shallow copy taken under the read lock, so callers may iterate it while
			// other threads change the live map.
			return new HashMap<String, Event>(events);
		} finally
		{
			readLock.unlock();
		}
	}

	/**
	 * The file name handed to the storage through SyncedDataProvider.
	 */
	@Override
	public String getFileName()
	{
		return EVENTS_FILE_NAME;
	}
}
