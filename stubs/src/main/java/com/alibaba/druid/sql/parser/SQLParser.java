// Stand-in for the druid SQL library (com.alibaba.druid): only what the rewriter uses.
package com.alibaba.druid.sql.parser;

import com.alibaba.druid.sql.ast.SQLDataType;
import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.SQLExprImpl;
import com.alibaba.druid.sql.ast.SQLLimit;
import com.alibaba.druid.sql.ast.SQLName;
import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.ast.expr.*;
import com.alibaba.druid.sql.ast.statement.*;
import com.alibaba.druid.sql.dialect.postgresql.ast.stmt.PGStartTransactionStatement;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * A recursive-descent parser for the PostgreSQL statements the rewriter handles: SELECT, INSERT,
 * UPDATE, DELETE and CREATE TABLE are parsed into nodes; other statements are kept as their text.
 */
public class SQLParser {
    private static final int IDENT = 0, QUOTED = 1, STRING = 2, NUMBER = 3, OP = 4, EOF = 5;
    private static final String[] MULTI_CHAR_OPS = {"::", "<=", ">=", "<>", "!=", "||", "<<", ">>"};
    /** Words that end an expression, so they are not taken as an alias. */
    private static final Set<String> RESERVED = new HashSet<>(Arrays.asList("FROM", "WHERE", "GROUP", "HAVING",
            "ORDER", "LIMIT", "OFFSET", "UNION", "INTERSECT", "EXCEPT", "ON", "USING", "JOIN", "INNER", "LEFT",
            "RIGHT", "FULL", "CROSS", "NATURAL", "OUTER", "SET", "VALUES", "RETURNING", "WINDOW", "FOR", "AS", "AND",
            "OR", "NOT", "IS", "IN", "LIKE", "ILIKE", "BETWEEN", "THEN", "ELSE", "END", "WHEN", "ASC", "DESC",
            "NULLS", "SELECT", "INTO"));
    private static final Set<String> AGGREGATES = new HashSet<>(Arrays.asList("count", "sum", "avg", "min", "max",
            "stddev", "variance", "array_agg", "string_agg", "bool_and", "bool_or", "every"));
    /** Words that continue a type name: double precision, character varying, timestamp without time zone. */
    private static final Set<String> TYPE_WORDS = new HashSet<>(Arrays.asList("precision", "varying", "without",
            "with", "time", "zone"));

    private final String sql;
    private final List<int[]> tokens = new ArrayList<>(); // {type, start, end}
    private int pos;
    private int paramIndex;

    /**
     * No DbType is taken and PostgreSQL syntax is always read here, unlike druid's SQLParser,
     * which is built from a text and a DbType or from a Lexer.
     */
    public SQLParser(String sql) {
        this.sql = sql;
        lex();
    }

    private void lex() {
        int i = 0, n = sql.length();
        while (i < n) {
            char c = sql.charAt(i);
            int s = i, type;
            if (Character.isWhitespace(c)) {
                i++;
                continue;
            } else if (sql.startsWith("--", i)) {
                i = sql.indexOf('\n', i);
                i = i < 0 ? n : i;
                continue;
            } else if (sql.startsWith("/*", i)) {
                i = sql.indexOf("*/", i + 2);
                if (i < 0) throw new IllegalArgumentException("unterminated comment in: " + sql);
                i += 2;
                continue;
            } else if (Character.isLetter(c) || c == '_') {
                while (i < n && (Character.isLetterOrDigit(sql.charAt(i)) || sql.charAt(i) == '_' || sql.charAt(i) == '$')) i++;
                type = IDENT;
            } else if (c == '"' || c == '\'') {
                do {
                    i = sql.indexOf(c, i + 1);
                    if (i < 0) throw new IllegalArgumentException("unterminated quote at " + s + " in: " + sql);
                    i++;
                } while (i < n && sql.charAt(i) == c); // a doubled quote stands for one
                type = c == '"' ? QUOTED : STRING;
            } else if (Character.isDigit(c) || c == '.' && i + 1 < n && Character.isDigit(sql.charAt(i + 1))) {
                while (i < n && (Character.isDigit(sql.charAt(i)) || sql.charAt(i) == '.')) i++;
                int j = i + 1;
                if (j < n && (sql.charAt(i) == 'e' || sql.charAt(i) == 'E')) {
                    if (sql.charAt(j) == '+' || sql.charAt(j) == '-') j++;
                    if (j < n && Character.isDigit(sql.charAt(j))) {
                        for (i = j; i < n && Character.isDigit(sql.charAt(i)); ) i++;
                    }
                }
                type = NUMBER;
            } else {
                i++;
                for (String op : MULTI_CHAR_OPS) if (sql.startsWith(op, s)) i = s + 2;
                type = OP;
            }
            tokens.add(new int[] {type, s, i});
        }
        tokens.add(new int[] {EOF, n, n});
    }

