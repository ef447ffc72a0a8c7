// Stand-in for the druid SQL library (com.alibaba.druid): only what the rewriter uses.
package com.alibaba.druid.sql.ast;

/** toString() gives the statement's SQL text (without a trailing ';'). */
public interface SQLStatement extends SQLObject {
}
