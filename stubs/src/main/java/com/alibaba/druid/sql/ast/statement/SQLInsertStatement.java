// Stand-in for the druid SQL library (com.alibaba.druid): only what the rewriter uses.
package com.alibaba.druid.sql.ast.statement;

import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.SQLName;
import com.alibaba.druid.sql.ast.SQLObject;
import com.alibaba.druid.sql.ast.SQLObjectImpl;
import com.alibaba.druid.sql.ast.SQLReplaceable;
import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.visitor.SQLASTVisitor;

import java.util.List;

/** INSERT INTO t [(columns)] VALUES (...), ... | SELECT ...; visits the table, the columns, the rows. */
public class SQLInsertStatement extends SQLObjectImpl implements SQLStatement {
    private final SQLExprTableSource tableSource;
    private final List<SQLExpr> columns;
    private final List<ValuesClause> valuesList;
    /**
     * Druid's insert holds a SQLSelect here; this stub holds the query block itself.
     */
    private final SQLSelectQueryBlock query;

    public SQLInsertStatement(SQLExprTableSource tableSource, List<SQLExpr> columns, List<ValuesClause> valuesList,
                              SQLSelectQueryBlock query) {
        this.tableSource = own(tableSource);
        this.columns = own(columns);
        this.valuesList = own(valuesList);
        this.query = own(query);
    }

    public SQLExprTableSource getTableSource() { return tableSource; }

    public SQLName getTableName() { return tableSource.getExpr(); }

    public List<SQLExpr> getColumns() { return columns; }

    /** The first VALUES row, or null for INSERT ... SELECT. */
    public ValuesClause getValues() { return valuesList.isEmpty() ? null : valuesList.get(0); }

    @Override
    public void accept(SQLASTVisitor v) {
        if (v.visit(this)) acceptChildren(v);
        v.endVisit(this);
    }

    @Override
    public List<SQLObject> children() { return list(tableSource, columns, valuesList, query); }

    @Override
    public void output(StringBuilder sb) {
        sb.append("INSERT INTO ").append(tableSource);
        if (!columns.isEmpty()) {
            sb.append(" (");
            outList(sb, columns);
            sb.append(')');
        }
        if (query != null) {
            sb.append(' ').append(query);
        } else {
            sb.append(" VALUES ");
            outList(sb, valuesList);
        }
    }

    /** One row of VALUES. */
    public static class ValuesClause extends SQLObjectImpl implements SQLReplaceable {
        private final List<SQLExpr> values;

        public ValuesClause(List<SQLExpr> values) { this.values = own(values); }

        public List<SQLExpr> getValues() { return values; }

        @Override
        public void accept(SQLASTVisitor v) {
            if (v.visit(this)) acceptChildren(v);
            v.endVisit(this);
        }

        @Override
        public List<SQLObject> children() { return list(values); }

        public boolean replace(SQLExpr expr, SQLExpr target) { return replaceIn(values, expr, target); }

        @Override
        public void output(StringBuilder sb) {
            sb.append('(');
            outList(sb, values);
            sb.append(')');
        }
    }
}
