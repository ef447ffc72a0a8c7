/*
 * An unchecked exception for crypto errors, so callers need not declare it.
 */
package com.alibaba.encdb.crypto;

public class CryptoException extends RuntimeException {

    private static final long serialVersionUID = 1382720028757234896L;

    public CryptoException() {
    }

    public CryptoException(String msg) {
        super(msg);
    }
}
