// Stand-in for the druid SQL library (com.alibaba.druid): only what the rewriter uses.
package com.alibaba.druid.sql.ast;

/** A column or table name: an identifier or a qualified name. */
public interface SQLName extends SQLExpr {
    /** The last part of the name, as written. */
    String getName();
}
