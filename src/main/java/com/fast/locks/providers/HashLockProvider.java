/*
 * Lazily creates one locker for each slot of a fixed array and maps each key to a slot by its hash
 * code.
 */
package com.fast.locks.providers;

import com.fast.locks.LockFactory;
import com.fast.locks.LockProvider;
import com.fast.locks.Locker;

public class HashLockProvider implements LockProvider {

    private Locker[] _lockers;
    private LockFactory _factory;

    public HashLockProvider(int limit, LockFactory factory) {

        _lockers = new Locker[limit];
        _factory = factory;
    }

    @Override
    public Locker require(Object key) {

        // Keys are folded into limit slots, so different keys can collide.
        int keyCode = Math.floorMod(key.hashCode(), _lockers.length);
        Locker locker = _lockers[keyCode];

        // This is double-checked creation. The second read, taken under the array's monitor, stops
        // two threads from each making a locker for the same slot.
        if (locker == null)
            synchronized (_lockers) {
                locker = _lockers[keyCode];
                if (locker == null) {
                    _lockers[keyCode] = locker = _factory.create();
                }
            }

        return locker;
    }
}
