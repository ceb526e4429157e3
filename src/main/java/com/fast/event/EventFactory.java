/*
 * Creates DataEvents bound to one EventStatistics and applies shared settings to each one. The
 * static from methods build the statistics from a directory or a local store plus either an
 * adapter or a URL, using strategy values of 20 000 and 60 000. event(name) creates the event,
 * attaches the factory's sample and runs the optional applier. Filters, including a single
 * LevelFilter created lazily, are registered on the statistics and consulted when each event is
 * sent.
 */
package com.fast.event;

import com.fast.Applier;
import com.fast.Result1;
import com.fast.event.impl.NetworkEventAdapter;
import com.fast.log.Log;

import java.io.File;

/**
 * 打点记录器
 */
public abstract class EventFactory {

    public interface EventFilter extends Result1<DataEvent, Boolean> {
    }

    public interface EventApplier extends Applier<DataEvent> {
    }

    /**
     * A bitmask match: with mask 6 (binary 110), level 2 passes because 2 & 6 = 2, while level 1
     * fails because 1 & 6 = 0. The default -1 passes any nonzero level, but level 0 never passes.
     */
    public class LevelFilter implements EventFilter {

        private int level;

        public int getLevel() {
            return level;
        }

        public void setLevel(int level) {
            this.level = level;
        }

        public LevelFilter() {
            level = -1;
        }

        @Override
        public Boolean call(DataEvent event) {
            return (event.level() & level) > 0;
        }
    }

    private EventStatistics _statistics;
    private EventApplier _applier;
    private LevelFilter levelFilter;
    private EventSample sample;

    public EventFactory(EventStatistics statistics) {
        _statistics = statistics;
    }

    public EventStatistics statistics() {
        return _statistics;
    }

    public abstract DataEvent create(String name);

    public EventFactory applier(EventApplier applier) {
        _applier = applier;
        return this;
    }

    public EventFactory filter(EventFilter filter) {
        _statistics.addfilter(filter);
        return this;
    }

    /**
     * The filter is registered only on the first call; later calls only change its mask, so the
     * filter list gets no duplicates.
     */
    public EventFactory level(int level) {
        if (levelFilter == null) {
            levelFilter = new LevelFilter();
            filter(levelFilter);
        }
        levelFilter.setLevel(level);
        return this;
    }

    public EventFactory sample(EventSample sample) {
        this.sample = sample;
        return this;
    }

    public DataEvent event(String name) {
        DataEvent dataEvent = create(name);
        // Always overwrites the event's sample, so a null factory sample leaves the event
        // unsampled.
        dataEvent.sample(sample);
        if (_applier != null) {
            // Runs after the name and sample are set, so the applier can fill in common fields
            // such as appId or uid.
            _applier.apply(dataEvent);
        }
        return dataEvent;
    }

    public static EventFactory from(File dir, EventStatistics.EventAdapter adapter) {
        final EventStatistics statistics = EventStatistics.builder()
                .store(dir.getPath())
                .strategy(20 * 1000, 60 * 1000)
                .build(adapter);
        return new EventFactory(statistics) {
            @Override
            public DataEvent create(String type) {
                return new DataEvent(statistics()).name(type);
            }
        };
    }

    public static EventFactory from(File dir, String url) {
        // Wraps the URL in a NetworkEventAdapter whose log output goes to Log at info level.
        return from(dir, new NetworkEventAdapter(url) {
            @Override
            public void log(String msg) {
                Log.get().i(msg);
            }
        });
    }

    public static EventFactory from(EventStatistics.EventLocalStore store, EventStatistics.EventAdapter adapter) {
        final EventStatistics statistics = EventStatistics.builder()
                .store(store)
                .strategy(20 * 1000, 60 * 1000)
                .build(adapter);
        return new EventFactory(statistics) {
            @Override
            public DataEvent create(String type) {
                return new DataEvent(statistics()).name(type);
            }
        };
    }

    public static EventFactory from(EventStatistics.EventLocalStore store, String url) {
        return from(store, new NetworkEventAdapter(url) {
            @Override
            public void log(String msg) {
                Log.get().i(msg);
            }
        });
    }

    public static EventFactory from(final EventStatistics statistics) {
        return new EventFactory(statistics) {
            @Override
            public DataEvent create(String type) {
                return new DataEvent(statistics()).name(type);
            }
        };
    }
}
