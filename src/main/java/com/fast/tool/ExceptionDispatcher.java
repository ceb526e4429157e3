/*
 * Routes exceptions through an ordered list of processors held by a shared instance that
 * dispatcher() creates on first use. Constructing a dispatcher registers a processor that forwards
 * UXException data to an optional WaitResult callback. It also installs a default
 * uncaught-exception handler that chains to the handler set before it. Exceptions from
 * handle(Throwable) or from that handler are wrapped in ExceptionData and passed to processors in
 * list order until one marks the data handled. StoreProcessor writes each stack trace to a capped
 * directory and can upload and delete earlier files when it is constructed.
 */
package com.fast.tool;

import com.fast.log.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

public class ExceptionDispatcher
{

    /**
     * Receives UXException data from UXExceptionProcessor on whichever thread ran process; for
     * uncaught exceptions that is the separate Uncaught-Exception thread.
     */
    public interface WaitResult
    {
        void waitResult(ExceptionData data);
    }

    /**
     * Called once per dispatched exception, in list order; calling data.handle() keeps every
     * processor after this one from seeing it.
     */
    public interface ExceptionProcessor
    {
        void onProcess(ExceptionData data);
    }

    /**
     * Invoked when the processor is added through add or addFirst, and again for every
     * RebootProcessor when process receives a null throwable.
     */
    public interface RebootProcessor
    {
        void onReboot();
    }

    /**
     * Created by the first dispatcher() call; constructing it is what installs the
     * uncaught-exception handler.
     */
    private static ExceptionDispatcher _dispatcher;

    private WaitResult _waitResult;

    /**
     * Synchronized, so concurrent first calls create only one instance and install the handler
     * only once through this path.
     */
    public synchronized static ExceptionDispatcher dispatcher()
    {
        if (_dispatcher == null)
            _dispatcher = new ExceptionDispatcher();
        return _dispatcher;
    }

    /**
     * Reports a caught exception with isUncaught false; a null argument instead makes every
     * RebootProcessor run onReboot.
     */
    public static void handle(Throwable e)
    {
        dispatcher().process(e);
    }

