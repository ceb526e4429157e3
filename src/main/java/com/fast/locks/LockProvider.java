/*
 * Maps a key to the Locker that guards it.
 */
package com.fast.locks;

public interface LockProvider {

    public Locker require(Object key);
}
