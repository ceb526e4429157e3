/*
 * Supplies an element's weight, which PowerArray reads once when built.
 */
package com.fast.tool;

public interface PowerProvider
{
    int power();
}
