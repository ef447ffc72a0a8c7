// Stand-in for the druid SQL library (com.alibaba.druid): only what the rewriter uses.
package com.alibaba.druid.sql.ast.expr;

import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.SQLExprImpl;
import com.alibaba.druid.sql.ast.SQLObject;
import com.alibaba.druid.sql.ast.SQLReplaceable;
import com.alibaba.druid.sql.visitor.SQLASTVisitor;

import java.util.List;

/** expr [NOT] IN (items), or IN (SELECT ...) as one SQLQueryExpr item; visits expr, then the items. */
public class SQLInListExpr extends SQLExprImpl implements SQLReplaceable {
    private SQLExpr expr;
    private final boolean not;
    private final List<SQLExpr> targetList;

    public SQLInListExpr(SQLExpr expr, boolean not, List<SQLExpr> targetList) {
        this.expr = own(expr);
        this.not = not;
        this.targetList = own(targetList);
    }

    @Override
    public void accept(SQLASTVisitor v) {
        if (v.visit(this)) acceptChildren(v);
        v.endVisit(this);
    }

    @Override
    public List<SQLObject> children() { return list(expr, targetList); }

    public boolean replace(SQLExpr e, SQLExpr target) {
        if (expr != e) return replaceIn(targetList, e, target);
        expr = own(target);
        return true;
    }

    @Override
    public int precedence() { return 6; }

    @Override
    protected void print(StringBuilder sb) {
        out(sb, expr, 7);
        sb.append(not ? " NOT IN " : " IN ");
        // druid parses IN (SELECT ...) as a separate SQLInSubQueryExpr, whereas this stub keeps it
        // in SQLInListExpr.
        if (targetList.size() == 1 && targetList.get(0) instanceof SQLQueryExpr) {
            sb.append(targetList.get(0));
            return;
        }
        sb.append('(');
        outList(sb, targetList);
        sb.append(')');
    }
}
