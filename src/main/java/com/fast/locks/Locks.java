/*
 * Builds lock managers that give out one lock per key from a fixed number of hash slots. The
 * default lock factory is ReentranttLockFactory.
 */
package com.fast.locks;

import com.fast.locks.factory.ReentranttLockFactory;
import com.fast.locks.providers.HashLockProvider;

public class Locks {

    public static LockManager hash(int limit,LockFactory factory){

        return new LockManager(new HashLockProvider(limit,factory));
    }

    public static LockManager hash(int limit){

        return new LockManager(new HashLockProvider(limit,new ReentranttLockFactory()));
    }

    public static class LockManager implements LockProvider{

        private LockProvider _provider;

        public LockManager(LockProvider provider) {

            _provider = provider;
        }

        @Override
        public Locker require(Object key) {

            return _provider.require(key);
        }

        /**
         * Returns the key's locker already locked, and the caller must unlock it. Keys that share
         * a slot block each other.
         */
        public Locker lock(Object key){

            Locker locker = require(key);

            locker.lock();

            return locker;
        }
    }
}
