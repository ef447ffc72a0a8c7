// Stand-in for the druid SQL library (com.alibaba.druid): only what the rewriter uses.
package com.alibaba.druid.sql.ast.expr;

import com.alibaba.druid.sql.ast.SQLExprImpl;
import com.alibaba.druid.sql.ast.SQLObject;
import com.alibaba.druid.sql.ast.statement.SQLSelectQueryBlock;

import java.util.List;

/** A sub-query used as a value: (SELECT ...). */
public class SQLQueryExpr extends SQLExprImpl {
    /**
     * This holds a bare query block, whereas druid's class holds an SQLSelect.
     */
    private final SQLSelectQueryBlock query;

    public SQLQueryExpr(SQLSelectQueryBlock query) { this.query = own(query); }

    @Override
    public List<SQLObject> children() { return list(query); }

    @Override
    protected void print(StringBuilder sb) { sb.append('(').append(query).append(')'); }
}
