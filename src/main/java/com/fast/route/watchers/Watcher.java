/*
 * Watches a folder on its own thread and turns file-system events into callbacks. Watcher fixes
 * the contract: watch starts delivery to a Feedback, cancel stops it, and Behavior names the three
 * kinds of change. FileWatcher registers its folder with a WatchService. A background thread then
 * blocks for each batch of events and calls the listener once per entry with the entry's name and,
 * except for Delete, a File resolved against the folder. watch must run before cancel has anything
 * to stop.
 */
package com.fast.route.watchers;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.List;

public abstract class Watcher<TResult> {
    enum Behavior {
        Create,
        Modify,
        Delete
    }

    interface Feedback<TResult> {
        /**
         * Result is null for Delete in the implementations here; listeners must allow for that.
         */
        void onResult(Behavior behavior, String name, TResult result)
                throws MalformedURLException, IOException;
    }

    public abstract void watch(final Feedback<TResult> feedback) throws IOException;

    public abstract void cancel() throws IOException;

    /**
     * Being a non-static inner class, each instance is tied to an enclosing Watcher, such as the
     * subclass that creates it.
     */
    public class FileWatcher extends Watcher<File> {
        private final File file;
        private WatchService watchService;
        private Thread thread;

        public FileWatcher(File file) {
            this.file = file;
        }

        @Override
        public void watch(final Feedback<File> feedback) throws IOException {
            // A null listener leaves nothing registered and starts no thread, so a later cancel
            // does nothing.
            if (feedback == null) return;

            watchService = FileSystems.getDefault().newWatchService();
            Path p = file.toPath();
            p.register(watchService,
                    StandardWatchEventKinds.ENTRY_CREATE,
                    StandardWatchEventKinds.ENTRY_DELETE,
                    StandardWatchEventKinds.ENTRY_MODIFY);
            thread = new Thread(() -> {
                for (; ; ) {
                    try {
                        if (thread.isInterrupted()) break;
                        // take blocks until a key is signalled; an interrupt while waiting throws
                        // InterruptedException, which ends the loop.
                        WatchKey watchKey = watchService.take();
                        List<WatchEvent<?>> events = watchKey.pollEvents();
                        for (WatchEvent<?> event : events) {
                            // The context is the entry's name relative to the watched folder, so
                            // new File(file, name) rebuilds its full path.
                            Path path = (Path) event.context();
                            try {
                                // OVERFLOW is never registered but may still be delivered; it
                                // matches no branch and is skipped.
                                if (event.kind() == StandardWatchEventKinds.ENTRY_CREATE) {
                                    feedback.onResult(Behavior.Create, path.toFile().getName(), new File(file, path.toFile().getName()));
                                } else if (event.kind() == StandardWatchEventKinds.ENTRY_DELETE) {
                                    feedback.onResult(Behavior.Delete, path.toFile().getName(), null);
                                } else if (event.kind() == StandardWatchEventKinds.ENTRY_MODIFY) {
                                    feedback.onResult(Behavior.Modify, path.toFile().getName(), new File(file, path.toFile().getName()));
                                }
                            } catch (IOException e) {
                                // A failing listener is reported and the watch goes on.
                                e.printStackTrace();
                            }
                        }
                        // Without reset the key stays unsignalled and no further events for the
                        // folder would arrive.
                        watchKey.reset();
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            }, "watch service " + file + " thread");
            thread.start();
        }

        @Override
        public void cancel() throws IOException {
            if (watchService != null) {
                watchService.close();
                // The interrupt is what wakes the thread from take.
                thread.interrupt();
            }
        }
    }
}
