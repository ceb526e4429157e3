/*
 * A converter that turns one input stream into another for decryption.
 */
package com.fast.request;

import java.io.InputStream;

public interface Decrypt extends Converter<InputStream, InputStream> {
 
}
