/*
 * A listener list backed by CopyOnWriteArrayList, so each iterates over a snapshot while listeners
 * may be added or removed during the calls.
 */
package com.fast;

import android.support.annotation.NonNull;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Event<TEvent> {
    private List<TEvent> _events = new CopyOnWriteArrayList<>();

    public void add(@NonNull TEvent event) {
        _events.add(event);
    }

    public void remove(@NonNull TEvent event) {
        _events.remove(event);
    }

    public void each(Caller<TEvent> caller) {
        for (TEvent event : _events) {
            caller.call(event);
        }
    }


}
