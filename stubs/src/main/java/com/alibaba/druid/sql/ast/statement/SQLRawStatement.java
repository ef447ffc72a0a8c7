// Stand-in for the druid SQL library (com.alibaba.druid): only what the rewriter uses.
package com.alibaba.druid.sql.ast.statement;

import com.alibaba.druid.sql.ast.SQLObjectImpl;
import com.alibaba.druid.sql.ast.SQLStatement;

/** A statement the rewriter passes through: kept and printed as its source text. */
public class SQLRawStatement extends SQLObjectImpl implements SQLStatement {
    private final String text;

    public SQLRawStatement(String text) { this.text = text; }

    @Override
    public void output(StringBuilder sb) { sb.append(text); }

    /** CREATE (other than a plain table), DROP, TRUNCATE. */
    public static class DDL extends SQLRawStatement implements SQLDDLStatement {
        public DDL(String text) { super(text); }
    }

    public static class Alter extends DDL implements SQLAlterStatement {
        public Alter(String text) { super(text); }
    }
}
