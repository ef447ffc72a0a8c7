// Stand-in for the druid SQL library (com.alibaba.druid): only what the rewriter uses.
package com.alibaba.druid.sql.visitor;

import com.alibaba.druid.DbType;
import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.SQLReplaceable;
import com.alibaba.druid.sql.ast.expr.SQLCharExpr;
import com.alibaba.druid.sql.ast.expr.SQLIntegerExpr;
import com.alibaba.druid.sql.ast.expr.SQLNumberExpr;
import com.alibaba.druid.sql.ast.expr.SQLRealExpr;
import com.alibaba.druid.sql.ast.expr.SQLVariantRefExpr;
import com.alibaba.druid.sql.ast.statement.SQLInsertStatement;

import java.util.List;

/** Replaces each literal with a "?" numbered by the replace count, and collects the literal values. */
public class SQLASTParameterizedVisitor implements SQLASTVisitor {
    protected List<Object> parameters;
    private int replaceCount;

    /**
     * The dbType argument is ignored in this stub.
     */
    public SQLASTParameterizedVisitor(DbType dbType, List<Object> parameters) {
        this.parameters = parameters;
    }

    public int getReplaceCount() { return replaceCount; }

    public void incrementReplaceCunt() { replaceCount++; }

    private void parameterize(SQLExpr x, Object value) {
        if (!(x.getParent() instanceof SQLReplaceable)) return;
        SQLVariantRefExpr ref = new SQLVariantRefExpr("?");
        ref.setIndex(replaceCount);
        ((SQLReplaceable) x.getParent()).replace(x, ref);
        incrementReplaceCunt();
        parameters.add(value);
    }

    /** The VALUES rows of an INSERT are left to the subclass; an INSERT ... SELECT is visited. */
    public boolean visit(SQLInsertStatement x) { return x.getValues() == null; }

    public void endVisit(SQLIntegerExpr x) { parameterize(x, x.getValue()); }

    public void endVisit(SQLNumberExpr x) { parameterize(x, x.getValue()); }

    public void endVisit(SQLRealExpr x) { parameterize(x, x.getValue()); }

    public void endVisit(SQLCharExpr x) { parameterize(x, x.getValue()); }
}
