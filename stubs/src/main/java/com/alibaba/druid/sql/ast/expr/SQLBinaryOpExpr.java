// Stand-in for the druid SQL library (com.alibaba.druid): only what the rewriter uses.
package com.alibaba.druid.sql.ast.expr;

import com.alibaba.druid.DbType;
import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.SQLExprImpl;
import com.alibaba.druid.sql.ast.SQLObject;
import com.alibaba.druid.sql.ast.SQLReplaceable;
import com.alibaba.druid.sql.visitor.SQLASTVisitor;

import java.util.List;

public class SQLBinaryOpExpr extends SQLExprImpl implements SQLReplaceable {
    private SQLExpr left;
    private SQLExpr right;
    private SQLBinaryOperator operator;

    /**
     * This stub ignores the dbType argument, unlike druid, which stores it; here no operand or
     * operator is set either.
     */
    public SQLBinaryOpExpr(DbType dbType) {
    }

    public SQLBinaryOpExpr(SQLExpr left, SQLBinaryOperator operator, SQLExpr right) {
        this.left = own(left);
        this.operator = operator;
        this.right = own(right);
    }

    public SQLExpr getLeft() { return left; }

    public SQLExpr getRight() { return right; }

    public SQLBinaryOperator getOperator() { return operator; }

    public void setOperator(SQLBinaryOperator operator) { this.operator = operator; }

    @Override
    public void accept(SQLASTVisitor v) {
        if (v.visit(this)) acceptChildren(v);
        v.endVisit(this);
    }

    @Override
    public List<SQLObject> children() { return list(left, right); }

    public boolean replace(SQLExpr expr, SQLExpr target) {
        if (left == expr) left = own(target);
        else if (right == expr) right = own(target);
        else return false;
        return true;
    }

    @Override
    public int precedence() { return operator.priority; }

    @Override
    protected void print(StringBuilder sb) {
        out(sb, left, operator.priority);
        sb.append(' ').append(operator.name).append(' ');
        out(sb, right, operator.priority + 1);
    }
}
