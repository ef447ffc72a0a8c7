// Stand-in for the druid SQL library (com.alibaba.druid): only what the rewriter uses.
package com.alibaba.druid.sql.ast.expr;

import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.SQLExprImpl;
import com.alibaba.druid.sql.ast.SQLObject;
import com.alibaba.druid.sql.ast.SQLReplaceable;
import com.alibaba.druid.sql.visitor.SQLASTVisitor;

import java.util.List;

public class SQLUnaryExpr extends SQLExprImpl implements SQLReplaceable {
    private final SQLUnaryOperator operator;
    private SQLExpr expr;

    public SQLUnaryExpr(SQLUnaryOperator operator, SQLExpr expr) {
        this.operator = operator;
        this.expr = own(expr);
    }

    public SQLUnaryOperator getOperator() { return operator; }

    @Override
    public void accept(SQLASTVisitor v) {
        if (v.visit(this)) acceptChildren(v);
        v.endVisit(this);
    }

    @Override
    public List<SQLObject> children() { return list(expr); }

    public boolean replace(SQLExpr e, SQLExpr target) {
        if (expr != e) return false;
        expr = own(target);
        return true;
    }

    @Override
    public int precedence() { return operator == SQLUnaryOperator.Not ? 3 : 10; }

    @Override
    protected void print(StringBuilder sb) {
        sb.append(operator.name);
        if (operator == SQLUnaryOperator.Not) sb.append(' ');
        int at = sb.length();
        out(sb, expr, precedence());
        // "- -1" must not become the comment "--1"
        if (at < sb.length() && "+-".indexOf(sb.charAt(at)) >= 0 && operator != SQLUnaryOperator.Not) sb.insert(at, ' ');
    }
}
