/*
 * Converts one value into another, reporting failure with ConvertException.
 */
package com.fast.request;

public interface Converter<FValue,TValue> {
    public TValue convert(FValue value) throws ConvertException;
}
