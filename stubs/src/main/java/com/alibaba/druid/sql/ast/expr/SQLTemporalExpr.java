// Stand-in for the druid SQL library (com.alibaba.druid): only what the rewriter uses.
package com.alibaba.druid.sql.ast.expr;

import com.alibaba.druid.sql.ast.SQLExprImpl;

/** A typed literal: the keyword (DATE, TIME, TIMESTAMP, INTERVAL) and the quoted text. */
public abstract class SQLTemporalExpr extends SQLExprImpl {
    private final String keyword;
    private final String literal;

    protected SQLTemporalExpr(String keyword, String literal) {
        this.keyword = keyword;
        this.literal = literal;
    }

    @Override
    protected void print(StringBuilder sb) {
        sb.append(keyword).append(' ');
        SQLCharExpr.quote(sb, literal);
    }
}
