/*
 * A three-argument callback with no result, typed on each of its arguments.
 */
package com.fast;

public interface Caller3<TValue1, TValue2, TValue3> {
    void call(TValue1 value1, TValue2 value2, TValue3 value3);
}
