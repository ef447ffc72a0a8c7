// Stand-in for the druid SQL library (com.alibaba.druid): only what the rewriter uses.
package com.alibaba.druid.sql.ast.statement;

import com.alibaba.druid.sql.ast.SQLObject;

import java.util.List;

/** (SELECT ...) alias in FROM. */
public class SQLSubqueryTableSource extends SQLTableSource {
    /**
     * Druid keeps an SQLSelect here, returned by getSelect.
     */
    private final SQLSelectQueryBlock query;

    public SQLSubqueryTableSource(SQLSelectQueryBlock query) { this.query = own(query); }

    public SQLSelectQueryBlock getQuery() { return query; }

    @Override
    public List<SQLObject> children() { return list(query); }

    @Override
    protected void print(StringBuilder sb) { sb.append('(').append(query).append(')'); }
}
