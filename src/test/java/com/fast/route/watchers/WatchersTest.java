/*
 * Checks the file watchers. A changed config file is reparsed and reported while other files in
 * the folder are ignored, and an exception thrown by the listener does not stop the watch. A jar
 * moved into a watched folder yields a class loader that reads it. Also checks that UriContext
 * returns the URI it was given.
 */
package com.fast.route.watchers;

import com.fast.Uri;
import com.fast.route.UriContext;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.jupiter.api.Assertions.*;

class WatchersTest
{
    @Test
    void changedConfigFileIsReparsed(@TempDir File dir) throws Exception
    {
        File file = new File(dir, "app.properties");
        Files.writeString(file.toPath(), "a=1\n");
        List<Object> seen = new CopyOnWriteArrayList<>();
        AtomicBoolean failed = new AtomicBoolean();
        // The wildcard watcher is cast to Watcher<Object> so a listener can be registered.
        Watcher<?> watcher = Watchers.config(file);
        ((Watcher<Object>) watcher).watch((behavior, name, result) -> {
            // The first change fails in the listener; the watch goes on to the next one.
            if (failed.compareAndSet(false, true))
                throw new IOException("busy");
            seen.add(name + ":" + (result != null));
        });
        // Gives the watch time to register before files change.
        Thread.sleep(200);
        // A change to another file must not reach the listener; only app.properties entries are
        // expected.
        Files.writeString(new File(dir, "other.txt").toPath(), "x");
        Files.writeString(file.toPath(), "a=2\n");
        // Waits up to 5 s for the first change to reach the listener and throw.
        for (int i = 0; i < 50 && !failed.get(); i++) Thread.sleep(100);
        Thread.sleep(200);
        Files.writeString(file.toPath(), "a=3\n");
        for (int i = 0; i < 50 && seen.isEmpty(); i++) Thread.sleep(100);
        watcher.cancel();
        assertFalse(seen.isEmpty());
        assertTrue(seen.stream().allMatch("app.properties:true"::equals), seen.toString());
    }

    @Test
    void newJarInAWatchedFolderGivesALoader(@TempDir File dir) throws Exception
    {
        List<ClassLoader> loaders = new CopyOnWriteArrayList<>();
        Watcher<ClassLoader> watcher = Watchers.loader(dir);
        watcher.watch((behavior, name, loader) -> { if (loader != null) loaders.add(loader); });
        Thread.sleep(200);
        // The jar is written outside the folder and then moved in, so the watched folder only ever
        // sees the finished file.
        File jar = new File(dir.getParentFile(), dir.getName() + "-plugin.jar");
        try (java.util.jar.JarOutputStream out = new java.util.jar.JarOutputStream(new java.io.FileOutputStream(jar)))
        {
            out.putNextEntry(new java.util.zip.ZipEntry("plugin.txt"));
            out.write("loaded".getBytes());
        }
        Files.move(jar.toPath(), new File(dir, "plugin.jar").toPath());
        for (int i = 0; i < 50 && loaders.isEmpty(); i++) Thread.sleep(100);
        watcher.cancel();
        assertFalse(loaders.isEmpty());
        // The newest loader serves plugin.txt from the moved-in jar.
        assertEquals("loaded", new String(loaders.get(loaders.size() - 1).getResourceAsStream("plugin.txt").readAllBytes()));
    }

    @Test
    void uriContextKeepsItsUri()
    {
        // The context returns the URI it was created from.
        assertEquals("app://home", UriContext.get(new Uri("app://home")).uri().toString());
    }
}