    /**
     * Produces the full printStackTrace text, including causes; StoreProcessor both hashes it for
     * a file name and writes it out.
     */
    public static String toString(Throwable e)
    {
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    /**
     * Unchecked, so ux(...) results can be thrown without being declared; UXExceptionProcessor
     * singles this type out for the WaitResult callback.
     */
    public static class UXException extends RuntimeException
    {
        public UXException(String s)
        {
            super(s);
        }

        public UXException(String s, Throwable throwable)
        {
            super(s, throwable);
        }
    }

    /**
     * Returns the exception without throwing it; callers write throw ux(...).
     */
    public static RuntimeException ux(String message)
    {
        return new UXException(message);
    }

    public static RuntimeException ux(String message, Throwable e)
    {
        return new UXException(message, e);
    }

    /**
     * Non-static inner class, so each instance belongs to a dispatcher; the handled flag is its
     * only changing state and process reads it before each processor.
     */
    public class ExceptionData
    {
        private boolean _isHandle = false;
        private boolean _isUncaught = false;
        private Throwable _e;

        public boolean isHandle()
        {
            return _isHandle;
        }

        public void handle()
        {
            _isHandle = true;
        }

        public boolean isUncaught()
        {
            return _isUncaught;
        }

        public Throwable exception()
        {
            return _e;
        }

        public ExceptionData(Throwable e, boolean isUncaught)
        {
            _e = e;
            _isUncaught = isUncaught;
        }
    }

    /**
     * limit() caps how many stored files one pass attempts (unbounded by default). A delay at or
     * below zero makes initUploader use Sync.work instead of Sync.delay. canUpload() returning
     * false skips the pass.
     */
    public static abstract class ExceptionUploader
    {
        /**
         * Return true only when the file may be deleted; upload removes each file for which this
         * is true.
         */
        public abstract boolean upload(File file);

        public int limit()
        {
            return Integer.MAX_VALUE;
        }

        public long delay()
        {
            return -1;
        }

        public boolean canUpload()
        {
            return true;
        }
    }

    /**
     * Acts only on UXException and only when a WaitResult is set; it never marks data handled, so
     * later processors still run.
     */
    public class UXExceptionProcessor implements ExceptionProcessor
    {

        public void onProcess(ExceptionData data)
        {
            if (data.exception() instanceof UXException && _waitResult != null)
            {
                _waitResult.waitResult(data);
            }
        }
    }

    /**
     * Writes each exception's device info and stack trace to a file in _dir, keeping at most
     * _limit entries; the uploader constructors also start a pass over files already there.
     */
    public static class StoreProcessor
            implements
                ExceptionDispatcher.ExceptionProcessor,
                RebootProcessor
    {

        private File _dir;
        private int _limit;

        /**
         * The uploader must not be null because it is consulted immediately, so the pass covers
         * files stored before this construction.
         */
        public StoreProcessor(File dir, ExceptionUploader uploader)
        {
            this(dir);
            initUploader(uploader);
        }

        public StoreProcessor(File dir, int limit, ExceptionUploader uploader)
        {
            this(dir, limit);
            initUploader(uploader);
        }

        /**
         * Defaults to a cap of 15 stored entries.
         */
        public StoreProcessor(File dir)
        {
            this(dir, 15);
        }

        public StoreProcessor(File dir, int limit)
        {
            _dir = dir;
            _limit = limit;
        }

        private void initUploader(ExceptionUploader uploader)
        {
            if (!uploader.canUpload())
                return;
            // Snapshot taken now, so files written later are not part of this pass; a null listing
            // (no such directory or an I/O error) or an empty one starts nothing.
            File[] files = _dir.listFiles();
            if (files != null && files.length > 0)
            {
                // Both branches run the same pass and report its success count to
                // onUploadCompleted; only the scheduling call differs.
                if (uploader.delay() > 0)
                    Sync.delay(() -> onUploadCompleted(
                            upload(uploader, files)), uploader.delay(),
                            "Exception-Uploader");
                else
                    Sync.work(() -> onUploadCompleted(upload(uploader, files)),
                            "Exception-Uploader");
            }
        }

        /**
         * Empty hook that receives the number of files uploaded and deleted; being
         * package-private, it can only be overridden from this package.
         */
        void onUploadCompleted(int suc)
        {

        }

        /**
         * i counts attempts, not successes: with limit 3 and files a, b, c, d where b fails, a, b
         * and c are tried, a and c are deleted, and 2 is returned.
         */
        int upload(ExceptionUploader uploader, File[] files)
        {
            int limit = uploader.limit();
            int i = 0;
            int suc = 0;
            for (File file : files)
            {
                if (i < limit)
                {
                    if(uploader.upload(file)) {
                        ++suc;
                        // The delete result is not checked; a file that stays in the directory
                        // still counts toward _limit.
                        file.delete();
                    }
                    ++i;
                }
                else
                    break;
            }
            return suc;
        }

        /**
         * Subclass hook: each entry is written as a key:value line before the stack trace, in
         * HashMap iteration order.
         */
        public void collectDeviceInfo(Map<String, String> info)
        {

        }

        private void withWriter(ExceptionData data)
        {
            // Locking on one shared class object serializes writes from every StoreProcessor in
            // the process, while the FileLock below guards the file against other processes.
            synchronized (FileFilter.class)
            {
                BufferedWriter writer = null;
                FileLock lock = null;
                try
                {
                    File file = getStoreFile(data);
                    // Null means the directory is full, so this exception is dropped without
                    // writing.
                    if (file == null) return;
                    IO.create(file);
                    // Opened without append, so an existing file with the same name is truncated
                    // and rewritten.
                    FileOutputStream out = new FileOutputStream(file);
                    lock = out.getChannel().lock();
                    writer = IO.writer(out);
                    writer(data, writer);
                }
                catch (IOException e)
                {
                    // Write failures are only printed; they are not rethrown and do not stop later
                    // processors.
                    e.printStackTrace();
                }
                finally
                {
                    try
                    {
                        if (lock != null) lock.release();
                        if (writer != null) writer.close();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }

        private File getStoreFile(ExceptionData data)
        {
            // Counts every entry in _dir, including ones not written here; with the default limit
            // of 15, once 15 entries exist nothing is written, even a trace whose name already
            // exists.
            String[] list = _dir.list();
            if (list != null && list.length >= _limit)
                return null;
            String exception = ExceptionDispatcher.toString(data.exception());
            // The name is the Digest.md5 of the whole stack-trace text, so an identical trace
            // reuses its file instead of taking a new slot.
            return new File(_dir, Digest.md5(exception));
        }

        private void writer(ExceptionData data, BufferedWriter writer)
                throws IOException
        {
            String exception = ExceptionDispatcher.toString(data.exception());
            Map<String, String> info = new HashMap<>();
            collectDeviceInfo(info);
            for (String key : info.keySet())
            {
                // The \r\n separator is written explicitly, whatever the platform's line ending.
                writer.write(key + ":" + info.get(key) + "\r\n");
            }
            writer.write(exception);
        }

        @Override
        public void onProcess(ExceptionData data)
        {
            // Never calls data.handle(), so processors after this one still run.
            withWriter(data);
        }

        @Override
        public void onReboot()
        {

        }
    }

    /**
     * When true, the uncaught handler logs the throwable through Log before processing it.
     */
    private boolean _isPrint = false;
    /**
     * When true, the crashing thread blocks until the Uncaught-Exception thread has processed the
     * throwable and the previous handler has returned.
     */
    private boolean _isWait = false;

    /**
     * Registers UX forwarding first, then installs the handler; each RebootProcessor gets onReboot
     * as it is added.
     */
    public ExceptionDispatcher()
    {
        // _processors is already set here because field initializers run before constructor code,
        // even though the field is declared further down.
        add(new UXExceptionProcessor());
        handle();
    }

    public ExceptionDispatcher print(boolean isPrint)
    {
        _isPrint = isPrint;
        return this;
    }

    public ExceptionDispatcher setWait(boolean isWait)
    {
        _isWait = isWait;
        return this;
    }

    public ExceptionDispatcher waitResult(WaitResult waitResult)
    {
        _waitResult = waitResult;
        return this;
    }

    public ExceptionDispatcher add(ExceptionProcessor processor)
    {
        _processors.add(processor);
        // onReboot runs synchronously inside add, on the caller's thread.
        if (processor instanceof RebootProcessor)
            ((RebootProcessor) processor).onReboot();
        return this;
    }

    public ExceptionDispatcher addFirst(ExceptionProcessor processor)
    {
        // Index 0 places it ahead of every processor already present, including the UX forwarder,
        // so it can mark data handled before they run.
        _processors.add(0, processor);
        if (processor instanceof RebootProcessor)
            ((RebootProcessor) processor).onReboot();
        return this;
    }

    /**
     * Uses the Log channel named UncaughtException; it is reached only after print(true).
     */
    private void printThrowable(Throwable e)
    {
        Log.get("UncaughtException").error(e);
    }

    private List<ExceptionProcessor> _processors = new ArrayList<>();

    /**
     * Removes the first element equal to the argument; a processor not in the list is ignored.
     */
    public void remove(ExceptionProcessor processor)
    {
        _processors.remove(processor);
    }

    private void process(Throwable e)
    {
        process(e, false);
    }

    /**
     * The handled check comes before each processor, so a processor that calls handle() still
     * finishes and only later ones are skipped.
     */
    private void process(Throwable e, boolean isUncaught)
    {
        if (e != null)
        {
            ExceptionData data = new ExceptionData(e, isUncaught);
            for (ExceptionProcessor processor : _processors)
            {
                if (data.isHandle()) return;
                processor.onProcess(data);
            }
        }
        else
        {
            for (ExceptionProcessor processor : _processors)
            {
                if (processor instanceof RebootProcessor)
                    ((RebootProcessor) processor).onReboot();
            }
        }
    }

    private void handle()
    {
        // Captured once when the handler is installed; the new handler calls it after processing,
        // so the earlier handler still runs.
        Thread.UncaughtExceptionHandler handler = Thread
                .getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) ->
        {
            CountDownLatch downLatch = new CountDownLatch(1);
            // Processing runs on a new thread named Uncaught-Exception; countDown comes last,
            // after the previous handler returns.
            new Thread(() ->
            {
                if (_isPrint) printThrowable(throwable);
                process(throwable, true);
                if (handler != null)
                    handler.uncaughtException(thread, throwable);
                downLatch.countDown();
            }, "Uncaught-Exception").start();
            // Without waiting, the crashing thread returns at once while processing continues on
            // the other thread.
            if (_isWait)
            {
                try
                {
                    downLatch.await();
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }
        });
    }

}
