/*
 * Maps keys to at most limit lockers, kept in a concurrent map keyed by slot index and created
 * when first needed.
 */
package com.fast.locks.providers;

import com.fast.locks.LockFactory;
import com.fast.locks.LockProvider;
import com.fast.locks.Locker;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HashMapLockProvider implements LockProvider {

    private Map<Integer,Locker> _lockers=new ConcurrentHashMap<Integer, Locker>();

    private LockFactory _factory;

    private int _limit;

    public HashMapLockProvider(int limit, LockFactory factory) {

        _factory = factory;

        _limit= limit;
    }

    @Override
    public Locker require(Object key) {

        int keyCode = Math.abs(key.hashCode()) % _limit;

        Locker locker = _lockers.get(keyCode);

        if(locker==null){

           Locker created= _factory.create();
           // putIfAbsent settles races. A thread that loses gets the winner's locker back and
           // drops the one it made, so each slot keeps a single locker.
           locker=  _lockers.putIfAbsent(keyCode,created);

            if(locker==null){

                return created;
            }
            return locker;
        }

        return locker;
    }
}
