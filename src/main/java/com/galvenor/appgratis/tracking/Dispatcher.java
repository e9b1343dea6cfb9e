/*
 * Runs tracking calls on a background thread. dispatch wraps a method name and its arguments in a
 * Task and queues it. The worker started by start takes tasks in order and plays each one on every
 * tracker in the trackers map, locking the map while it iterates, so code that edits the map must
 * lock on it too. stop only interrupts the worker, and tasks still queued wait for the next start.
 */
package com.galvenor.appgratis.tracking;

import com.galvenor.appgratis.core.Logger;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;

public class Dispatcher
{
    /**
     * Keyed by class, so it holds at most one tracker per class; Tracker edits it while
     * synchronized on the map itself.
     */
    public Map<Class<? extends Tracking>, Tracking> trackers = new HashMap<Class<? extends Tracking>, Tracking>();
    /**
     * Unbounded, so add does not fail for lack of capacity, and tasks queued before start are
     * kept.
     */
    private LinkedBlockingQueue<Task> queue = new LinkedBlockingQueue<Task>();
    private Thread workerThread;
    
    public Dispatcher()
    {
    }
    
    public void start()
    {
        // The previous worker, if any, is stopped first: one worker at a time, so tasks keep
        // their order and stop() ends the tracking.
        stop();
        this.workerThread = new Thread(new Runnable() {
        
            @Override
            public void run()
            {
                while (!Thread.interrupted())
                {
                    Task task = null;
                    
                    try
                    {
                        // Blocks until a task arrives; an interrupt while waiting leaves task
                        // null, and the loop then exits on its next check.
                        task = queue.take();
                    }
                    catch (InterruptedException e) 
                    {
                        // restore the flag so the loop ends
                        Thread.currentThread().interrupt();
                    }
                    
                    if (task != null)
                    {
                        synchronized(Dispatcher.this.trackers)
                        {
                            for (Class<? extends Tracking> trackerClass : Dispatcher.this.trackers.keySet())
                            {
                                Tracking tracker = Dispatcher.this.trackers.get(trackerClass);
                                // A failure on one tracker is logged, and the same task still runs
                                // on the remaining trackers.
                                try
                                {
                                    task.playTask(tracker);
                                }
                                catch (ExecutionException e)
                                {
                                    Logger.error("Task error: " + e.getMessage(), e);
                                }
                            }
                        }
                    }
                }
            }
            
        });
        this.workerThread.start();
    }
    
    public void stop()
    {
        if (this.workerThread != null)
        {
            this.workerThread.interrupt();
        }
    }
    
    /**
     * Any error building the Task becomes a NullPointerException, and any queue error becomes an
     * ArrayStoreException; both keep only the original message. For example, a null argument fails
     * when Task reads its class.
     */
    public void dispatch(String methodName, Object ... args) throws NullPointerException, ArrayStoreException
    {
        Task task;
        
        try
        {
            task = new Task(methodName, Arrays.asList(args));
        }
        catch (Exception e)
        {
            throw new NullPointerException("Cannot create a task: " + e.getMessage());
        }
        
        try
        {
            boolean added = this.queue.add(task);
            if (!added)
            {
                throw new ArrayStoreException("Failed to add a task into the queue.");
            }
        }
        catch (Exception e)
        {
            throw new ArrayStoreException("Add to 'queue': " + e.getMessage());
        }
    }
}
