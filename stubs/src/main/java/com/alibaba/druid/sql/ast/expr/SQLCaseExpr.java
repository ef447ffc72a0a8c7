// Stand-in for the druid SQL library (com.alibaba.druid): only what the rewriter uses.
package com.alibaba.druid.sql.ast.expr;

import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.SQLExprImpl;
import com.alibaba.druid.sql.ast.SQLObject;
import com.alibaba.druid.sql.ast.SQLObjectImpl;
import com.alibaba.druid.sql.ast.SQLReplaceable;
import com.alibaba.druid.sql.visitor.SQLASTVisitor;

import java.util.List;

/** CASE [value] WHEN ... THEN ... [ELSE ...] END; visits the value, the items, then the ELSE. */
public class SQLCaseExpr extends SQLExprImpl implements SQLReplaceable {
    private SQLExpr valueExpr;
    private final List<Item> items;
    private SQLExpr elseExpr;

    public SQLCaseExpr(SQLExpr valueExpr, List<Item> items, SQLExpr elseExpr) {
        this.valueExpr = own(valueExpr);
        this.items = own(items);
        this.elseExpr = own(elseExpr);
    }

    @Override
    public void accept(SQLASTVisitor v) {
        if (v.visit(this)) acceptChildren(v);
        v.endVisit(this);
    }

    @Override
    public List<SQLObject> children() { return list(valueExpr, items, elseExpr); }

    public boolean replace(SQLExpr expr, SQLExpr target) {
        if (valueExpr == expr) valueExpr = own(target);
        else if (elseExpr == expr) elseExpr = own(target);
        else return false;
        return true;
    }

    @Override
    protected void print(StringBuilder sb) {
        sb.append("CASE ");
        if (valueExpr != null) sb.append(valueExpr).append(' ');
        for (Item item : items) sb.append(item).append(' ');
        if (elseExpr != null) sb.append("ELSE ").append(elseExpr).append(' ');
        sb.append("END");
    }

    /** WHEN condition THEN value; visits the condition first. */
    public static class Item extends SQLObjectImpl implements SQLReplaceable {
        private SQLExpr conditionExpr;
        private SQLExpr valueExpr;

        public Item(SQLExpr conditionExpr, SQLExpr valueExpr) {
            this.conditionExpr = own(conditionExpr);
            this.valueExpr = own(valueExpr);
        }

        @Override
        public void accept(SQLASTVisitor v) {
            if (v.visit(this)) acceptChildren(v);
            v.endVisit(this);
        }

        @Override
        public List<SQLObject> children() { return list(conditionExpr, valueExpr); }

        public boolean replace(SQLExpr expr, SQLExpr target) {
            if (conditionExpr == expr) conditionExpr = own(target);
            else if (valueExpr == expr) valueExpr = own(target);
            else return false;
            return true;
        }

        @Override
        public void output(StringBuilder sb) { sb.append("WHEN ").append(conditionExpr).append(" THEN ").append(valueExpr); }
    }
}
