// Stand-in for the druid SQL library (com.alibaba.druid): only what the rewriter uses.
package com.alibaba.druid.sql.ast.statement;

import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.SQLObject;
import com.alibaba.druid.sql.ast.SQLObjectImpl;
import com.alibaba.druid.sql.ast.SQLReplaceable;

import java.util.List;

/** An expression in a select list, with its alias. */
public class SQLSelectItem extends SQLObjectImpl implements SQLReplaceable {
    private SQLExpr expr;
    private final String alias;
    private final boolean as;

    public SQLSelectItem(SQLExpr expr, String alias, boolean as) {
        this.expr = own(expr);
        this.alias = alias;
        this.as = as;
    }

    public SQLExpr getExpr() { return expr; }

    public String getAlias() { return alias; }

    @Override
    public List<SQLObject> children() { return list(expr); }

    public boolean replace(SQLExpr e, SQLExpr target) {
        if (expr != e) return false;
        expr = own(target);
        return true;
    }

    @Override
    public void output(StringBuilder sb) {
        sb.append(expr);
        if (alias != null) sb.append(as ? " AS " : " ").append(alias);
    }
}
