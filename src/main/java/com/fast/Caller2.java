/*
 * A two-argument callback with no result, typed on each of its arguments.
 */
package com.fast;

public interface Caller2<TValue1, TValue2> {
    void call(TValue1 value1, TValue2 value2);
}
