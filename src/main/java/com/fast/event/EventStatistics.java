package com.fast.event;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Collects events: filters them, keeps queued ones in a local store and hands them to an adapter,
 * every interval of the strategy, or again after the retry delay when a send failed.
 */
public class EventStatistics {

    /**
     * One event: its parameters by name.
     */
    public static class Event {
        private final Map<String, String> _params = new HashMap<>();

        public void setParameter(String key, String value) {
            _params.put(key, value);
        }

        public String parameter(String key, String def) {
            String value = _params.get(key);
            return value == null ? def : value;
        }

        public Map<String, String> getParams() {
            return _params;
        }
    }

    /**
     * Sends events to where they are counted.
     */
    public interface EventAdapter extends EventSender {
        void log(String msg);
    }

    /**
     * Keeps queued events until they are sent.
     */
    public interface EventLocalStore {
        void put(Event event);

        /**
         * Removes and returns every event kept.
         */
        List<Event> drain();
    }

    /**
     * Keeps each event as a properties file in a folder.
     */
    public static class DirLocalStore implements EventLocalStore {
        private final File _dir;
        private final AtomicLong _count = new AtomicLong();

        public DirLocalStore(File dir) {
            _dir = dir;
        }

        @Override
        public synchronized void put(Event event) {
            _dir.mkdirs();
            Properties properties = new Properties();
            properties.putAll(event.getParams());
            File file = new File(_dir, System.currentTimeMillis() + "-" + _count.incrementAndGet() + ".event");
            try (OutputStream out = new FileOutputStream(file)) {
                properties.store(out, null);
            } catch (IOException e) {
                throw new IllegalStateException("store event failed " + file, e);
            }
        }

        @Override
        public synchronized List<Event> drain() {
            List<Event> events = new ArrayList<>();
            File[] files = _dir.listFiles((d, name) -> name.endsWith(".event"));
            if (files == null) {
                return events;
            }
            Arrays.sort(files);
            for (File file : files) {
                Properties properties = new Properties();
                try (InputStream in = new FileInputStream(file)) {
                    properties.load(in);
                } catch (IOException e) {
                    continue;
                }
                Event event = new Event();
                for (String key : properties.stringPropertyNames()) {
                    event.setParameter(key, properties.getProperty(key));
                }
                events.add(event);
                file.delete();
            }
            return events;
        }
    }

    public static class Builder {
        private EventLocalStore _store;
        private int _interval;
        private int _retry;

        public Builder store(String dir) {
            return store(new DirLocalStore(new File(dir)));
        }

        public Builder store(EventLocalStore store) {
            _store = store;
            return this;
        }

        /**
         * @param interval milliseconds between sends of the stored events
         * @param retry    milliseconds to wait after a failed send
         */
        public Builder strategy(int interval, int retry) {
            _interval = interval;
            _retry = retry;
            return this;
        }

        public EventStatistics build(EventAdapter adapter) {
            return new EventStatistics(_store, _interval, _retry, adapter);
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    private final EventLocalStore _store;
    private final int _interval;
    private final int _retry;
    private final EventAdapter _adapter;
    private final List<EventFactory.EventFilter> _filters = new ArrayList<>();
    private final ScheduledExecutorService _timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "event-statistics");
        thread.setDaemon(true);
        return thread;
    });

    private EventStatistics(EventLocalStore store, int interval, int retry, EventAdapter adapter) {
        _store = store;
        _interval = interval;
        _retry = retry;
        _adapter = adapter;
        schedule(interval);
    }

    private void schedule(long delay) {
        _timer.schedule(this::flush, delay, TimeUnit.MILLISECONDS);
    }

    /**
     * Sends every stored event; on failure they go back to the store and the next try waits the
     * retry delay.
     */
    private void flush() {
        long next = _interval;
        try {
            List<Event> events = _store.drain();
            if (!events.isEmpty() && !sendEvent(events.toArray(new Event[0]))) {
                for (Event event : events) {
                    _store.put(event);
                }
                next = _retry;
            }
        } catch (RuntimeException e) {
            _adapter.log("send events failed " + e);
            next = _retry;
        }
        schedule(next);
    }

    public void addfilter(EventFactory.EventFilter filter) {
        _filters.add(filter);
    }

    /**
     * Whether every filter takes the event.
     */
    public boolean filter(DataEvent event) {
        for (EventFactory.EventFilter filter : _filters) {
            if (!filter.call(event)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Queues the event for the next send.
     */
    public void putEvent(Event event) {
        _store.put(event);
    }

    public boolean sendEvent(Event... events) {
        return _adapter.sendEvent(events);
    }
}
