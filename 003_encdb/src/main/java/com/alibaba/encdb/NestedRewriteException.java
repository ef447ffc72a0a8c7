/*
 * Unchecked exception carrying an optional message, so callers need not declare it in throws
 * clauses.
 */
package com.alibaba.encdb;

public class NestedRewriteException extends RuntimeException {

    private static final long serialVersionUID = 1351382603973729698L;

    public NestedRewriteException() {
        super();
    }

    public NestedRewriteException(String message) {
        super(message);
    }
}
