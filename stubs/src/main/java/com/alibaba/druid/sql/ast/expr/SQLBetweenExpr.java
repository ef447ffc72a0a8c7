// Stand-in for the druid SQL library (com.alibaba.druid): only what the rewriter uses.
package com.alibaba.druid.sql.ast.expr;

import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.SQLExprImpl;
import com.alibaba.druid.sql.ast.SQLObject;
import com.alibaba.druid.sql.ast.SQLReplaceable;
import com.alibaba.druid.sql.visitor.SQLASTVisitor;

import java.util.List;

/** test [NOT] BETWEEN begin AND end; visits test, begin, end. */
public class SQLBetweenExpr extends SQLExprImpl implements SQLReplaceable {
    private SQLExpr testExpr;
    private final boolean not;
    private SQLExpr beginExpr;
    private SQLExpr endExpr;

    public SQLBetweenExpr(SQLExpr testExpr, boolean not, SQLExpr beginExpr, SQLExpr endExpr) {
        this.testExpr = own(testExpr);
        this.not = not;
        this.beginExpr = own(beginExpr);
        this.endExpr = own(endExpr);
    }

    @Override
    public void accept(SQLASTVisitor v) {
        if (v.visit(this)) acceptChildren(v);
        v.endVisit(this);
    }

    @Override
    public List<SQLObject> children() { return list(testExpr, beginExpr, endExpr); }

    public boolean replace(SQLExpr expr, SQLExpr target) {
        if (testExpr == expr) testExpr = own(target);
        else if (beginExpr == expr) beginExpr = own(target);
        else if (endExpr == expr) endExpr = own(target);
        else return false;
        return true;
    }

    @Override
    public int precedence() { return 6; }

    @Override
    protected void print(StringBuilder sb) {
        out(sb, testExpr, 7);
        sb.append(not ? " NOT BETWEEN " : " BETWEEN ");
        out(sb, beginExpr, 7);
        sb.append(" AND ");
        out(sb, endExpr, 7);
    }
}
