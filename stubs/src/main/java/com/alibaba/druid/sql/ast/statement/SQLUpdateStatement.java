// Stand-in for the druid SQL library (com.alibaba.druid): only what the rewriter uses.
package com.alibaba.druid.sql.ast.statement;

import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.SQLName;
import com.alibaba.druid.sql.ast.SQLObject;
import com.alibaba.druid.sql.ast.SQLObjectImpl;
import com.alibaba.druid.sql.ast.SQLReplaceable;
import com.alibaba.druid.sql.ast.SQLStatement;

import java.util.List;

/** UPDATE t [alias] SET items [WHERE condition]. */
public class SQLUpdateStatement extends SQLObjectImpl implements SQLStatement, SQLReplaceable {
    private final SQLExprTableSource tableSource;
    private final List<SQLUpdateSetItem> items;
    private SQLExpr where;

    public SQLUpdateStatement(SQLExprTableSource tableSource, List<SQLUpdateSetItem> items, SQLExpr where) {
        this.tableSource = own(tableSource);
        this.items = own(items);
        this.where = own(where);
    }

    public SQLExprTableSource getTableSource() { return tableSource; }

    public SQLName getTableName() { return tableSource.getExpr(); }

    @Override
    public List<SQLObject> children() { return list(tableSource, items, where); }

    public boolean replace(SQLExpr expr, SQLExpr target) {
        if (where != expr) return false;
        where = own(target);
        return true;
    }

    @Override
    public void output(StringBuilder sb) {
        sb.append("UPDATE ").append(tableSource).append(" SET ");
        outList(sb, items);
        if (where != null) sb.append(" WHERE ").append(where);
    }
}
