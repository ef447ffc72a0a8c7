package com.alibaba.encdb.exception;

/**
 * Thrown by interface default methods that an implementation does not support.
 */
public class NotImplementedException extends UnsupportedOperationException {
    /**
     * It is unchecked, and handlers that catch UnsupportedOperationException catch it too.
     */
    public NotImplementedException() {
        super("not implemented");
    }

    public NotImplementedException(String message) {
        super(message);
    }
}
