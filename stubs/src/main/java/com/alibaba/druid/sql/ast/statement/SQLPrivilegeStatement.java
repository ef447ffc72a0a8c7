// Stand-in for the druid SQL library (com.alibaba.druid): only what the rewriter uses.
package com.alibaba.druid.sql.ast.statement;

/** GRANT or REVOKE. */
public class SQLPrivilegeStatement extends SQLRawStatement {
    public SQLPrivilegeStatement(String text) { super(text); }
}
