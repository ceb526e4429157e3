/*
 * A converter that turns one input stream into another for encryption.
 */
package com.fast.request;

import java.io.InputStream;

public interface Encrypt extends Converter<InputStream, InputStream>{

}
