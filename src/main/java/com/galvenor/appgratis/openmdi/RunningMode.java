package com.galvenor.appgratis.openmdi;

/**
 * Bit set describing whether and how OpenMDI runs; one instance is shared between the caller of
 * start() and the configuration.
 */
public class RunningMode
{
    /**
     * Works despite coming before the constants, because they are compile-time constants.
     */
    public static final RunningMode DEFAULT = fromFlags(0);

    public static final int NONE = 0x00;
    public static final int RUNNING = 0x01;
    public static final int BYPASS = 0x02;
    public static final int HTTP = 0x04;

    private int flags;

    public RunningMode()
    {
        flags = 0;
    }

    public RunningMode(int flags)
    {
        this.flags = flags;
    }
    
    public int flags()
    {
        return flags;
    }
    
    public void add(RunningMode type)
    {
        add(type.flags);
    }
    
    public void add(int flags)
    {
        this.flags |= flags;
    }
    
    public void remove(RunningMode runningMode)
    {
        remove(runningMode.flags);
    }
    
    public void remove(int flags)
    {
        // Clears only the given bits: flags 0x05, mask 0x04 gives 0x01.
        this.flags ^= (this.flags & flags);
    }
    
    public boolean isNone()
    {
        return flags == NONE;
    }
    
    public boolean isRunning()
    {
        return (flags & RUNNING) == RUNNING;
    }
    
    public boolean isBypass()
    {
        return (flags & BYPASS) == BYPASS;
    }
    
    public boolean isHTTP()
    {
        return (flags & HTTP) == HTTP;
    }
    
    /**
     * Keeps only the three known bits: 0x0F gives 0x07.
     */
    public static RunningMode fromFlags(int flags)
    {
    	RunningMode result = new RunningMode();
        if((flags & RUNNING) == RUNNING)
        {
            result.add(RUNNING);
        }
        if((flags & BYPASS) == BYPASS)
        {
        	result.add(BYPASS);
        }
        if((flags & HTTP) == HTTP)
        {
        	result.add(HTTP);
        }
        return result;
    }

    @Override
    public String toString()
    {
        return String.valueOf(flags);
    }
}
