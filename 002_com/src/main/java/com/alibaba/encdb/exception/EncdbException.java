/*
 * Unchecked exception whose message always starts with "EncdbException: ", optionally wrapping a
 * cause.
 */
package com.alibaba.encdb.exception;

public class EncdbException extends RuntimeException {

    public EncdbException(String message) {
        super("EncdbException: " + message);
    }

    public EncdbException(String message, Throwable cause) {
        super("EncdbException: " + message, cause);
    }
}
