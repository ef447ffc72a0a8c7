/*
 * Unchecked exception, with an optional message, for a column reference or data type that cannot
 * be resolved.
 */
package com.alibaba.encdb.ast;

public class UnresolvedColumnException extends RuntimeException {

	private static final long serialVersionUID = 4911827438467181257L;

	public UnresolvedColumnException() {
		super();
	}

	public UnresolvedColumnException(String s) {
		super(s);
	}
}
