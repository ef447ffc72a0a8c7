// Stand-in for the druid SQL library (com.alibaba.druid): only what the rewriter uses.
package com.alibaba.druid.sql.ast.expr;

import com.alibaba.druid.sql.ast.SQLDataType;
import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.SQLExprImpl;
import com.alibaba.druid.sql.ast.SQLObject;
import com.alibaba.druid.sql.ast.SQLReplaceable;

import java.util.List;

/** CAST(expr AS type), or expr::type when written that way. */
public class SQLCastExpr extends SQLExprImpl implements SQLReplaceable {
    private SQLExpr expr;
    private final SQLDataType dataType;
    private final boolean colons;

    public SQLCastExpr(SQLExpr expr, SQLDataType dataType, boolean colons) {
        this.expr = own(expr);
        this.dataType = own(dataType);
        this.colons = colons;
    }

    /**
     * Without an accept of its own, this stub never calls a visitor's visit or endVisit for the
     * cast and skips the type; druid calls both.
     */
    @Override
    public List<SQLObject> children() { return list(expr); }

    public boolean replace(SQLExpr e, SQLExpr target) {
        if (expr != e) return false;
        expr = own(target);
        return true;
    }

    @Override
    public int precedence() { return colons ? 11 : 100; }

    @Override
    protected void print(StringBuilder sb) {
        if (colons) {
            out(sb, expr, 11);
            sb.append("::").append(dataType);
        } else {
            sb.append("CAST(").append(expr).append(" AS ").append(dataType).append(')');
        }
    }
}
