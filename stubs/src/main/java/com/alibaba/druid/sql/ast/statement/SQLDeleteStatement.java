// Stand-in for the druid SQL library (com.alibaba.druid): only what the rewriter uses.
package com.alibaba.druid.sql.ast.statement;

import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.SQLObject;
import com.alibaba.druid.sql.ast.SQLObjectImpl;
import com.alibaba.druid.sql.ast.SQLReplaceable;
import com.alibaba.druid.sql.ast.SQLStatement;

import java.util.List;

/** DELETE FROM t [alias] [WHERE condition]. */
public class SQLDeleteStatement extends SQLObjectImpl implements SQLStatement, SQLReplaceable {
    private final SQLExprTableSource tableSource;
    private SQLExpr where;

    public SQLDeleteStatement(SQLExprTableSource tableSource, SQLExpr where) {
        this.tableSource = own(tableSource);
        this.where = own(where);
    }

    public SQLExprTableSource getTableSource() { return tableSource; }

    @Override
    public List<SQLObject> children() { return list(tableSource, where); }

    public boolean replace(SQLExpr expr, SQLExpr target) {
        if (where != expr) return false;
        where = own(target);
        return true;
    }

    @Override
    public void output(StringBuilder sb) {
        sb.append("DELETE FROM ").append(tableSource);
        if (where != null) sb.append(" WHERE ").append(where);
    }
}
