// Stand-in for the druid SQL library (com.alibaba.druid): only what the rewriter uses.
package com.alibaba.druid.sql.ast.expr;

import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.SQLExprImpl;
import com.alibaba.druid.sql.ast.SQLObject;
import com.alibaba.druid.sql.ast.SQLReplaceable;
import com.alibaba.druid.sql.visitor.SQLASTVisitor;

import java.util.List;

/** A function call; the name keeps any schema qualifier as written. */
public class SQLMethodInvokeExpr extends SQLExprImpl implements SQLReplaceable {
    /**
     * Druid's class keeps a schema qualifier in a separate owner expression; here the qualifier
     * stays inside this name.
     */
    private final String methodName;
    private final List<SQLExpr> arguments;

    public SQLMethodInvokeExpr(String methodName, List<SQLExpr> arguments) {
        this.methodName = methodName;
        this.arguments = own(arguments);
    }

    public String getMethodName() { return methodName; }

    public List<SQLExpr> getArguments() { return arguments; }

    @Override
    public void accept(SQLASTVisitor v) {
        if (v.visit(this)) acceptChildren(v);
        v.endVisit(this);
    }

    @Override
    public List<SQLObject> children() { return list(arguments); }

    public boolean replace(SQLExpr expr, SQLExpr target) { return replaceIn(arguments, expr, target); }

    @Override
    protected void print(StringBuilder sb) {
        sb.append(methodName);
        if (arguments.size() == 1 && arguments.get(0) instanceof SQLQueryExpr) {
            sb.append(' ').append(arguments.get(0)); // EXISTS (SELECT ...)
            return;
        }
        sb.append('(');
        printArguments(sb);
        sb.append(')');
    }

    protected void printArguments(StringBuilder sb) { outList(sb, arguments); }
}
