/*
 * Unchecked exception type for this package, carrying an optional message and no added state.
 */
package com.alibaba.encdb.type;

/**
 * 自定义Exception
 */
public class EncDbException extends RuntimeException {
  private static final long serialVersionUID = 8578740821276526161L;

  public EncDbException() {
    super();
  }

  public EncDbException(String msg) {
    super(msg);
  }
}
