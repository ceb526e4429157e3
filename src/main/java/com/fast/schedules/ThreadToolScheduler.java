/*
 * Runs tasks on one shared pool of num core threads, with delays in milliseconds.
 */
package com.fast.schedules;

import com.fast.IDisposable;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ThreadToolScheduler implements IScheduler  {
    private ScheduledExecutorService service;



    public ThreadToolScheduler(int num) {
        // A negative num makes newScheduledThreadPool throw IllegalArgumentException.
        service = Executors.newScheduledThreadPool(num);
    }

    @Override
    public IDisposable schedule(Runnable action) {
        // The returned Future is dropped, so the handle given back cannot cancel the task.
        service.submit(action);
        return IDisposable.Empty;
    }

    @Override
    public IDisposable schedule(long delay, Runnable action) {
        service.schedule(action, delay, TimeUnit.MILLISECONDS);
        return IDisposable.Empty;
    }

}
