package com.fast;

/**
 * A handle that releases what it holds when closed.
 */
public interface IDisposable extends AutoCloseable {

    /**
     * A handle with nothing to release.
     */
    IDisposable Empty = new IDisposable() {
        @Override
        public void close() {
        }

        @Override
        public boolean isDispose() {
            return false;
        }
    };

    @Override
    void close();

    boolean isDispose();
}
