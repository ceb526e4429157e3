/*
 * Returns a JavaSourceBuilder for "java"; any other name, including null, gets null.
 */
package com.fast.code;

public class SourceFactory {
    public static SourceBuilder create(String type)
    {
        if("java".equals(type))
        {
            return new JavaSourceBuilder();
        }
        return null;
    }
}
