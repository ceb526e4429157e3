/*
 * A one-argument callback; Event.each and Config.Builder.option pass values through it.
 */
package com.fast;

public interface Caller<T> {
    void call(T t);
}
