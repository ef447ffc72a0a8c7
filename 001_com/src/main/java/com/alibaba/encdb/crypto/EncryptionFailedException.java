/*
 * Unchecked exception for a failed encryption, carrying an optional message and needing no throws
 * clause.
 */
package com.alibaba.encdb.crypto;

public class EncryptionFailedException extends RuntimeException {
    private static final long serialVersionUID = 1382720028757234896L;

    public EncryptionFailedException() {
    }

    public EncryptionFailedException(String message) {
        super(message);
    }

}
