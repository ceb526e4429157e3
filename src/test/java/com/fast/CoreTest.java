package com.fast;

import com.fast.archive.ArchiveFile;
import com.fast.file.BinaryFile;
import com.fast.file.BinaryReader;
import com.fast.file.BinaryWriter;
import com.fast.file.ByteConvert;
import com.fast.file.Dict;
import com.fast.locks.Locker;
import com.fast.locks.Locks;
import com.fast.log.ExtendBuilder;
import com.fast.log.Log;
import com.fast.schedules.IScheduler;
import com.fast.schedules.ThreadToolScheduler;
import com.fast.tool.Sync;
import com.fast.tool.Template;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.jar.JarFile;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Tests the library end to end: binary reading and writing, dict and jar round trips, object
 * pools, enum conversion, templates, file logging, keyed locks, delayed and scheduled runs, and
 * waiting callers. Each test builds its own objects. registerGlobal, Log.Default and System.out
 * are shared by the whole process, so the template and log tests change state that later tests can
 * see. Where work runs on other threads, the tests wait on latches or poll with short sleeps up to
 * a fixed limit.
 */
class CoreTest
{
    @Test
    void binaryValuesReadBackAsWritten(@TempDir File dir) throws Exception
    {
        // The values are read back in the order they were written, with the same converter; one
        // width mismatch would shift every later read.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        BinaryWriter writer = new BinaryWriter(out, ByteConvert.Small);
        writer.write((byte) 7);
        writer.write((short) -3);
        writer.write(123456);
        writer.write(9L << 40);
        writer.write(1.5f);
        writer.write(2.25d);
        writer.writeULeb128(300);
        // 300000000 is above 2^28, so it needs all five LEB128 bytes and reaches the reader's last
        // shift of 28, while 300 takes two bytes.
        writer.writeULeb128(300000000);
        // A plain short after the varints shows that readULeb128 stopped on the exact byte.
        writer.write((short) 5);
        BinaryReader reader = new BinaryReader(new ByteArrayInputStream(out.toByteArray()), ByteConvert.Small);
        assertEquals(7, reader.readByte());
        assertEquals(-3, reader.readShort());
        assertEquals(123456, reader.readInt());
        assertEquals(9L << 40, reader.readLong());
        assertEquals(1.5f, reader.readFloat());
        assertEquals(2.25d, reader.readDouble());
        assertEquals(300, reader.readULeb128());
        assertEquals(300000000, reader.readULeb128());
        assertEquals(5, reader.readShort());

        try (RandomAccessFile raf = new RandomAccessFile(new File(dir, "b.bin"), "rw"))
        {
            BinaryFile file = new BinaryFile(raf, ByteConvert.Small);
            file.writeULeb128(300000000);
            file.write(42);
            file.write("hi");
            // Read as signed LEB128, 0x80 then 0x7F give 0 and 127 << 7 = 16256; bit 6 of the last
            // byte is set, so the value is 16256 - 16384 = -128.
            file.write(new byte[]{(byte) 0x80, 0x7F}, 0, 2);
            // The file has one position for both reading and writing, so it must go back to the
            // start before the reads.
            file.seek(0);
            assertEquals(300000000, file.readULeb128());
            assertEquals(42, file.readInt());
            // Reading "hi" as exactly two bytes, with the varint after it, passes only if
            // write(String) added no length or terminator.
            assertEquals("hi", file.readString(2));
            assertEquals(-128, file.readSLeb128());
        }
    }

    @Test
    void dictRoundTripKeepsNestedValues() throws Exception
    {
        Dict dict = new Dict();
        dict.put("a", 1);
        dict.put("s", "x");
        Dict nested = new Dict();
        nested.put("l", 5L);
        dict.put("n", nested);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        dict.save(out);
        Dict read = new Dict();
        read.load(new ByteArrayInputStream(out.toByteArray()));
        // The second argument of get is the default; 1 is compared as an Integer, so the loaded
        // number must keep its int type.
        assertEquals(1, read.get("a", null));
        assertEquals("x", read.get("s", null));
        // lookup follows the keys as a path through nested dicts and returns its first argument
        // when a step is missing; 5L must come back as a Long to be equal.
        assertEquals(5L, read.lookup(null, "n", "l"));
        assertEquals("d", read.lookup("d", "n", "missing"));
    }

