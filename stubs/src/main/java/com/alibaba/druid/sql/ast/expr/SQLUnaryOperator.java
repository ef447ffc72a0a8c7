// Stand-in for the druid SQL library (com.alibaba.druid): only what the rewriter uses.
package com.alibaba.druid.sql.ast.expr;

public enum SQLUnaryOperator {
    Plus("+"), Negative("-"), Not("NOT"), Compl("~"), Pound("#"), RAW("RAW"), BINARY("BINARY"), Prior("PRIOR"),
    ConnectByRoot("CONNECT_BY_ROOT");

    public final String name;

    SQLUnaryOperator(String name) { this.name = name; }
}
