/*
 * Creates new Locker instances, so lock slots can be filled on demand.
 */
package com.fast.locks;

public interface LockFactory {

    public Locker create();
}
