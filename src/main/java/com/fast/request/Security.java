/*
 * Pairs an encrypt transform with a decrypt transform for request security.
 */
package com.fast.request;

public interface Security {
    public Encrypt getEncrypt();
    public Decrypt getDecrypt();
}
