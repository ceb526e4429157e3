/*
 * Runs each task on a fresh thread, or after a delay on a one-shot Timer, and returns a handle
 * that stops it.
 */
package com.fast.schedules;

import com.fast.IDisposable;

import java.util.Timer;
import java.util.TimerTask;

public class ThreadScheduler implements IScheduler {

    @Override
    public IDisposable schedule(Runnable action) {

        // Every call starts a new thread; with a null action that thread exits at once.
        Thread thread = new Thread(() -> {
            if (action != null) action.run();
        });
        thread.start();

        return new IDisposable() {

            @Override
            public void close() {
                // Interrupting only sets a flag, so an action that neither checks it nor blocks
                // interruptibly runs to its end.
                thread.interrupt();
            }

            @Override
            public boolean isDispose() {
                return thread.isInterrupted();
            }

        };
    }

    @Override
    public IDisposable schedule(long delay, Runnable action) {

        // One Timer, and so one background thread, per delayed task, cancelled after its run.
        Timer timer = new Timer();
        // delay is in milliseconds, and a negative value makes Timer throw
        // IllegalArgumentException.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    if (action != null) action.run();
                } finally {
                    // Cancelling in finally frees the timer's thread whether the action returns or
                    // throws.
                    timer.cancel();
                }
            }
        }, delay);

        return new IDisposable() {

            private boolean _isDispose ;

            @Override
            public void close() {
                // Called before the delay elapses, this drops the task; after the task has run, it
                // changes nothing further.
                timer.cancel();
                _isDispose = true;
            }

            @Override
            public boolean isDispose() {
                return _isDispose;
            }

        };

    }


}
