// Stand-in for the druid SQL library (com.alibaba.druid): only what the rewriter uses.
package com.alibaba.druid.sql.ast.statement;

import com.alibaba.druid.sql.ast.SQLObjectImpl;

import java.util.List;

/** CREATE [TEMP ...] TABLE [IF NOT EXISTS] name (elements) [options]. */
public class SQLCreateTableStatement extends SQLObjectImpl implements SQLDDLStatement {
    /**
     * The head and tail are raw text here, whereas druid parses IF NOT EXISTS, TEMPORARY and table
     * options into fields.
     */
    private final String head;
    private final SQLExprTableSource tableSource;
    private final List<SQLTableElement> tableElementList;
    private final String tail;

    /** head: the words from TABLE up to the name; tail: the text after the closing parenthesis. */
    public SQLCreateTableStatement(String head, SQLExprTableSource tableSource, List<SQLTableElement> elements,
                                   String tail) {
        this.head = head;
        this.tableSource = own(tableSource);
        this.tableElementList = own(elements);
        this.tail = tail;
    }

    public SQLExprTableSource getTableSource() { return tableSource; }

    public List<SQLTableElement> getTableElementList() { return tableElementList; }

    @Override
    public void output(StringBuilder sb) {
        sb.append("CREATE ").append(head).append(' ').append(tableSource).append(" (");
        outList(sb, tableElementList);
        sb.append(')').append(tail);
    }

    /** A table constraint (PRIMARY KEY (...), CONSTRAINT ..., ...), kept as written. */
    public static class Constraint extends SQLObjectImpl implements SQLTableElement {
        private final String text;

        public Constraint(String text) { this.text = text; }

        @Override
        public void output(StringBuilder sb) { sb.append(text); }
    }
}
