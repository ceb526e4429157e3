/*
 * A task that may throw any Throwable, including checked exceptions.
 */
package com.fast;

public interface Action {
    void execute() throws Throwable;
}
