// Stand-in for the druid SQL library (com.alibaba.druid): only what the rewriter uses.
package com.alibaba.druid.sql.ast.statement;

import com.alibaba.druid.sql.ast.SQLDataType;
import com.alibaba.druid.sql.ast.SQLObjectImpl;

/** name type [constraints]; its parent is the CREATE TABLE statement. */
public class SQLColumnDefinition extends SQLObjectImpl implements SQLTableElement {
    private final String columnName;
    private final SQLDataType dataType;
    /**
     * Constraints are raw text here, whereas druid keeps a parsed list of column constraints.
     */
    private final String constraints;

    public SQLColumnDefinition(String columnName, SQLDataType dataType, String constraints) {
        this.columnName = columnName;
        this.dataType = own(dataType);
        this.constraints = constraints;
    }

    public String getColumnName() { return columnName; }

    public SQLDataType getDataType() { return dataType; }

    @Override
    public void output(StringBuilder sb) {
        sb.append(columnName).append(' ').append(dataType);
        if (!constraints.isEmpty()) sb.append(' ').append(constraints);
    }
}
