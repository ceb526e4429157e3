/*
 * Checks the event pipeline. Events above the factory's level are written as .event files, then
 * sent by the strategy through NetworkEventAdapter to a local HTTP endpoint, and the files are
 * removed. Custom in-memory stores are used to check event time and the runOne sample.
 */
package com.fast.event;

import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.jupiter.api.Assertions.*;

class EventTest
{
    @Test
    void eventsAreStoredThenSentByTheStrategy(@TempDir File dir) throws Exception
    {
        List<String> bodies = new CopyOnWriteArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Records each POST body; -1 in sendResponseHeaders sends no response body.
        server.createContext("/events", ex -> {
            bodies.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        server.start();
        try
        {
            EventStatistics statistics = EventStatistics.builder().store(dir.getPath()).strategy(300, 300)
                    .build(new com.fast.event.impl.NetworkEventAdapter("http://127.0.0.1:" + server.getAddress().getPort() + "/events"));
            // The event at level 1 falls below the factory's level 2 and is never stored or sent.
            EventFactory factory = EventFactory.from(statistics).level(2);
            factory.event("click").level(2).arg("page", "home").send();
            factory.event("debug").level(1).send();
            // Right after sending, only the click event is on disk.
            assertEquals(1, dir.listFiles((d, name) -> name.endsWith(".event")).length);
            // Waits up to 40 × 100 ms = 4 s for the strategy to post the batch.
            for (int i = 0; i < 40 && bodies.isEmpty(); i++) Thread.sleep(100);
        } finally
        {
            server.stop(0);
        }
        assertEquals(1, bodies.size());
        assertTrue(bodies.get(0).contains("click"));
        assertFalse(bodies.get(0).contains("debug"));
        // Once sent, the stored .event file is deleted.
        assertEquals(0, dir.listFiles((d, name) -> name.endsWith(".event")).length);
    }

    @Test
    void eventTimeReadsWhatItWrote()
    {
        // A store that discards events, so only the time round-trip is checked.
        EventStatistics statistics = EventStatistics.builder().store(new EventStatistics.EventLocalStore()
        {
            public void put(EventStatistics.Event event) {}

            public List<EventStatistics.Event> drain() { return List.of(); }
        }).strategy(60000, 60000).build(new com.fast.event.impl.NetworkEventAdapter("http://localhost/events"));
        assertEquals(1234L, new DataEvent(statistics).time(1234L).time());
    }

    @Test
    void runOneSampleTakesACategoryOnce()
    {
        List<EventStatistics.Event> stored = new CopyOnWriteArrayList<>();
        EventStatistics statistics = EventStatistics.builder().store(new EventStatistics.EventLocalStore()
        {
            public void put(EventStatistics.Event event) { stored.add(event); }

            public List<EventStatistics.Event> drain() { return List.of(); }
        }).strategy(60000, 60000).build(new com.fast.event.impl.NetworkEventAdapter("http://localhost/events"));
        // runOne("first-open") lets one event per category through: the second home event is
        // dropped, leaving 2 stored.
        EventFactory factory = EventFactory.from(statistics).sample(EventSample.runOne("first-open"));
        factory.event("open").category("home").send();
        factory.event("open").category("home").send();
        factory.event("open").category("cart").send();
        assertEquals(2, stored.size());
        // The kept event carries the sample name under the parameter "sl".
        assertEquals("first-open", stored.get(0).parameter("sl", null));
    }
}
