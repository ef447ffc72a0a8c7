/*
 * Unchecked exception raised when an expression has no encrypted operation that matches the target
 * type it must take.
 */
package com.alibaba.encdb.ast;

public class NoMatchingOperationException extends RuntimeException {

    private static final long serialVersionUID = 5419589910200398870L;

    public NoMatchingOperationException() {
        super();
    }

    public NoMatchingOperationException(String s) {
        super(s);
    }
}
