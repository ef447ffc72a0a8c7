// Stand-in for the druid SQL library (com.alibaba.druid): only what the rewriter uses.
package com.alibaba.druid.sql.ast.statement;

import com.alibaba.druid.sql.ast.SQLObject;
import com.alibaba.druid.sql.ast.SQLObjectImpl;
import com.alibaba.druid.sql.ast.SQLStatement;

import java.util.List;

public class SQLSelectStatement extends SQLObjectImpl implements SQLStatement {
    /**
     * Druid's statement holds a SQLSelect wrapping the query, not a block.
     */
    private final SQLSelectQueryBlock query;

    public SQLSelectStatement(SQLSelectQueryBlock query) { this.query = own(query); }

    @Override
    public List<SQLObject> children() { return list(query); }

    @Override
    public void output(StringBuilder sb) { query.output(sb); }
}
