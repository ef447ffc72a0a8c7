// Stand-in for the druid SQL library (com.alibaba.druid): only what the rewriter uses.
package com.alibaba.druid.sql.ast.statement;

import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.SQLObject;
import com.alibaba.druid.sql.ast.SQLObjectImpl;
import com.alibaba.druid.sql.ast.SQLReplaceable;

import java.util.List;

/** An ORDER BY expression with its suffix such as "DESC NULLS LAST". */
public class SQLSelectOrderByItem extends SQLObjectImpl implements SQLReplaceable {
    private SQLExpr expr;
    private final String suffix;

    public SQLSelectOrderByItem(SQLExpr expr, String suffix) {
        this.expr = own(expr);
        this.suffix = suffix;
    }

    @Override
    public List<SQLObject> children() { return list(expr); }

    public boolean replace(SQLExpr e, SQLExpr target) {
        if (expr != e) return false;
        expr = own(target);
        return true;
    }

    @Override
    public void output(StringBuilder sb) { sb.append(expr).append(suffix); }
}