    @Test
    void jarIsEditedAndSaved(@TempDir File dir) throws Exception
    {
        File first = new File(dir, "a.jar");
        ArchiveFile jar = ArchiveFile.jar();
        jar.add("x/a.txt", new ByteArrayInputStream("A".getBytes()));
        jar.save(first);
        jar.close();

        File second = new File(dir, "b.jar");
        ArchiveFile edit = ArchiveFile.jar(first);
        assertEquals("A", new String(edit.item("x/a.txt").getInput().readAllBytes()));
        assertNull(edit.item("missing.txt"));
        edit.add("b.txt", new ByteArrayInputStream("B".getBytes()));
        edit.remove(edit.item("x/a.txt"));
        assertNull(edit.item("x/a.txt"));
        edit.save(second);
        edit.close();
        try (JarFile read = new JarFile(second))
        {
            // Exactly one entry is left: the removed file is gone, and no folder entry or manifest
            // was written.
            assertEquals(List.of("b.txt"), Collections.list(read.entries()).stream().map(e -> e.getName()).toList());
        }
    }

    @Test
    void poolsReuseRecycledObjectsAndLimitQueues() throws Exception
    {
        ObjectPool<StringBuilder> pool = new ObjectPool.RefObjectPool<StringBuilder>()
        {
            @Override
            public StringBuilder newInstance(Object... args)
            {
                return new StringBuilder();
            }
        };
        StringBuilder first = pool.get();
        pool.recycle(first);
        // A recycled object is handed out again; the next get finds the pool empty and makes a new
        // one.
        assertSame(first, pool.get());
        assertNotSame(first, pool.get());

        List<Boolean> fresh = new ArrayList<>();
        ObjectPool<Object> queue = new ObjectPool.QueueObjectPool<Object>(1)
        {
            @Override
            public Object newInstance(Object... args)
            {
                return new Object();
            }

            @Override
            public Object setup(Object t, boolean isNew, Object... args)
            {
                fresh.add(isNew);
                return t;
            }
        };
        Object only = queue.get();
        // The queue holds one object: when it is out, a get without a timeout returns null and a
        // timed get throws after 50 ms.
        assertNull(queue.get());
        assertThrows(ObjectPool.TimeoutException.class, () -> queue.get(50L, new Object[0]));
        queue.recycle(only);
        assertSame(only, queue.get(50L, new Object[0]));
        // setup ran once for the new object and once for the reused one; the null get and the
        // timed-out get never reached it.
        assertEquals(List.of(true, false), fresh);

        AtomicBoolean fail = new AtomicBoolean(true);
        ObjectPool<Object> flaky = new ObjectPool.QueueObjectPool<Object>(1)
        {
            @Override
            public Object newInstance(Object... args) throws ObjectPool.PoolException
            {
                // getAndSet makes only the first creation fail; the pool reports that failure as
                // null rather than throwing, and the next get succeeds.
                if (fail.getAndSet(false))
                    throw new ObjectPool.PoolException("busy");
                return new Object();
            }
        };
        assertNull(flaky.get());
        assertNotNull(flaky.get());
    }

    enum Mode
    {
        /**
         * Fast has a body, so its runtime class is an anonymous subclass of Mode, and toString
         * gives "mode" for both constants; conversion must go by name and still find Mode from
         * that default.
         */
        Fast {},
        Slow;

        @Override
        public String toString()
        {
            return "mode";
        }
    }

    @Test
    void enumsConvertByName()
    {
        StringConverter values = StringConverter.map(Map.of("m", "Slow"));
        assertEquals(Mode.Slow, values.get("m", Mode.Fast));
        assertEquals(Mode.Fast, values.value("missing", Mode.Fast));
    }

    @Test
    void templateRendersBoundValues()
    {
        Template template = Template.compile("hello @(name)!");
        template.context().bind("name", "bob");
        assertEquals("hello bob!", template.build());
    }

