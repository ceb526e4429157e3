/*
 * Adapts the folder watcher to two higher-level results: a class loader for each changed entry of
 * a directory, or a parsed config for one file. Each adapter wraps a FileWatcher and hands it a
 * Feedback that converts the File into the target type. It then forwards the outcome, with the
 * same behavior and name, to the caller's listener, and cancel is passed straight through. Delete
 * carries a null result, since nothing is left to load or parse.
 */
package com.fast.route.watchers;

import com.fast.Config;
import com.fast.data.json.JSONException;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Paths;

public class Watchers {

    public static Watcher<ClassLoader> loader(File directory) {
        return new LocalClassLoaderWatcher(directory);
    }

    public static Watcher<Config.ConfigProvider> config(File file) {
        return new LocalConfigWatcher(file);
    }

    public static class LocalClassLoaderWatcher extends Watcher<ClassLoader> {
        Watcher<File> watcher;

        /**
         * The adapter itself serves as the enclosing Watcher that the inner FileWatcher requires.
         */
        public LocalClassLoaderWatcher(File directory) {
            this.watcher = new FileWatcher(directory);
        }

        @Override
        public void watch(final Feedback<ClassLoader> feedback) throws IOException {
            watcher.watch(new Feedback<File>() {
                @Override
                public void onResult(Behavior behavior, String name, File file) throws IOException {
                    if (behavior == Behavior.Create) {
                        // Path.toUri ends in a slash when the entry is an existing directory, so
                        // URLClassLoader reads it as a class folder; otherwise the URL is opened
                        // as a JAR. Each Create or Modify builds a new loader, and closing earlier
                        // ones is left to the listener.
                        URLClassLoader result = new URLClassLoader(new URL[]{Paths.get(file.getPath()).toUri().toURL()});
                        feedback.onResult(behavior, name, result);
                    } else if (behavior == Behavior.Delete) {
                        feedback.onResult(behavior, name, null);
                    } else if (behavior == Behavior.Modify) {
                        URLClassLoader result = new URLClassLoader(new URL[]{Paths.get(file.getPath()).toUri().toURL()});
                        feedback.onResult(behavior, name, result);
                    }
                }
            });
        }

        @Override
        public void cancel() throws IOException {
            watcher.cancel();
        }
    }


    static class LocalConfigWatcher extends Watcher<Config.ConfigProvider> {
        Watcher<File> watcher;
        private final String _name;

        /**
         * The WatchService takes only folders, so the file's folder is watched and other entries
         * in it are skipped.
         */
        public LocalConfigWatcher(File file) {
            this._name = file.getName();
            // getAbsoluteFile comes first so that a bare name such as config.json still has a
            // parent folder; a relative File with no directory part would give null from
            // getParentFile.
            this.watcher = new FileWatcher(file.getAbsoluteFile().getParentFile());
        }

        @Override
        public void watch(final Feedback<Config.ConfigProvider> feedback) throws IOException {
            watcher.watch(new Feedback<File>() {
                @Override
                public void onResult(Behavior behavior, String name, File file) throws IOException {
                    // Events for every other entry in the shared folder stop here, so name must
                    // match the file's own name exactly, case included.
                    if (!_name.equals(name)) return;
                    try {
                        if (behavior == Behavior.Create) {
                            // Create and Modify both reparse the whole file into a new provider.
                            feedback.onResult(behavior, name, Config.Factory.file(file));
                        } else if (behavior == Behavior.Delete) {
                            feedback.onResult(behavior, name, null);
                        } else if (behavior == Behavior.Modify) {
                            feedback.onResult(behavior, name, Config.Factory.file(file));
                        }
                    } catch (JSONException e) {
                        // Parse errors are wrapped so they fit the Feedback signature; the watch
                        // reports them and goes on.
                        throw new IOException(e);
                    }
                }
            });
        }

        @Override
        public void cancel() throws IOException {
            watcher.cancel();
        }
    }
}
