/*
 * Evaluates JEXL expressions in a context that holds the event center as C, the parameters as P,
 * and every object registered through addObject, and gives the result as a string or a boolean.
 * The single instance is created on the first getInstance call with a non-null context. Registered
 * objects live in a map guarded by its own monitor and are copied into a fresh context on each
 * evaluation.
 */
package com.galvenor.appgratis.core.events;

import android.content.Context;

import com.galvenor.appgratis.core.Logger;
import com.galvenor.appgratis.core.parameters.Parameters;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.jexl2.Expression;
import org.apache.commons.jexl2.JexlContext;
import org.apache.commons.jexl2.JexlEngine;
import org.apache.commons.jexl2.JexlException;
import org.apache.commons.jexl2.MapContext;

public class ConditionExecutor
{

	private static ConditionExecutor instance = null;

	private EventCenter eventCenter;

	private Parameters parameters;

	private Map<String, Object> objects;

	private ConditionExecutor(Context c)
	{
		objects = new HashMap<String, Object>();

		eventCenter = EventCenter.getInstance(c);
		parameters = Parameters.getInstance(c);
	}

	public static synchronized ConditionExecutor getInstance(Context c)
	{
		// A null context before the first creation returns null; once the instance exists, the
		// context argument is ignored.
		if (instance == null && c != null)
			instance = new ConditionExecutor(c);

		return instance;
	}

	public void addObject(String name, Object obj)
	{
		// A null or empty name, or a null object, is only logged; a repeated name replaces the
		// earlier object.
		if (name != null && name.length() != 0 && obj != null)
			synchronized (objects)
			{
				objects.put(name, obj);
			}
		else
			Logger.error("Error adding an object to ConditionExecutor.");
	}

	/**
	 * Returns true only when the result text parses as "true", ignoring case. Empty input, errors
	 * and null results give false; a cancelled evaluation throws InterruptedException.
	 */
	public boolean resolve(String expression) throws InterruptedException
	{
		boolean val = false;

		if (expression != null && expression.length() != 0)
		{
			try
			{
				// An empty expression never reaches execute, which would throw
				// NullPointerException for it.
				val = Boolean.parseBoolean(execute(expression));
			} catch (InterruptedException e)
			{
				// A cancelled evaluation reaches the caller.
				throw e;
			} catch (Exception e)
			{
				Logger.error("JEXL error: " + e.getMessage(), e);
			}
		}

		return val;
	}

	public String execute(String expression) throws InterruptedException
	{
		if (expression == null || expression.length() == 0)
			throw new NullPointerException("Null expression");

		try
		{
			JexlEngine jexl = new JexlEngine();
			Expression e = jexl.createExpression(expression);

			// create a context and add data
			JexlContext jc = new MapContext();

			jc.set("C", eventCenter);
			jc.set("P", parameters);

			// Objects are set after C and P, so an object registered under either name replaces it
			// in this context.
			synchronized (objects)
			{
				for (String name : objects.keySet())
				{
					jc.set(name, objects.get(name));
				}
			}

			Object res = e.evaluate(jc);

			// A null evaluation result makes toString throw; the generic catch below logs that and
			// null is returned.
			return res.toString();
		} catch (JexlException jexle)
		{
			// a cancelled evaluation is reported as an interruption
			if ("org.apache.commons.jexl2.JexlException$Cancel".equals(jexle
					.getClass().getName()))
			{
				// The cancel subclass is matched by its runtime class name and becomes an
				// InterruptedException, which resolve passes on to its caller.
				throw new InterruptedException(jexle.getMessage());
			} else
			{
				Logger.error("JEXL error: " + jexle.getMessage(), jexle);
			}
		} catch (Exception e)
		{
			Logger.error("JEXL error: " + e.getMessage(), e);
		}

		return null;
	}
}
