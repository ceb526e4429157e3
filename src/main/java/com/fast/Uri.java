package com.fast;

/**
 * An address that a route resolves.
 */
public class Uri {

    private final String _value;

    public Uri(String value) {
        _value = value;
    }

    @Override
    public String toString() {
        return _value;
    }
}