    private int[] tok(int k) { return tokens.get(Math.min(pos + k, tokens.size() - 1)); }

    private int type(int k) { return tok(k)[0]; }

    private String text(int k) { return sql.substring(tok(k)[1], tok(k)[2]); }

    private boolean is(int k, String word) { return type(k) != STRING && type(k) != QUOTED && text(k).equalsIgnoreCase(word); }

    private boolean is(String word) { return is(0, word); }

    private boolean accept(String word) {
        if (!is(word)) return false;
        pos++;
        return true;
    }

    private void expect(String word) {
        if (!accept(word)) throw error("expected " + word);
    }

    private String next() {
        String t = text(0);
        pos++;
        return t;
    }

    private static String upper(String s) { return s.toUpperCase(Locale.ROOT); }

    private IllegalArgumentException error(String msg) {
        // Syntax errors come out as IllegalArgumentException here, whereas druid reports them as
        // its own ParserException.
        return new IllegalArgumentException("syntax error at " + tok(0)[1] + " near '" + text(0) + "': " + msg + ", in: " + sql);
    }

    private String ident() {
        if (type(0) != IDENT && type(0) != QUOTED) throw error("expected a name");
        return next();
    }

    /** The source text from the current token up to a ',' or ')' outside parentheses, or a ';'. */
    private String raw() {
        int depth = 0, s = tok(0)[1], e = s;
        while (type(0) != EOF && !is(";") && !(depth == 0 && (is(",") || is(")")))) {
            depth += is("(") ? 1 : is(")") ? -1 : 0;
            e = tok(0)[2];
            pos++;
        }
        return sql.substring(s, e);
    }

    /**
     * Parsing a statement list sits on this class here, while in druid it belongs to
     * SQLStatementParser as parseStatementList.
     */
    public List<SQLStatement> parseStatements() {
        List<SQLStatement> list = new ArrayList<>();
        for (;;) {
            while (accept(";")) { }
            if (type(0) == EOF) return list;
            list.add(statement());
            if (type(0) != EOF && !is(";")) throw error("unexpected text after the statement");
        }
    }

    private SQLStatement statement() {
        int start = pos;
        // A query that opens with WITH stays raw text here, while druid parses WITH queries into a
        // SQLSelectStatement.
        if (is("SELECT")) return new SQLSelectStatement(query());
        if (is("INSERT")) return insert();
        if (is("UPDATE")) return update();
        if (is("DELETE")) return delete();
        if (is("CREATE")) {
            SQLStatement t = createTable();
            if (t != null) return t;
            pos = start;
        }
        String word = upper(text(0));
        int s = tok(0)[1], e = s;
        while (type(0) != EOF && !is(";")) e = tokens.get(pos++)[2];
        String text = sql.substring(s, e);
        switch (word) {
            case "BEGIN": return new PGStartTransactionStatement(text);
            case "START": return new SQLStartTransactionStatement(text);
            case "ROLLBACK": case "ABORT": return new SQLRollbackStatement(text);
            case "SET": case "RESET": return new SQLSetStatement(text);
            case "GRANT": case "REVOKE": return new SQLPrivilegeStatement(text);
            case "COMMENT": return new SQLCommentStatement(text);
            case "ALTER": return new SQLRawStatement.Alter(text);
            // CREATE statements other than CREATE TABLE, and DROP, TRUNCATE and ALTER, keep only
            // their text here, while druid builds full nodes such as SQLDropTableStatement for
            // them.
            case "CREATE": case "DROP": case "TRUNCATE": return new SQLRawStatement.DDL(text);
            default: return new SQLRawStatement(text);
        }
    }

