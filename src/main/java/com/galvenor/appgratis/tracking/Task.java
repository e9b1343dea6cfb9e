/*
 * Holds one deferred call: a method name, the argument values and their runtime classes, all
 * captured when it is built. playTask finds the first method with that name declared on the
 * target's class and invokes it with the stored values. Any failure is logged and wrapped in an
 * ExecutionException.
 */
package com.galvenor.appgratis.tracking;

import com.galvenor.appgratis.core.Logger;

import java.lang.reflect.Method;
import java.security.spec.InvalidParameterSpecException;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class Task
{
    private String methodName;
    private Object[] values;
    private Class<?>[] types;

    public Task(String name, List<?> args) throws NullPointerException, InvalidParameterSpecException
    {
        if (name == null || name.length() == 0)
        {
            throw new NullPointerException("Cannot perform an empty method.");
        }

        if (args == null)
        {
            throw new NullPointerException("Null params for method.");
        }

        this.methodName = name;

        this.types = new Class<?>[args.size()];

        for (int i = 0; i < args.size(); ++i)
        {
            // Classes are read with getClass, so a null argument throws here; getMethod matches by
            // name only, not by these types.
            this.types[i] = args.get(i).getClass();
        }

        this.values = new Object[args.size()];

        for (int i = 0; i < args.size(); ++i)
        {
            this.values[i] = args.get(i);
        }
    }

    private Method getMethod(Class<?> cls) throws NullPointerException, SecurityException, NoSuchMethodException 
    {
        if (cls == null)
        {
            throw new NullPointerException("Empty Class object.");
        }

        // getDeclaredMethods lists only methods declared on that exact class, not inherited ones,
        // and overloads are not told apart; Tracker refuses classes with repeated method names for
        // this reason.
        Method[] methods = cls.getDeclaredMethods();

        for (int i = 0; i < methods.length; ++i)
        {
            if (methods[i].getName().equals(this.methodName))
            {
                return methods[i];
            }
        }

        throw new NoSuchMethodException("Method " + this.methodName + " not found on Class " + cls.getName());
    }

    public void playTask(Object obj) throws ExecutionException
    {
        try
        {
            Method method = this.getMethod(obj.getClass());
            // Reflection unboxes wrapper values, so a stored Long fills a long parameter.
            method.invoke(obj, this.values);
        }
        catch (Exception e)
        {
            Logger.error("playTask error: " + this.methodName + " on class: " + obj);
            throw new ExecutionException(e);
        }
    }
}
