/*
 * Unchecked exception, with an optional message, signalling that a token cannot be replaced.
 */
package com.alibaba.encdb.ast;

public class TokenNotReplaceableException extends RuntimeException {

	private static final long serialVersionUID = 670099597537937210L;

	public TokenNotReplaceableException() {
		super();
	}

	public TokenNotReplaceableException(String s) {
		super(s);
	}
}