    @Test
    void templateNestsIfsTakesOptionVariablesAndReportsLexErrors()
    {
        // Registered for every later template in the process; opt prints option k (or none) and
        // the first argument (or noarg).
        Template.TempleteContext.registerGlobal("opt", (c, m) -> m.option("k", "none") + "/" + m.arg(0, "noarg"));
        Template nested = Template.compile("@if(a)A@if(b)B@()@else()E@()!");
        nested.context().bind("a", false);
        nested.context().bind("b", true);
        // a is false, so the outer branch is skipped along with its nested @if(b)B@(); the @else()
        // belongs to the outer @if, which gives E and then the trailing !.
        assertEquals("E!", nested.build());
        Template option = Template.compile("@opt(k:v, 'x') @opt(k:m.a, 'y')");
        // Option values are looked up in the bindings: k:v gives V and k:m.a reads key a of the
        // map under m, so the two calls render V/x and A/y.
        option.context().setBind(new HashMap<>(Map.of("v", "V", "m", Map.of("a", "A"))));
        assertEquals("V/x A/y", option.build());
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setOut(new PrintStream(log));
        // An unclosed quote is reported by printing to System.out rather than by throwing, so the
        // output is captured here and System.out is restored in finally.
        try { Template.compile("a@opt('x)b").build(); } finally { System.setOut(out); }
        assertTrue(log.toString().contains("string include illegal characters end"));
    }

    @Test
    void logWritesFormattedLinesToItsFile(@TempDir File dir) throws Exception
    {
        File file = new File(dir, "app.log");
        Log log = Log.builder("core-test").formatter(new ExtendBuilder.FormatterBlock()
        {
            @Override
            public void define()
            {
                template("<$(msg)>");
            }
        }).writer(new ExtendBuilder.WriterBlock()
        {
            @Override
            public void define()
            {
                file(file);
            }
        }).level(Log.Warn, Log.Error).build();
        // Info is below the Warn and Error levels chosen above, so this line must not reach the
        // file.
        log.i("hidden");
        log.w("started");
        // The write may land after w returns, so the test polls for content for up to 50 × 50 ms,
        // 2.5 seconds.
        for (int i = 0; i < 50 && !(file.exists() && file.length() > 0); i++) Thread.sleep(50);
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        assertTrue(text.contains("<started>"));
        assertFalse(text.contains("<hidden>"));

        // A date-patterned file name moves to the next file when the formatted name changes.
        Log rolling = Log.builder("core-roll").writer(new ExtendBuilder.WriterBlock()
        {
            @Override
            public void define()
            {
                // %tS is the seconds field of the current time, so the file name changes every
                // second.
                file(new File(dir, "roll-%tS.log"));
            }
        }).build();
        rolling.w("one");
        // 1100 ms makes sure the second differs between the two lines, so two roll- files must
        // exist.
        Thread.sleep(1100);
        rolling.w("two");
        for (int i = 0; i < 50 && dir.list((d, n) -> n.startsWith("roll-")).length < 2; i++) Thread.sleep(50);
        assertEquals(2, dir.list((d, n) -> n.startsWith("roll-")).length);

        // Without a level option the shared filter keeps its levels, and plain messages may hold a "%".
        Log.Default.attach(Log.builder("core-plain").build());
        assertTrue(Log.Default.filter(Log.Info, "m"));
        // No assertion follows; the call passes as long as it does not throw.
        new Log.DefaultLog().o(Log.Info, "100% done");
    }

    @Test
    void oneKeyLocksOutOtherThreads() throws Exception
    {
        Locks.LockManager locks = Locks.hash(4);
        Locker locker = locks.lock("k");
        AtomicBoolean other = new AtomicBoolean(true);
        // tryLock runs on another thread and must fail while this thread holds k; join makes sure
        // other is set before it is read.
        Thread thread = new Thread(() -> other.set(locks.require("k").tryLock()));
        thread.start();
        thread.join();
        assertFalse(other.get());
        locker.unlock();
        assertTrue(locks.require("k").tryLock());
        assertNotNull(Locks.hash(3).require(new Object()
        {
            @Override
            public int hashCode()
            {
                // Integer.MIN_VALUE is the one int whose negation overflows back to itself, and
                // require must still return a locker for it.
                return Integer.MIN_VALUE;
            }
        }));
    }

