/*
 * Unchecked exception with a no-argument constructor and one taking a message.
 */
package com.alibaba.encdb.type;

public class UnknownSQLTypeException extends RuntimeException {

	private static final long serialVersionUID = 8578740821276526161L;

	public UnknownSQLTypeException() {
	}

	public UnknownSQLTypeException(String s) {
		super(s);
	}
}
