/*
 * A lock handle with blocking, immediate and timed acquisition, plus release.
 */
package com.fast.locks;

public interface Locker extends AutoCloseable{

    public void lock();
    public boolean tryLock();
    public boolean tryLock(long time) throws InterruptedException;
    public void unlock();
}
