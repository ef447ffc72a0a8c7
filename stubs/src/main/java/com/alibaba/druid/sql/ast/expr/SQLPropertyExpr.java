// Stand-in for the druid SQL library (com.alibaba.druid): only what the rewriter uses.
package com.alibaba.druid.sql.ast.expr;

import com.alibaba.druid.sql.ast.SQLDataType;
import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.SQLExprImpl;
import com.alibaba.druid.sql.ast.SQLName;
import com.alibaba.druid.sql.ast.SQLObject;
import com.alibaba.druid.sql.ast.statement.SQLColumnDefinition;
import com.alibaba.druid.sql.visitor.SQLASTVisitor;

/** A column reference; SchemaRepository.resolve binds it to its column definition and table source. */
public class SQLPropertyExpr extends SQLExprImpl implements SQLName {
    private final SQLExpr owner;
    private final String name;

    public SQLPropertyExpr(SQLExpr owner, String name) {
        this.owner = own(owner);
        this.name = name;
    }

    /** The qualifier: a table name or alias, itself possibly qualified. */
    public SQLExpr getOwner() { return owner; }
    private SQLColumnDefinition resolvedColumn;
    private SQLObject resolvedOwnerObject;

    public String getName() { return name; }

    public SQLColumnDefinition getResolvedColumn() { return resolvedColumn; }

    public SQLObject getResolvedColumnObject() { return resolvedColumn; }

    public SQLObject getResolvedOwnerObject() { return resolvedOwnerObject; }

    public void setResolved(SQLColumnDefinition column, SQLObject owner) {
        this.resolvedColumn = column;
        this.resolvedOwnerObject = owner;
    }

    public SQLDataType computeDataType() { return resolvedColumn == null ? null : resolvedColumn.getDataType(); }

    @Override
    public void accept(SQLASTVisitor v) {
        v.visit(this);
        v.endVisit(this);
    }

    @Override
    protected void print(StringBuilder sb) { sb.append(owner).append(".").append(name); }
}
