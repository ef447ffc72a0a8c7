/*
 * Unchecked exception for rewrite failures, thrown when a literal's parent node can't replace it.
 */
package com.alibaba.encdb.rewrite;

public class SqlRewriteException extends RuntimeException {
    private static final long serialVersionUID = 670099597537937210L;

    public SqlRewriteException() {
        super();
    }

    public SqlRewriteException(String message) {
        super(message);
    }

}
