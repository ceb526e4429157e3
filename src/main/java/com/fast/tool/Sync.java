/*
 * Runs work on other threads and lets callers wait for it. start, run and work launch plain
 * threads, delay uses a one-shot Timer, and TaskExecutor hands work to an IScheduler. In
 * WaitCaller and its subclasses, one thread runs call() while another blocks until completion, and
 * a recorded failure comes back as SyncException; SyncCaller hands back a value or an error
 * through notice. Serial groups Tasks and first waits for an optional predecessor Serial. It then
 * schedules each task, and sync counts completions on a CountDownLatch and gathers every failure
 * into one SyncException.
 */
package com.fast.tool;

import com.fast.Action;
import com.fast.Caller;
import com.fast.IDisposable;
import com.fast.Run;
import com.fast.Verifier;
import com.fast.schedules.IScheduler;
import com.fast.schedules.ThreadScheduler;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class Sync
{
    /**
     * Holds several failures at once. Each one is added as suppressed, and the PrintWriter form of
     * printStackTrace prints each failure's trace in turn after a blank line, in place of this
     * exception's own trace.
     */
    public static class ComplexException extends Exception
    {
        private Throwable[] _throwables;

        public ComplexException(Throwable... throwables)
        {
            _throwables = throwables;
            for (Throwable e : throwables)
                addSuppressed(e);
        }

        @Override
        public void printStackTrace(PrintWriter printWriter)
        {
            for (Throwable e : _throwables)
            {
                printWriter.println();
                e.printStackTrace(printWriter);
            }
        }
    }

    public static class SyncException extends Exception
    {
        public SyncException(String s)
        {
            super(s);
        }

        public SyncException(String s, Throwable throwable)
        {
            super(s, throwable);
        }

        public SyncException(Throwable throwable)
        {
            super(throwable);
        }

        /**
         * Wraps several failures in a ComplexException cause. With a single Throwable argument
         * Java picks the Throwable constructor above, since overloads without varargs win; this
         * one is reached with an array, as Serial.sync passes.
         */
        public SyncException(Throwable... throwables)
        {
            super(new ComplexException(throwables));
        }
    }


    /**
     * Failures are printed, not rethrown. The thread is not a daemon, so it keeps the JVM alive
     * until action ends.
     */
    public static void start(final Action action)
    {
        run(()->
        {
            try
            {
                action.execute();
            }
            catch (Throwable throwable)
            {
                throwable.printStackTrace();
            }
        });
    }

    public static void start(String name, final Action action)
    {
        run(()->
        {
            try
            {
                action.execute();
            }
            catch (Throwable throwable)
            {
                throwable.printStackTrace();
            }
        }, name);
    }

    public static <T extends Runnable> T run(T runnable)
    {
        new Thread(runnable).start();
        return runnable;
    }

    /**
     * Like run, but the thread is a daemon, so it does not keep the JVM running once the other
     * threads have ended. The runnable is returned so the caller keeps a handle, such as a
     * WaitCaller to wait on.
     */
    public static <T extends Runnable> T work(T runnable)
    {
        Thread thread = new Thread(runnable);
        thread.setDaemon(true);
        thread.start();
        return runnable;
    }

    public static <T extends Runnable> T run(T runnable, String name)
    {
        new Thread(runnable, name).start();
        return runnable;
    }

    public static <T extends Runnable> T work(T runnable, String name)
    {
        Thread thread = new Thread(runnable, name);
        thread.setDaemon(true);
        thread.start();
        return runnable;
    }

    /**
     * Each call creates its own Timer with its own thread, cancelled after the single run or by
     * close.
     */
    public static IDisposable delay(final Runnable runnable, long delay)
    {
        final Timer timer = new Timer();
        timer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                try
                {
                    runnable.run();
                }
                finally
                {
                    // Runs even when runnable throws, so the Timer's non-daemon thread stops
                    // instead of lingering.
                    timer.cancel();
                }
            }
        },
                       delay);

        return new IDisposable()
        {
            private boolean _isCancel = false;

            @Override
            public void close()
            {
                // Cancelling stops a run that has not started yet but does not interrupt one
                // already in progress. _isCancel is set only here, so isDispose stays false after
                // a normal run.
                timer.cancel();
                _isCancel = true;
            }

            @Override
            public boolean isDispose()
            {
                return _isCancel;
            }
        };
    }

    public static IDisposable delay(final Runnable runnable, long delay, String name)
    {
        final Timer timer = new Timer(name);
        timer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                try
                {
                    runnable.run();
                }
                finally
                {
                    timer.cancel();
                }
            }
        },
                       delay);

        return new IDisposable()
        {
            private boolean _isCancel = false;

            @Override
            public void close()
            {
                timer.cancel();
                _isCancel = true;
            }

            @Override
            public boolean isDispose()
            {
                return _isCancel;
            }
        };
    }

    /**
     * An interrupt ends the sleep early; it is printed and not passed on.
     */
    public static void sleep(long timeout)
    {
        try
        {
            Thread.sleep(timeout);
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Completion here means complete() called count times, not the end of call(). With count 2, an
     * unlimited wait returns only after two complete() calls. A failure in call is recorded for
     * waitFor to throw.
     */
    public static abstract class DownLatchCaller extends WaitCaller
    {
        private CountDownLatch _latch;

        public DownLatchCaller(int count)
        {
            _latch = new CountDownLatch(count);
        }

        public void complete()
        {
            _latch.countDown();
        }

        @Override
        public void run()
        {
            try
            {
                call();
            }
            catch (Throwable e)
            {
                setException(e);
            }
        }

        @Override
        protected void waitCompleted(long timeout) throws InterruptedException
        {
            // A timed await returns when the time runs out even if the latch has not reached zero;
            // waitFor then only checks for a recorded failure.
            if (timeout > 0)
                _latch.await(timeout, TimeUnit.MILLISECONDS);
            else
                _latch.await();
        }
    }

    /**
     * complete wakes one thread waiting on this object, or lets a later wait return at once.
     */
    public static abstract class NotifyCaller extends WaitCaller
    {
        public void complete()
        {
            synchronized (this)
            {
                _done = true;
                notify();
            }
        }

        /**
         * run records a failure from call but does not set _done, so waiters stay blocked until
         * complete is called.
         */
        @Override
        public void run()
        {
            try
            {
                call();
            }
            catch (Throwable e)
            {
                setException(e);
            }
        }
    }

    /**
     * One thread computes and calls a notice variant while another blocks in waitFor. The _noticed
     * flag is set under the same lock as the wait, so a notice that comes first is not lost.
     */
    public static abstract class SyncCaller<T> implements Runnable
    {
        private T         res;
        private Throwable e;
        private boolean   _noticed;

        public void notice()
        {
            synchronized (this)
            {
                _noticed = true;
                notify();
            }
        }

        /**
         * res is stored before the lock is taken. The synchronized block that follows publishes it
         * to the waiter, which reads it after leaving its own synchronized block.
         */
        public void notice(T r)
        {
            res = r;
            synchronized (this)
            {
                _noticed = true;
                notify();
            }
        }

        public void notice(Throwable e)
        {
            this.e = e;
            synchronized (this)
            {
                _noticed = true;
                notify();
            }
        }

        /**
         * The wait uses the timeout in milliseconds, and 0 means no limit. The value or error
         * comes from whichever notice call was made before waking; a notice made before the wait
         * ends it at once.
         */
        public T waitFor(long timeout) throws Throwable
        {
            synchronized (this)
            {
                if (!_noticed)
                    wait(timeout);
            }
            if (e == null)
                return res;
            else
                throw e;
        }
    }

    /**
     * The worker thread runs run(), which calls call(), keeps any failure, then sets _done and
     * notifies under the object's lock; a waiter uses waitFor or sync. Subclasses override run and
     * waitCompleted to change what counts as done.
     */
    public static abstract class WaitCaller implements Runnable
    {
        private Throwable _e;
        /**
         * protected so that NotifyCaller can set it from complete.
         */
        protected boolean _done;


        public void setException(Throwable e)
        {
            _e = e;
        }

        @Override
        public void run()
        {
            try
            {
                call();
            }
            catch (Throwable e)
            {
                setException(e);
            }
            // _done is set and notified under the lock that waitCompleted holds while it checks
            // _done, so a finish that happens before the wait starts is seen instead of waited
            // for.
            synchronized (this)
            {
                _done = true;
                notify();
            }
        }

        protected abstract void call() throws Throwable;

        public void sync() throws SyncException
        {
            try
            {
                waitFor();
            }
            catch (InterruptedException e)
            {
            }
        }

        public void sync(long timeout) throws SyncException
        {
            try
            {
                waitFor(timeout);
            }
            catch (InterruptedException e)
            {
            }
        }

        /**
         * A timeout of 0 or less waits with no limit; once done it returns at once.
         */
        protected void waitCompleted(long timeout) throws InterruptedException
        {
            synchronized (this)
            {
                if (_done)
                    return;
                if (timeout > 0)
                    wait(timeout);
                else
                    wait();
            }
        }

        /**
         * Waits with no limit, then rethrows any failure kept by setException, wrapped in
         * SyncException.
         */
        public void waitFor() throws InterruptedException, SyncException
        {
            waitCompleted(-1);
            if (_e != null)
                throw new SyncException(_e);
        }

        public void waitFor(long timeout) throws InterruptedException, SyncException
        {
            waitCompleted(timeout);
            if (_e != null)
                throw new SyncException(_e);
        }
    }

    /**
     * call catches failures from exec into this class's own _e, so WaitCaller's failure check
     * never sees them; result and result(timeout) rethrow them after waiting.
     */
    public static abstract class ResultCaller<T> extends WaitCaller
    {
        private T         _res;
        private Throwable _e;

        protected void call()
        {
            try
            {
                _res = exec();
            }
            catch (Throwable e)
            {
                _e = e;
            }
        }

        protected abstract T exec();

        /**
         * The stored failure is checked after waitFor returns.
         */
        public T result() throws InterruptedException, SyncException
        {
            waitFor();
            if (_e != null)
                throw new SyncException(_e);
            return _res;
        }

        public T result(long timeout) throws InterruptedException, SyncException
        {
            waitFor(timeout);
            if (_e != null)
                throw new SyncException(_e);
            return _res;
        }
    }

    public static Serial serial()
    {
        return new Serial();
    }

    public static Serial serial(Run runnable)
    {
        return new Serial().task(runnable);
    }

    public static Serial serial(IScheduler scheduler, Runnable runnable)
    {
        return new Serial().task(scheduler, runnable);
    }

    public static Serial serial(IScheduler scheduler, Run runnable)
    {
        return new Serial().task(scheduler, runnable);
    }

    /**
     * Pairs a Run with the IScheduler that runs it. The scheduler may be left null and filled in
     * by Serial before async, which needs one.
     */
    public static class Task
    {
        private IScheduler _scheduler;
        private Run        _runnable;

        public Task(IScheduler scheduler, Run runnable)
        {
            _scheduler = scheduler;
            _runnable = runnable;
        }

        public Task(Run runnable)
        {
            _runnable = runnable;
        }

        public Task()
        {
        }

        /**
         * With no Run, the exception reaches async's callback like any other failure.
         */
        private void run() throws Throwable
        {
            if (_runnable != null)
                _runnable.run();
            else
                throw new Verifier.NotSupportException("run");
        }

        public void scheduler(IScheduler scheduler)
        {
            _scheduler = scheduler;
        }

        public IScheduler scheduler()
        {
            return _scheduler;
        }

        // The callback gets the error on failure, or null on success
        public final void async(final Caller<Throwable> runnable)
        {
            _scheduler.schedule(()->
                                {
                                    try
                                    {
                                        run();
                                    }
                                    catch (Throwable e)
                                    {
                                        runnable.call(e);
                                        return;
                                    }
                                    runnable.call(null);
                                });
        }

        /**
         * A failure is only printed.
         */
        public final void async()
        {
            async(throwable->
                  {
                      if (throwable != null)
                          throwable.printStackTrace();
                  });
        }
    }

    /**
     * Tasks without their own scheduler get _scheduler, a fresh ThreadScheduler unless replaced.
     * The assignment is stored on the Task, so a later scheduler call on this Serial does not
     * change tasks that have already run once.
     */
    public static class Serial
    {
        private Collection<Task> _tasks     = new ArrayList<Task>();
        /**
         * The single predecessor Serial, whose sync must finish before any task here is scheduled;
         * each after call replaces it.
         */
        private Serial           _after;
        private IScheduler       _scheduler = new ThreadScheduler();

        public Serial task(IScheduler scheduler, final Runnable runnable)
        {
            // Casting the lambda to Run picks the Run overload instead of calling this method
            // again.
            return task(scheduler, (Run) ()->runnable.run());
        }

        public Serial task(final Runnable runnable)
        {
            return task((Run) ()->runnable.run());
        }

        public Serial task(Run run)
        {
            _tasks.add(new Task(run));
            return this;
        }

        public Serial task(IScheduler scheduler, Run run)
        {
            _tasks.add(new Task(scheduler, run));
            return this;
        }

        public Serial scheduler(IScheduler scheduler)
        {
            _scheduler = scheduler;
            return this;
        }

        public Serial after(Serial serial)
        {
            _after = serial;
            return this;
        }

        public Serial after(Run run)
        {
            _after = serial(run);
            return this;
        }

        /**
         * Blocks only for the predecessor. The tasks are then scheduled and not waited for, and
         * their failures are only printed.
         */
        public void run() throws InterruptedException, SyncException
        {
            waitAfter();
            for (Task task : _tasks)
            {
                if (task.scheduler() == null)
                    task.scheduler(_scheduler);
                task.async();
            }
        }

        public void run(long timeout) throws InterruptedException, SyncException
        {
            waitAfter(timeout);
            for (Task task : _tasks)
            {
                if (task.scheduler() == null)
                    task.scheduler(_scheduler);
                task.async();
            }
        }

        private void waitAfter() throws InterruptedException, SyncException
        {
            if (_after != null)
                _after.sync();
        }

        private void waitAfter(long timeout) throws InterruptedException, SyncException
        {
            if (_after != null)
                _after.sync(timeout);
        }

        /**
         * The latch starts at the task count, and each task's callback counts it down once,
         * success or not, so await returns when all have finished; an empty Serial does not block.
         * Failures arrive from several threads, hence the synchronized list, and all of them are
         * thrown together in one SyncException.
         */
        public void sync() throws InterruptedException, SyncException
        {
            waitAfter();

            final CountDownLatch       downLatch = new CountDownLatch(_tasks.size());
            final List<Throwable>      throwables  = Collections.synchronizedList(new ArrayList<Throwable>());
            for (Task task : _tasks)
            {
                if (task.scheduler() == null)
                    task.scheduler(_scheduler);
                task.async(e -> {
                    if (e != null)
                        throwables.add(e);
                    downLatch.countDown();
                });
            }
            downLatch.await();
            if (throwables.size() > 0)
                throw new SyncException(throwables.toArray(new Throwable[0]));
        }

        /**
         * The timeout is one budget for the predecessor and the tasks: with 1000 ms and a
         * predecessor taking 300, the tasks get up to 700. If the predecessor uses it all, or the
         * timeout is 0 or less, false is returned and no task is scheduled. If tasks are still
         * running when time runs out, false is returned, but failures gathered by then are still
         * thrown.
         */
        public boolean sync(long timeout) throws InterruptedException, SyncException
        {
            long start  = System.currentTimeMillis();
            waitAfter(timeout);
            long elapsed = System.currentTimeMillis() - start;
            if (elapsed >= timeout)
                return false;
            final CountDownLatch       downLatch = new CountDownLatch(_tasks.size());
            final List<Throwable>      throwables  = Collections.synchronizedList(new ArrayList<Throwable>());
            for (Task task : _tasks)
            {
                if (task.scheduler() == null)
                    task.scheduler(_scheduler);
                task.async(e -> {
                    if (e != null)
                        throwables.add(e);
                    downLatch.countDown();
                });
            }
            boolean done = downLatch.await(timeout - elapsed, TimeUnit.MILLISECONDS);
            if (throwables.size() > 0)
                throw new SyncException(throwables.toArray(new Throwable[0]));
            return done;
        }
    }

    /**
     * Passes work to one IScheduler; run(Action) prints failures instead of rethrowing them.
     */
    public static class TaskExecutor
    {

        private IScheduler scheduler;

        public TaskExecutor(IScheduler scheduler)
        {
            this.scheduler = scheduler;
        }

        public void run(final Action action)
        {
            run((Runnable) ()->
            {
                try
                {
                    action.execute();
                }
                catch (Throwable throwable)
                {
                    throwable.printStackTrace();
                }
            });
        }

        public <T extends Runnable> T run(T runnable)
        {
            scheduler.schedule(runnable);
            return runnable;
        }

        /**
         * Returns the IDisposable just as the scheduler gives it.
         */
        public IDisposable delay(Runnable runnable, long delay)
        {
            return scheduler.schedule(delay, runnable);
        }
    }

    public static TaskExecutor executor(IScheduler scheduler)
    {
        return new TaskExecutor(scheduler);
    }

    public static TaskExecutor thread()
    {
        // Uses the IScheduler.Thread instance exposed by the interface.
        return new TaskExecutor(IScheduler.Thread);
    }
}