    private SQLSelectQueryBlock query() {
        expect("SELECT");
        boolean distinct = accept("DISTINCT");
        List<SQLSelectItem> items = new ArrayList<>();
        do {
            SQLExpr e = expr(0);
            boolean as = accept("AS");
            items.add(new SQLSelectItem(e, as || isAlias() ? next() : null, as));
        } while (accept(","));
        SQLTableSource from = accept("FROM") ? tableSources() : null;
        SQLExpr where = accept("WHERE") ? expr(0) : null;
        List<SQLExpr> groupBy = new ArrayList<>();
        if (accept("GROUP")) {
            expect("BY");
            do groupBy.add(expr(0)); while (accept(","));
        }
        SQLExpr having = accept("HAVING") ? expr(0) : null;
        List<SQLSelectOrderByItem> orderBy = new ArrayList<>();
        if (accept("ORDER")) {
            expect("BY");
            do {
                SQLExpr e = expr(0);
                StringBuilder suffix = new StringBuilder();
                while (is("ASC") || is("DESC") || is("NULLS") || is("FIRST") || is("LAST")) suffix.append(' ').append(upper(next()));
                orderBy.add(new SQLSelectOrderByItem(e, suffix.toString()));
            } while (accept(","));
        }
        SQLExpr limit = null, offset = null;
        for (;;) {
            if (limit == null && accept("LIMIT")) limit = expr(0);
            else if (offset == null && accept("OFFSET")) offset = expr(0);
            else break;
        }
        SQLSelectQueryBlock block = new SQLSelectQueryBlock(distinct, items, from, where, groupBy, having, orderBy,
                limit == null && offset == null ? null : new SQLLimit(limit, offset));
        if (is("UNION") || is("INTERSECT") || is("EXCEPT")) {
            String setOperator = upper(next());
            // Set operations are chained onto the first block with setNext, while druid wraps them
            // in a SQLUnionQuery.
            block.setNext(accept("ALL") ? setOperator + " ALL" : setOperator, query());
        }
        return block;
    }

    private boolean isAlias() { return type(0) == QUOTED || type(0) == IDENT && !RESERVED.contains(upper(text(0))); }

    private <T extends SQLTableSource> T alias(T ts) {
        boolean as = accept("AS");
        if (as || isAlias()) ts.setAlias(next(), as);
        return ts;
    }

    private SQLName name() {
        SQLName n = new SQLIdentifierExpr(ident());
        while (accept(".")) n = new SQLPropertyExpr(n, ident());
        return n;
    }

    private SQLTableSource tableSources() {
        SQLTableSource left = tablePrimary();
        for (;;) {
            String joinType = ",";
            if (!accept(",")) {
                int s = pos;
                StringBuilder words = new StringBuilder();
                while (is("NATURAL") || is("INNER") || is("LEFT") || is("RIGHT") || is("FULL") || is("CROSS") || is("OUTER")) {
                    words.append(upper(next())).append(' ');
                }
                if (!accept("JOIN")) {
                    pos = s;
                    return left;
                }
                joinType = words + "JOIN";
            }
            SQLTableSource right = tablePrimary();
            SQLExpr on = null;
            List<SQLExpr> using = new ArrayList<>();
            if (accept("ON")) {
                on = expr(0);
            } else if (accept("USING")) {
                expect("(");
                do using.add(name()); while (accept(","));
                expect(")");
            }
            left = new SQLJoinTableSource(left, joinType, right, on, using);
        }
    }

    private SQLTableSource tablePrimary() {
        if (!accept("(")) return alias(new SQLExprTableSource(name()));
        SQLSubqueryTableSource ts = new SQLSubqueryTableSource(query());
        expect(")");
        return alias(ts);
    }

    private SQLStatement insert() {
        expect("INSERT");
        expect("INTO");
        SQLExprTableSource table = new SQLExprTableSource(name());
        List<SQLExpr> columns = new ArrayList<>();
        if (is("(") && !is(1, "SELECT")) {
            pos++;
            do columns.add(name()); while (accept(","));
            expect(")");
        }
        List<SQLInsertStatement.ValuesClause> rows = new ArrayList<>();
        if (!accept("VALUES")) return new SQLInsertStatement(table, columns, rows, query());
        do {
            expect("(");
            rows.add(new SQLInsertStatement.ValuesClause(exprList()));
            expect(")");
        } while (accept(","));
        // Nothing after the VALUES rows or the query, such as ON CONFLICT or RETURNING, is read,
        // so parseStatements rejects it, whereas druid's PostgreSQL parser accepts both.
        return new SQLInsertStatement(table, columns, rows, null);
    }

    private SQLStatement update() {
        expect("UPDATE");
        SQLExprTableSource table = alias(new SQLExprTableSource(name()));
        expect("SET");
        List<SQLUpdateSetItem> items = new ArrayList<>();
        do {
            SQLExpr column = name();
            expect("=");
            items.add(new SQLUpdateSetItem(column, expr(0)));
        } while (accept(","));
        // No FROM or RETURNING clause is read after the SET items, unlike druid's PostgreSQL
        // UPDATE parsing, which takes both.
        return new SQLUpdateStatement(table, items, accept("WHERE") ? expr(0) : null);
    }

