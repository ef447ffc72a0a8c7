// Stand-in for the druid SQL library (com.alibaba.druid): only what the rewriter uses.
package com.alibaba.druid.sql.repository;

import com.alibaba.druid.DbType;
import com.alibaba.druid.sql.SQLUtils;
import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.SQLName;
import com.alibaba.druid.sql.ast.SQLObject;
import com.alibaba.druid.sql.ast.SQLObjectImpl;
import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.ast.expr.SQLIdentifierExpr;
import com.alibaba.druid.sql.ast.expr.SQLPropertyExpr;
import com.alibaba.druid.sql.ast.expr.SQLResolvedName;
import com.alibaba.druid.sql.ast.statement.*;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** The tables of a schema, from CREATE TABLE statements, and the binding of column names to them. */
public class SchemaRepository {
    private final DbType dbType;
    private final Map<String, SchemaObject> tables = new HashMap<>();

    public SchemaRepository(DbType dbType) { this.dbType = dbType; }

    /** Runs DDL: each CREATE TABLE defines (or redefines) its table. */
    public void console(String ddl) {
        for (SQLStatement stmt : SQLUtils.parseStatements(ddl, dbType, false)) {
            // Only CREATE TABLE is kept, and DROP, ALTER and other DDL are skipped, whereas
            // druid's repository applies them to its tables too.
            if (stmt instanceof SQLCreateTableStatement) {
                String name = ((SQLCreateTableStatement) stmt).getTableSource().getTableName();
                tables.put(name.toLowerCase(Locale.ROOT), new SchemaObject(stmt));
            }
        }
    }

    /** The table by name (case-insensitive, any schema qualifier ignored), or null. */
    public SchemaObject findTable(String name) {
        name = SQLExprTableSource.unquote(name.substring(name.lastIndexOf('.') + 1));
        return tables.get(name.toLowerCase(Locale.ROOT));
    }

    /**
     * Binds each column reference (c, t.c, alias.c) to its SQLColumnDefinition and table source, searching
     * the statement's own tables first, then those of enclosing queries.
     */
    public void resolve(SQLStatement stmt, SchemaResolveVisitor.Option... options) { walk(stmt, null); }

    private static final class Scope {
        final Scope outer;
        final List<SQLTableSource> sources = new ArrayList<>();

        Scope(Scope outer) { this.outer = outer; }
    }

    private void walk(SQLObject x, Scope scope) {
        if (x == null || x instanceof SQLCreateTableStatement || x instanceof SQLExprTableSource) return;
        if (x instanceof SQLIdentifierExpr) {
            bind((SQLIdentifierExpr) x, null, scope);
            return;
        }
        if (x instanceof SQLPropertyExpr) {
            bind((SQLPropertyExpr) x, ((SQLPropertyExpr) x).getOwner(), scope);
            return;
        }
        if (x instanceof SQLSelectQueryBlock) {
            scope = new Scope(scope);
            addSources(((SQLSelectQueryBlock) x).getFrom(), scope);
            walk(((SQLSelectQueryBlock) x).getFrom(), scope); // sub-queries in FROM first
        } else if (x instanceof SQLInsertStatement || x instanceof SQLUpdateStatement || x instanceof SQLDeleteStatement) {
            scope = new Scope(scope);
            addSources(x instanceof SQLInsertStatement ? ((SQLInsertStatement) x).getTableSource()
                    : x instanceof SQLUpdateStatement ? ((SQLUpdateStatement) x).getTableSource()
                    : ((SQLDeleteStatement) x).getTableSource(), scope);
        }
        for (SQLObject c : ((SQLObjectImpl) x).children()) walk(c, scope);
    }

    private static void addSources(SQLTableSource ts, Scope scope) {
        if (ts instanceof SQLJoinTableSource) {
            addSources(((SQLJoinTableSource) ts).getLeft(), scope);
            addSources(((SQLJoinTableSource) ts).getRight(), scope);
        } else if (ts != null) {
            scope.sources.add(ts);
        }
    }

    private void bind(SQLExpr x, SQLExpr owner, Scope scope) {
        String name = ((SQLName) x).getName();
        for (; scope != null; scope = scope.outer) {
            for (SQLTableSource ts : scope.sources) {
                if (owner != null && !ownerMatches(ts, ((SQLName) owner).getName())) continue;
                SQLColumnDefinition column = findColumn(ts, name);
                if (column != null) {
                    ((SQLResolvedName) x).setResolved(column, ts);
                    return;
                }
            }
        }
    }

    private static boolean ownerMatches(SQLTableSource ts, String owner) {
        if (ts.getAlias() != null) return same(ts.getAlias(), owner);
        return ts instanceof SQLExprTableSource && same(((SQLExprTableSource) ts).getTableName(), owner);
    }

    private SQLColumnDefinition findColumn(SQLTableSource ts, String name) {
        if (ts instanceof SQLExprTableSource) {
            SchemaObject table = findTable(((SQLExprTableSource) ts).getTableName());
            if (table == null) return null;
            for (SQLTableElement e : ((SQLCreateTableStatement) table.getStatement()).getTableElementList()) {
                if (e instanceof SQLColumnDefinition && same(((SQLColumnDefinition) e).getColumnName(), name)) {
                    return (SQLColumnDefinition) e;
                }
            }
        } else if (ts instanceof SQLSubqueryTableSource) {
            // a column of a sub-query is the column its select item names
            for (SQLSelectItem item : ((SQLSubqueryTableSource) ts).getQuery().getSelectList()) {
                SQLExpr e = item.getExpr();
                String itemName = item.getAlias() != null ? item.getAlias() : e instanceof SQLName ? ((SQLName) e).getName() : null;
                if (itemName != null && same(itemName, name)) {
                    return e instanceof SQLResolvedName ? ((SQLResolvedName) e).getResolvedColumn() : null;
                }
            }
        }
        return null;
    }

    private static boolean same(String a, String b) {
        return SQLExprTableSource.unquote(a).equalsIgnoreCase(SQLExprTableSource.unquote(b));
    }
}
