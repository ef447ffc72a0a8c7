// Stand-in for the druid SQL library (com.alibaba.druid): only what the rewriter uses.
package com.alibaba.druid.sql.ast.statement;

import com.alibaba.druid.sql.visitor.SQLASTVisitor;

/** COMMENT ON ... */
public class SQLCommentStatement extends SQLRawStatement {
    /**
     * The whole statement is raw text here, whereas druid's class keeps the ON target and the
     * comment as separate fields.
     */
    public SQLCommentStatement(String text) { super(text); }

    @Override
    public void accept(SQLASTVisitor v) {
        v.visit(this);
        v.endVisit(this);
    }
}
