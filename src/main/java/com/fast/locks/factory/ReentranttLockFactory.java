/*
 * Each create call wraps a new ReentrantLock in a Locker, so lockers from one factory never block
 * each other. The locking thread may lock again and must unlock as many times. close releases one
 * hold just like unlock, so a locker closed by try-with-resources must already be held by that
 * thread, or IllegalMonitorStateException follows.
 */
package com.fast.locks.factory;

import com.fast.locks.LockFactory;
import com.fast.locks.Locker;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Makes lockers on a ReentrantLock each.
 */
public class ReentranttLockFactory implements LockFactory {

    @Override
    public Locker create() {
        final ReentrantLock lock = new ReentrantLock();
        return new Locker() {
            @Override
            public void lock() {
                lock.lock();
            }

            @Override
            public boolean tryLock() {
                return lock.tryLock();
            }

            /**
             * time is in milliseconds.
             */
            @Override
            public boolean tryLock(long time) throws InterruptedException {
                return lock.tryLock(time, TimeUnit.MILLISECONDS);
            }

            @Override
            public void unlock() {
                lock.unlock();
            }

            @Override
            public void close() {
                lock.unlock();
            }
        };
    }
}