    private SQLStatement delete() {
        expect("DELETE");
        expect("FROM");
        SQLExprTableSource table = alias(new SQLExprTableSource(name()));
        // No USING or RETURNING clause is read, unlike druid's PostgreSQL DELETE parsing, which
        // takes both.
        return new SQLDeleteStatement(table, accept("WHERE") ? expr(0) : null);
    }

    /** CREATE TABLE name (elements) ...; null (nothing kept) for other CREATE statements. */
    private SQLStatement createTable() {
        pos++;
        StringBuilder head = new StringBuilder();
        while (is("TEMP") || is("TEMPORARY") || is("UNLOGGED") || is("GLOBAL") || is("LOCAL")) head.append(upper(next())).append(' ');
        if (!accept("TABLE")) return null;
        head.append("TABLE");
        if (accept("IF")) {
            expect("NOT");
            expect("EXISTS");
            head.append(" IF NOT EXISTS");
        }
        SQLExprTableSource table = new SQLExprTableSource(name());
        if (!accept("(")) return null;
        List<SQLTableElement> elements = new ArrayList<>();
        do {
            if (is("CONSTRAINT") || is("PRIMARY") || is("UNIQUE") || is("CHECK") || is("FOREIGN") || is("EXCLUDE") || is("LIKE")) {
                elements.add(new SQLCreateTableStatement.Constraint(raw()));
            } else {
                elements.add(new SQLColumnDefinition(ident(), dataType(), raw()));
            }
        } while (accept(","));
        expect(")");
        String tail = raw();
        return new SQLCreateTableStatement(head.toString(), table, elements, tail.isEmpty() ? "" : " " + tail);
    }

    private SQLDataType dataType() {
        StringBuilder name = new StringBuilder(ident());
        while (accept(".")) name.append('.').append(ident());
        while (type(0) == IDENT && TYPE_WORDS.contains(text(0).toLowerCase(Locale.ROOT))) name.append(' ').append(next());
        int s = tok(0)[1], e = s;
        if (is("(")) {
            for (int depth = 0; depth > 0 || e == s; pos++) {
                if (type(0) == EOF) throw error("expected )");
                depth += is("(") ? 1 : is(")") ? -1 : 0;
                e = tok(0)[2];
            }
        }
        while (type(0) == IDENT && TYPE_WORDS.contains(text(0).toLowerCase(Locale.ROOT)) || is("[") || is("]")) e = tokens.get(pos++)[2];
        return new SQLDataType(name.toString(), sql.substring(s, e));
    }

    private List<SQLExpr> exprList() {
        List<SQLExpr> list = new ArrayList<>();
        do list.add(expr(0)); while (accept(","));
        return list;
    }

    /** An expression of operators binding at least as tightly as minPrec (see SQLBinaryOperator.priority). */
    private SQLExpr expr(int minPrec) {
        SQLExpr left = unary();
        for (;;) {
            int s = pos;
            boolean not = accept("NOT");
            if (minPrec <= 6 && accept("BETWEEN")) {
                SQLExpr begin = expr(7);
                expect("AND");
                left = new SQLBetweenExpr(left, not, begin, expr(7));
                continue;
            }
            if (minPrec <= 6 && accept("IN")) {
                expect("(");
                // IN (SELECT ...) becomes a SQLInListExpr holding one SQLQueryExpr here, while
                // druid builds a SQLInSubQueryExpr for it.
                List<SQLExpr> list = is("SELECT") ? new ArrayList<>(List.of(new SQLQueryExpr(query()))) : exprList();
                expect(")");
                left = new SQLInListExpr(left, not, list);
                continue;
            }
            SQLBinaryOperator op = null;
            int n = 1;
            if (not) {
                if (is("LIKE") || is("ILIKE")) op = SQLBinaryOperator.of("NOT " + upper(text(0)));
            } else if (is("IS") && is(1, "NOT")) {
                op = SQLBinaryOperator.IsNot;
                n = 2;
            } else if (type(0) == IDENT || type(0) == OP) {
                op = SQLBinaryOperator.of(type(0) == IDENT ? upper(text(0)) : text(0));
            }
            if (op == null || op.priority < minPrec) {
                pos = s;
                return left;
            }
            pos += n;
            left = new SQLBinaryOpExpr(left, op, expr(op.priority + 1));
        }
    }

