/*
 * Unchecked exception whose message always starts with "RaException: ".
 */
package com.alibaba.encdb.ra2.exception;

public class RaException extends RuntimeException {

    public RaException(String message) {
        super("RaException: " + message);
    }
}
