// Stand-in for the druid SQL library (com.alibaba.druid): only what the rewriter uses.
package com.alibaba.druid.sql.ast.statement;

import com.alibaba.druid.sql.ast.SQLName;
import com.alibaba.druid.sql.ast.SQLObject;
import com.alibaba.druid.sql.visitor.SQLASTVisitor;

import java.util.List;

/** A table named in FROM, INSERT, UPDATE, DELETE or CREATE TABLE. */
public class SQLExprTableSource extends SQLTableSource {
    /**
     * This is typed SQLName here, whereas druid's getExpr returns a plain SQLExpr.
     */
    private final SQLName expr;

    public SQLExprTableSource(SQLName expr) { this.expr = own(expr); }

    public SQLName getExpr() { return expr; }

    /** The bare relation name, without schema and quotes. */
    public String getTableName() { return unquote(expr.getName()); }

    public static String unquote(String name) {
        return name.startsWith("\"") ? name.substring(1, name.length() - 1).replace("\"\"", "\"") : name;
    }

    @Override
    public void accept(SQLASTVisitor v) {
        if (v.visit(this)) acceptChildren(v);
        v.endVisit(this);
    }

    @Override
    public List<SQLObject> children() { return list(expr); }

    @Override
    protected void print(StringBuilder sb) { sb.append(expr); }
}
