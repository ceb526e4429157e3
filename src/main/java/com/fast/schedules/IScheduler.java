/*
 * Schedules a task now or after a delay and returns a disposable handle; Thread is a shared
 * default.
 */
package com.fast.schedules;

import com.fast.IDisposable;

public interface IScheduler {
    public static IScheduler Thread = new ThreadScheduler();

    IDisposable schedule(Runnable action);

    IDisposable schedule(long delay, Runnable action);
}
