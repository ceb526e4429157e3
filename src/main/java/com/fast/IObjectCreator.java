/*
 * Creates T instances; Config.Factory uses it to build providers by class name.
 */
package com.fast;

public interface IObjectCreator<T> {
    T instance() throws Exception;

}
