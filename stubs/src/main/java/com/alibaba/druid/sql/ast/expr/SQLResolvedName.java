// Stand-in for the druid SQL library (com.alibaba.druid): only what the rewriter uses.
package com.alibaba.druid.sql.ast.expr;

import com.alibaba.druid.sql.ast.SQLDataType;
import com.alibaba.druid.sql.ast.SQLExprImpl;
import com.alibaba.druid.sql.ast.SQLName;
import com.alibaba.druid.sql.ast.SQLObject;
import com.alibaba.druid.sql.ast.statement.SQLColumnDefinition;

/** A column reference; SchemaRepository.resolve binds it to its column definition and table source. */
public abstract class SQLResolvedName extends SQLExprImpl implements SQLName {
    private final String name;
    private SQLColumnDefinition resolvedColumn;
    private SQLObject resolvedOwnerObject;

    SQLResolvedName(String name) { this.name = name; }

    public String getName() { return name; }

    public SQLColumnDefinition getResolvedColumn() { return resolvedColumn; }

    public SQLObject getResolvedColumnObject() { return resolvedColumn; }

    public SQLObject getResolvedOwnerObject() { return resolvedOwnerObject; }

    public void setResolved(SQLColumnDefinition column, SQLObject owner) {
        this.resolvedColumn = column;
        this.resolvedOwnerObject = owner;
    }

    public SQLDataType computeDataType() { return resolvedColumn == null ? null : resolvedColumn.getDataType(); }
}
