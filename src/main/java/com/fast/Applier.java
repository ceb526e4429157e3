/*
 * A callback that applies an operation to one element and returns nothing.
 */
package com.fast;

public interface Applier<T> {
    void apply(T e);
}
