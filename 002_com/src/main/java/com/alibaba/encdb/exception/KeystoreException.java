/*
 * Unchecked exception for keystore errors; every message starts with "KeystoreException: ".
 */
package com.alibaba.encdb.exception;

public class KeystoreException extends RuntimeException {

    public KeystoreException(String errcode, String message) {
        // The code is bracketed directly before the message with no space, e.g. "E1" and "bad"
        // give "KeystoreException: [E1]bad".
        super("KeystoreException: [" + errcode + "]" + message);
    }

    public KeystoreException(String message) {
        super("KeystoreException: " + message);
    }

    public KeystoreException(String message, Throwable cause) {
        super("KeystoreException: " + message, cause);
    }
}
