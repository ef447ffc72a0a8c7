// Stand-in for the druid SQL library (com.alibaba.druid): only what the rewriter uses.
package com.alibaba.druid.sql.ast.statement;

import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.SQLObject;
import com.alibaba.druid.sql.ast.SQLObjectImpl;
import com.alibaba.druid.sql.ast.SQLReplaceable;
import com.alibaba.druid.sql.visitor.SQLASTVisitor;

import java.util.List;

/** column = value in UPDATE ... SET. */
public class SQLUpdateSetItem extends SQLObjectImpl implements SQLReplaceable {
    private final SQLExpr column;
    private SQLExpr value;

    public SQLUpdateSetItem(SQLExpr column, SQLExpr value) {
        this.column = own(column);
        this.value = own(value);
    }

    public SQLExpr getColumn() { return column; }

    public SQLExpr getValue() { return value; }

    @Override
    public void accept(SQLASTVisitor v) {
        if (v.visit(this)) acceptChildren(v);
        v.endVisit(this);
    }

    @Override
    public List<SQLObject> children() { return list(column, value); }

    /**
     * Only the value can be replaced here, and a matching column is left as it is, whereas druid's
     * replace swaps the column too.
     */
    public boolean replace(SQLExpr expr, SQLExpr target) {
        if (value != expr) return false;
        value = own(target);
        return true;
    }

    @Override
    public void output(StringBuilder sb) { sb.append(column).append(" = ").append(value); }
}