    private SQLExpr unary() {
        if (accept("NOT")) return new SQLUnaryExpr(SQLUnaryOperator.Not, expr(3));
        if (is("-") && type(1) == NUMBER) {
            pos++;
            return postfix(number("-"));
        }
        if (accept("-")) return new SQLUnaryExpr(SQLUnaryOperator.Negative, expr(10));
        if (accept("+")) return new SQLUnaryExpr(SQLUnaryOperator.Plus, expr(10));
        if (accept("~")) return new SQLUnaryExpr(SQLUnaryOperator.Compl, expr(10));
        return postfix(primary());
    }

    private SQLExpr postfix(SQLExpr e) {
        while (accept("::")) e = new SQLCastExpr(e, dataType(), true);
        return e;
    }

    private SQLExpr primary() {
        if (type(0) == NUMBER) return number("");
        if (type(0) == STRING) return new SQLCharExpr(string());
        if (accept("?")) {
            SQLVariantRefExpr ref = new SQLVariantRefExpr("?");
            ref.setIndex(paramIndex++);
            return ref;
        }
        if (accept("*")) return new SQLAllColumnExpr();
        if (accept("(")) {
            SQLExpr e;
            if (is("SELECT")) {
                e = new SQLQueryExpr(query());
            } else {
                e = expr(0);
                ((SQLExprImpl) e).setParenthesized(true);
            }
            expect(")");
            return e;
        }
        String word = type(0) == IDENT ? upper(text(0)) : "";
        switch (word) {
            case "NULL":
                pos++;
                return new SQLNullExpr();
            case "TRUE": case "FALSE":
                pos++;
                return new SQLBooleanExpr(word.equals("TRUE"));
            case "CASE":
                pos++;
                return caseExpr();
            case "CAST":
                if (!is(1, "(")) break;
                pos += 2;
                SQLExpr e = expr(0);
                expect("AS");
                SQLDataType dataType = dataType();
                expect(")");
                return new SQLCastExpr(e, dataType, false);
            case "DATE": case "TIME": case "TIMESTAMP": case "INTERVAL":
                if (type(1) != STRING) break;
                pos++;
                String v = string();
                return word.equals("DATE") ? new SQLDateExpr(v) : word.equals("TIME") ? new SQLTimeExpr(v)
                        : word.equals("TIMESTAMP") ? new SQLTimestampExpr(v) : new SQLIntervalExpr(v);
            default:
        }
        String name = ident();
        SQLExpr e = new SQLIdentifierExpr(name);
        while (accept(".")) {
            String part = accept("*") ? "*" : ident();
            name += "." + part;
            e = new SQLPropertyExpr(e, part);
        }
        return accept("(") ? call(name) : e;
    }

    private SQLExpr call(String name) {
        boolean distinct = accept("DISTINCT");
        List<SQLExpr> args = new ArrayList<>();
        if (is("SELECT")) args.add(new SQLQueryExpr(query())); // EXISTS (SELECT ...), ANY (SELECT ...)
        else if (!is(")")) args = exprList();
        expect(")");
        // No OVER window clause is read after the call, while druid attaches OVER (...) to the
        // aggregate expression.
        if (distinct || AGGREGATES.contains(name.toLowerCase(Locale.ROOT))) return new SQLAggregateExpr(name, distinct, args);
        // EXISTS (SELECT ...) and ANY (SELECT ...) end up as a SQLMethodInvokeExpr with a
        // SQLQueryExpr argument here, while druid builds SQLExistsExpr and SQLAnyExpr.
        return new SQLMethodInvokeExpr(name, args);
    }

    private SQLExpr caseExpr() {
        SQLExpr value = is("WHEN") ? null : expr(0);
        List<SQLCaseExpr.Item> items = new ArrayList<>();
        while (accept("WHEN")) {
            SQLExpr condition = expr(0);
            expect("THEN");
            items.add(new SQLCaseExpr.Item(condition, expr(0)));
        }
        SQLExpr elseExpr = accept("ELSE") ? expr(0) : null;
        expect("END");
        return new SQLCaseExpr(value, items, elseExpr);
    }

    /** An integer (Integer in int range, else Long or BigInteger), a decimal, or a real with an exponent. */
    private SQLExpr number(String sign) {
        String s = sign + next();
        if (s.indexOf('e') >= 0 || s.indexOf('E') >= 0) return new SQLRealExpr(Float.valueOf(s), s);
        if (s.indexOf('.') >= 0) return new SQLNumberExpr(new BigDecimal(s));
        BigInteger v = new BigInteger(s);
        return new SQLIntegerExpr(v.bitLength() < 32 ? (Number) v.intValue() : v.bitLength() < 64 ? (Number) v.longValue() : v);
    }

    private String string() {
        String t = next();
        return t.substring(1, t.length() - 1).replace("''", "'");
    }
}