    @Test
    void delaysAndSchedulersRunLater() throws Exception
    {
        long start = System.currentTimeMillis();
        CountDownLatch latch = new CountDownLatch(1);
        Sync.delay(latch::countDown, 200);
        assertTrue(latch.await(2, TimeUnit.SECONDS));
        // 180 rather than 200 leaves room for clock granularity.
        assertTrue(System.currentTimeMillis() - start >= 180);

        AtomicBoolean cancelled = new AtomicBoolean(false);
        // Closing the handle at once cancels the run; the check comes after the 150 ms task below,
        // well past the 100 ms delay.
        Sync.delay(() -> cancelled.set(true), 100).close();

        List<Integer> order = new CopyOnWriteArrayList<>();
        CountDownLatch both = new CountDownLatch(2);
        new ThreadToolScheduler(2).schedule(150, () -> { order.add(1); both.countDown(); });
        IScheduler.Thread.schedule(() -> { order.add(2); both.countDown(); });
        assertTrue(both.await(2, TimeUnit.SECONDS));
        // The task without a delay finishes first and the 150 ms one second, so the order is 2,
        // then 1.
        assertEquals(List.of(2, 1), order);
        assertFalse(cancelled.get());

        // A one-shot delay's timer thread ends after its run.
        List<Thread> timers = new CopyOnWriteArrayList<>();
        Sync.delay(() -> timers.add(Thread.currentThread()), 10);
        IScheduler.Thread.schedule(10, () -> timers.add(Thread.currentThread()));
        // Polls for up to 2.5 seconds until both tasks have recorded their threads and those
        // threads have ended.
        for (int i = 0; i < 50 && (timers.size() < 2 || timers.stream().anyMatch(Thread::isAlive)); i++) Thread.sleep(50);
        assertEquals(2, timers.size());
        assertFalse(timers.stream().anyMatch(Thread::isAlive));
    }

    @Test
    void callersSeeEarlyCompletionAndLateFailures()
    {
        // A caller that never wakes fails the test after 5 seconds instead of hanging it.
        assertTimeoutPreemptively(Duration.ofSeconds(5), () -> {
            Sync.WaitCaller done = new Sync.WaitCaller() { protected void call() {} };
            done.run();
            // waitFor after run has finished must return at once rather than miss the completion.
            done.waitFor();
            Sync.SyncCaller<String> noticed = new Sync.SyncCaller<String>() { public void run() {} };
            noticed.notice("early");
            // A notice given before anyone waits is kept, so waitFor(0) returns it immediately.
            assertEquals("early", noticed.waitFor(0));
            Sync.DownLatchCaller latch = new Sync.DownLatchCaller(1) { protected void call() { complete(); } };
            latch.run();
            latch.sync();
            Sync.DownLatchCaller failing = new Sync.DownLatchCaller(1) { protected void call() { throw new IllegalStateException(); } };
            failing.run();
            // The exception from call makes waitFor throw SyncException.
            assertThrows(Sync.SyncException.class, () -> failing.waitFor(50));
            Sync.ResultCaller<String> late = Sync.run(new Sync.ResultCaller<String>() { protected String exec() { Sync.sleep(100); throw new IllegalStateException(); } });
            // The failure comes 100 ms into the task and still reaches result as a SyncException.
            assertThrows(Sync.SyncException.class, late::result);
        });
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // One SyncException carries both causes, and its printed trace must show each of them.
        new Sync.SyncException(new IllegalStateException("one"), new IllegalStateException("two")).printStackTrace(new PrintStream(printed));
        assertTrue(printed.toString().contains("one") && printed.toString().contains("two"));
    }

    @Test
    void serialSyncReportsAFailedTask() throws Exception
    {
        AtomicBoolean ran = new AtomicBoolean();
        // sync(2000) returns true once the serial task has run within two seconds.
        assertTrue(Sync.serial(() -> ran.set(true)).sync(2000));
        assertTrue(ran.get());
        // Both the untimed and the timed sync rethrow the task's failure as SyncException.
        assertThrows(Sync.SyncException.class, () -> Sync.serial(() -> { throw new IllegalStateException("boom"); }).sync());
        assertThrows(Sync.SyncException.class, () -> Sync.serial(() -> { throw new IllegalStateException("boom"); }).sync(2000));
    }
}
