// Stand-in for the druid SQL library (com.alibaba.druid): only what the rewriter uses.
package com.alibaba.druid.sql.ast;

import com.alibaba.druid.sql.visitor.SQLASTVisitor;

import java.util.List;

public class SQLLimit extends SQLObjectImpl implements SQLReplaceable {
    private SQLExpr rowCount;
    private SQLExpr offset;

    public SQLLimit(SQLExpr rowCount, SQLExpr offset) {
        this.rowCount = own(rowCount);
        this.offset = own(offset);
    }

    @Override
    public void accept(SQLASTVisitor v) {
        if (v.visit(this)) acceptChildren(v);
        v.endVisit(this);
    }

    @Override
    public List<SQLObject> children() { return list(rowCount, offset); }

    public boolean replace(SQLExpr expr, SQLExpr target) {
        if (rowCount == expr) rowCount = own(target);
        else if (offset == expr) offset = own(target);
        else return false;
        return true;
    }

    @Override
    public void output(StringBuilder sb) {
        if (rowCount != null) sb.append("LIMIT ").append(rowCount);
        if (offset != null) sb.append(rowCount != null ? " OFFSET " : "OFFSET ").append(offset);
    }
}
