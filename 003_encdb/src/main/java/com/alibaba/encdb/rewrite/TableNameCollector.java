/*
 * Gathers the table name of each table source in the visited statements into a set, dropping
 * duplicates; the same set keeps growing across visits and is returned directly.
 */
package com.alibaba.encdb.rewrite;

import com.alibaba.druid.sql.ast.statement.SQLExprTableSource;
import com.alibaba.druid.sql.dialect.postgresql.visitor.PGASTVisitorAdapter;

import java.util.HashSet;
import java.util.Set;

public class TableNameCollector extends PGASTVisitorAdapter {
    Set<String> tableNames = new HashSet<>();

    @Override
    public boolean visit(SQLExprTableSource x) {
        tableNames.add(x.getTableName());
        return true;
    }

    public Set<String> getTableNames() {
        return tableNames;
    }

}
