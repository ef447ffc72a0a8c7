/*
 * Builds an offline, PostgreSQL-flavoured type catalogue that needs no live database. The
 * constructor seeds the inherited registry with three things: the default types, a fixed set of
 * numeric type ids with their names, and the result type of each function or operator for given
 * argument type ids. Everything is registered during construction, so a new instance can answer
 * type lookups at once. Table knowledge never comes from a server: fetchTables does nothing and
 * getConnection returns null, so table definitions arrive only as DDL text through addTableSchema.
 * The plain ids are PostgreSQL's built-in type OIDs for the names they are paired with, while the
 * enc_, det_ and rnd_ ids form a separate range above 101000.
 */
package com.alibaba.encdb.cache;

import com.alibaba.druid.util.JdbcConstants;
import com.alibaba.encdb.type.SQLType;

import java.sql.Connection;
import java.util.Arrays;
import java.util.Set;

/**
 * Subclass of AbstractDBCache whose real work happens in the constructor. The other three methods
 * replace connection-dependent behaviour with a no-op, a null connection, or an in-memory DDL
 * path.
 */
public class FakeDBCache extends AbstractDBCache {
    /**
     * The base constructor receives null as its first argument and Druid's POSTGRESQL db-type
     * constant. Every type id used in a signature further down is registered earlier in this same
     * body.
     */
    public FakeDBCache() {
        super(null, JdbcConstants.POSTGRESQL);
        // Default types from SQLType.defaultSQLTypes() go in first and the explicit entries
        // follow; what the defaults contain is decided by SQLType.
        for (SQLType t : SQLType.defaultSQLTypes()) {
            addSQLType(t);
        }

        // Each entry is id, name, a one-letter code and a flag. The letters follow PostgreSQL's
        // type-category codes: B boolean, N numeric, S string, D date/time, T timespan, U
        // user-defined. The flag is true exactly for bool, float8, text and interval, which
        // PostgreSQL marks as the preferred type of their categories.
        addSQLType(16, "bool", "B", true);
        addSQLType(23, "int4", "N", false);
        addSQLType(20, "int8", "N", false);
        addSQLType(700, "float4", "N", false);
        addSQLType(701, "float8", "N", true);
        addSQLType(1700, "numeric", "N", false);

        addSQLType(25, "text", "S", true);
        addSQLType(1082, "date", "D", false);
        addSQLType(1083, "time", "D", false);
        addSQLType(1114, "timestamp", "D", false);
        addSQLType(1186, "interval", "T", true);

        // The encrypted types all use category U with flag false. By name, 101260 to 101264 mirror
        // int4, int8, float4, float8 and decimal, 101270 mirrors text, and 101271 and 101272 carry
        // det_type and rnd_type.
        addSQLType(101260, "enc_int4", "U", false);
        addSQLType(101261, "enc_int8", "U", false);
        addSQLType(101262, "enc_float4", "U", false);
        addSQLType(101263, "enc_float8", "U", false);
        addSQLType(101264, "enc_decimal", "U", false);
        addSQLType(101270, "enc_text", "U", false);
        addSQLType(101271, "det_type", "U", false);
        addSQLType(101272, "rnd_type", "U", false);

        // Signature entries read name, result type id, argument type ids, then a flag, which is
        // false in every call here. Text with two int4 arguments (25, 23, 23) returns text (25),
        // and two-argument and text-pattern forms are also listed. Enc_text (101270) has only the
        // three-argument int4 form, so substring(enc_text, int4) has no entry in this table.
        addSignature("substring", 25, Arrays.asList(25, 23, 23), false);
        addSignature("substring", 25, Arrays.asList(25, 23), false);
        addSignature("substring", 25, Arrays.asList(25, 25), false);
        addSignature("substring", 25, Arrays.asList(25, 25, 25), false);
        addSignature("substring", 101270, Arrays.asList(101270, 23, 23), false);

        // Integer inputs widen as in PostgreSQL: sum over int4 (23) yields int8 (20), and sum over
        // int8 yields numeric (1700). Float and numeric inputs keep their own type, and each
        // encrypted numeric type sums to itself.
        addSignature("sum", 1700, Arrays.asList(20), false);
        addSignature("sum", 20, Arrays.asList(23), false);
        addSignature("sum", 700, Arrays.asList(700), false);
        addSignature("sum", 701, Arrays.asList(701), false);
        addSignature("sum", 1700, Arrays.asList(1700), false);
        addSignature("sum", 101260, Arrays.asList(101260), false);
        addSignature("sum", 101261, Arrays.asList(101261), false);
        addSignature("sum", 101262, Arrays.asList(101262), false);
        addSignature("sum", 101263, Arrays.asList(101263), false);
        addSignature("sum", 101264, Arrays.asList(101264), false);

        // to_date takes two text arguments and returns date (1082).
        addSignature("to_date", 1082, Arrays.asList(25, 25), false);

        // Comparison operators all return bool (16). Mixed integer widths are listed in both
        // operand orders, so an int8 column compared with an int4 literal matches (20, 23). Date
        // and timestamp (1082, 1114) compare either way. Encrypted numeric types compare only with
        // the same encrypted type, and no comparison entry pairs a plain id with an encrypted one.
        addSignature(">", 16, Arrays.asList(23, 23), false);
        addSignature(">", 16, Arrays.asList(20, 20), false);
        addSignature(">", 16, Arrays.asList(20, 23), false);
        addSignature(">", 16, Arrays.asList(23, 20), false);
        addSignature(">", 16, Arrays.asList(700, 700), false);
        addSignature(">", 16, Arrays.asList(701, 701), false);
        addSignature(">", 16, Arrays.asList(700, 701), false);
        addSignature(">", 16, Arrays.asList(701, 700), false);
        addSignature(">", 16, Arrays.asList(1700, 1700), false);
        addSignature(">", 16, Arrays.asList(1082, 1082), false);
        addSignature(">", 16, Arrays.asList(1083, 1083), false);
        addSignature(">", 16, Arrays.asList(1114, 1114), false);
        addSignature(">", 16, Arrays.asList(1082, 1114), false);
        addSignature(">", 16, Arrays.asList(1114, 1082), false);
        addSignature(">", 16, Arrays.asList(1186, 1186), false);
        addSignature(">", 16, Arrays.asList(101260, 101260), false);
        addSignature(">", 16, Arrays.asList(101261, 101261), false);
        addSignature(">", 16, Arrays.asList(101262, 101262), false);
        addSignature(">", 16, Arrays.asList(101263, 101263), false);
        addSignature(">", 16, Arrays.asList(101264, 101264), false);

        addSignature("<", 16, Arrays.asList(23, 23), false);
        addSignature("<", 16, Arrays.asList(20, 20), false);
        addSignature("<", 16, Arrays.asList(20, 23), false);
        addSignature("<", 16, Arrays.asList(23, 20), false);
        addSignature("<", 16, Arrays.asList(700, 700), false);
        addSignature("<", 16, Arrays.asList(701, 701), false);
        addSignature("<", 16, Arrays.asList(700, 701), false);
        addSignature("<", 16, Arrays.asList(701, 700), false);
        addSignature("<", 16, Arrays.asList(1700, 1700), false);
        addSignature("<", 16, Arrays.asList(1082, 1082), false);
        addSignature("<", 16, Arrays.asList(1083, 1083), false);
        addSignature("<", 16, Arrays.asList(1114, 1114), false);
        addSignature("<", 16, Arrays.asList(1082, 1114), false);
        addSignature("<", 16, Arrays.asList(1114, 1082), false);
        addSignature("<", 16, Arrays.asList(1186, 1186), false);
        addSignature("<", 16, Arrays.asList(101260, 101260), false);
        addSignature("<", 16, Arrays.asList(101261, 101261), false);
        addSignature("<", 16, Arrays.asList(101262, 101262), false);
        addSignature("<", 16, Arrays.asList(101263, 101263), false);
        addSignature("<", 16, Arrays.asList(101264, 101264), false);

        addSignature(">=", 16, Arrays.asList(23, 23), false);
        addSignature(">=", 16, Arrays.asList(20, 20), false);
        addSignature(">=", 16, Arrays.asList(20, 23), false);
        addSignature(">=", 16, Arrays.asList(23, 20), false);
        addSignature(">=", 16, Arrays.asList(700, 700), false);
        addSignature(">=", 16, Arrays.asList(701, 701), false);
        addSignature(">=", 16, Arrays.asList(700, 701), false);
        addSignature(">=", 16, Arrays.asList(701, 700), false);
        addSignature(">=", 16, Arrays.asList(1700, 1700), false);
        addSignature(">=", 16, Arrays.asList(1082, 1082), false);
        addSignature(">=", 16, Arrays.asList(1083, 1083), false);
        addSignature(">=", 16, Arrays.asList(1114, 1114), false);
        addSignature(">=", 16, Arrays.asList(1082, 1114), false);
        addSignature(">=", 16, Arrays.asList(1114, 1082), false);
        addSignature(">=", 16, Arrays.asList(1186, 1186), false);
        addSignature(">=", 16, Arrays.asList(101260, 101260), false);
        addSignature(">=", 16, Arrays.asList(101261, 101261), false);
        addSignature(">=", 16, Arrays.asList(101262, 101262), false);
        addSignature(">=", 16, Arrays.asList(101263, 101263), false);
        addSignature(">=", 16, Arrays.asList(101264, 101264), false);

        addSignature("<=", 16, Arrays.asList(23, 23), false);
        addSignature("<=", 16, Arrays.asList(20, 20), false);
        addSignature("<=", 16, Arrays.asList(20, 23), false);
        addSignature("<=", 16, Arrays.asList(23, 20), false);
        addSignature("<=", 16, Arrays.asList(700, 700), false);
        addSignature("<=", 16, Arrays.asList(701, 701), false);
        addSignature("<=", 16, Arrays.asList(700, 701), false);
        addSignature("<=", 16, Arrays.asList(701, 700), false);
        addSignature("<=", 16, Arrays.asList(1700, 1700), false);
        addSignature("<=", 16, Arrays.asList(1082, 1082), false);
        addSignature("<=", 16, Arrays.asList(1083, 1083), false);
        addSignature("<=", 16, Arrays.asList(1114, 1114), false);
        addSignature("<=", 16, Arrays.asList(1082, 1114), false);
        addSignature("<=", 16, Arrays.asList(1114, 1082), false);
        addSignature("<=", 16, Arrays.asList(1186, 1186), false);
        addSignature("<=", 16, Arrays.asList(101260, 101260), false);
        addSignature("<=", 16, Arrays.asList(101261, 101261), false);
        addSignature("<=", 16, Arrays.asList(101262, 101262), false);
        addSignature("<=", 16, Arrays.asList(101263, 101263), false);
        addSignature("<=", 16, Arrays.asList(101264, 101264), false);

        // Equality is the widest comparison set. Besides the ordering pairs, it also accepts text
        // = text, enc_text = enc_text and det_type = det_type, none of which has an
        // ordering-operator entry in this table. rnd_type (101272) appears in no signature at all.
        addSignature("=", 16, Arrays.asList(23, 23), false);
        addSignature("=", 16, Arrays.asList(20, 20), false);
        addSignature("=", 16, Arrays.asList(20, 23), false);
        addSignature("=", 16, Arrays.asList(23, 20), false);
        addSignature("=", 16, Arrays.asList(25, 25), false);
        addSignature("=", 16, Arrays.asList(700, 700), false);
        addSignature("=", 16, Arrays.asList(701, 701), false);
        addSignature("=", 16, Arrays.asList(700, 701), false);
        addSignature("=", 16, Arrays.asList(701, 700), false);
        addSignature("=", 16, Arrays.asList(1700, 1700), false);
        addSignature("=", 16, Arrays.asList(1082, 1082), false);
        addSignature("=", 16, Arrays.asList(1083, 1083), false);
        addSignature("=", 16, Arrays.asList(1114, 1114), false);
        addSignature("=", 16, Arrays.asList(1082, 1114), false);
        addSignature("=", 16, Arrays.asList(1114, 1082), false);
        addSignature("=", 16, Arrays.asList(1186, 1186), false);
        addSignature("=", 16, Arrays.asList(101260, 101260), false);
        addSignature("=", 16, Arrays.asList(101261, 101261), false);
        addSignature("=", 16, Arrays.asList(101262, 101262), false);
        addSignature("=", 16, Arrays.asList(101263, 101263), false);
        addSignature("=", 16, Arrays.asList(101264, 101264), false);
        addSignature("=", 16, Arrays.asList(101270, 101270), false);
        addSignature("=", 16, Arrays.asList(101271, 101271), false);

        addSignature(">=", 16, Arrays.asList(23, 23), false);
        addSignature(">=", 16, Arrays.asList(20, 20), false);
        addSignature(">=", 16, Arrays.asList(20, 23), false);
        addSignature(">=", 16, Arrays.asList(23, 20), false);
        addSignature(">=", 16, Arrays.asList(700, 700), false);
        addSignature(">=", 16, Arrays.asList(701, 701), false);
        addSignature(">=", 16, Arrays.asList(700, 701), false);
        addSignature(">=", 16, Arrays.asList(701, 700), false);
        addSignature(">=", 16, Arrays.asList(1700, 1700), false);
        addSignature(">=", 16, Arrays.asList(101260, 101260), false);
        addSignature(">=", 16, Arrays.asList(101261, 101261), false);
        addSignature(">=", 16, Arrays.asList(101262, 101262), false);
        addSignature(">=", 16, Arrays.asList(101263, 101263), false);
        addSignature(">=", 16, Arrays.asList(101264, 101264), false);

        addSignature("<=", 16, Arrays.asList(23, 23), false);
        addSignature("<=", 16, Arrays.asList(20, 20), false);
        addSignature("<=", 16, Arrays.asList(20, 23), false);
        addSignature("<=", 16, Arrays.asList(23, 20), false);
        addSignature("<=", 16, Arrays.asList(700, 700), false);
        addSignature("<=", 16, Arrays.asList(701, 701), false);
        addSignature("<=", 16, Arrays.asList(700, 701), false);
        addSignature("<=", 16, Arrays.asList(701, 700), false);
        addSignature("<=", 16, Arrays.asList(1700, 1700), false);
        addSignature("<=", 16, Arrays.asList(101260, 101260), false);
        addSignature("<=", 16, Arrays.asList(101261, 101261), false);
        addSignature("<=", 16, Arrays.asList(101262, 101262), false);
        addSignature("<=", 16, Arrays.asList(101263, 101263), false);
        addSignature("<=", 16, Arrays.asList(101264, 101264), false);

        // LIKE is defined only for text against text and enc_text against enc_text.
        addSignature("LIKE", 16, Arrays.asList(25, 25), false);
        addSignature("LIKE", 16, Arrays.asList(101270, 101270), false);

        // AND and OR take and return bool, so the bool (16) results of the comparisons above can
        // be combined in either operator.
        addSignature("AND", 16, Arrays.asList(16, 16), false);
        addSignature("OR", 16, Arrays.asList(16, 16), false);

        // The result type follows the wider operand: int4 + int8 gives int8 (20) and float4 +
        // float8 gives float8 (701), while int4 + int4 stays int4 (23). Each encrypted numeric
        // type added to itself keeps its own id, and no entry mixes plain and encrypted operands.
        addSignature("+", 23, Arrays.asList(23, 23), false);
        addSignature("+", 20, Arrays.asList(20, 20), false);
        addSignature("+", 20, Arrays.asList(20, 23), false);
        addSignature("+", 20, Arrays.asList(23, 20), false);
        addSignature("+", 700, Arrays.asList(700, 700), false);
        addSignature("+", 701, Arrays.asList(701, 701), false);
        addSignature("+", 701, Arrays.asList(700, 701), false);
        addSignature("+", 701, Arrays.asList(701, 700), false);
        addSignature("+", 1700, Arrays.asList(1700, 1700), false);
        // For date and time addition, date plus int4 stays date (1082), and time plus interval
        // stays time (1083). Date plus time, date plus interval and timestamp plus interval all
        // give timestamp (1114). Interval plus interval stays interval, and each mixed pair is
        // listed in both operand orders.
        addSignature("+", 1082, Arrays.asList(1082, 23), false);
        addSignature("+", 1082, Arrays.asList(23, 1082), false);
        addSignature("+", 1083, Arrays.asList(1083, 1186), false);
        addSignature("+", 1083, Arrays.asList(1186, 1083), false);
        addSignature("+", 1114, Arrays.asList(1082, 1083), false);
        addSignature("+", 1114, Arrays.asList(1083, 1082), false);
        addSignature("+", 1114, Arrays.asList(1082, 1186), false);
        addSignature("+", 1114, Arrays.asList(1186, 1082), false);
        addSignature("+", 1114, Arrays.asList(1114, 1186), false);
        addSignature("+", 1114, Arrays.asList(1186, 1114), false);
        addSignature("+", 1186, Arrays.asList(1186, 1186), false);
        addSignature("+", 101260, Arrays.asList(101260, 101260), false);
        addSignature("+", 101261, Arrays.asList(101261, 101261), false);
        addSignature("+", 101262, Arrays.asList(101262, 101262), false);
        addSignature("+", 101263, Arrays.asList(101263, 101263), false);
        addSignature("+", 101264, Arrays.asList(101264, 101264), false);

        // Subtraction, like multiplication below, covers only the numeric and encrypted numeric
        // types with the same widening rules as +. Unlike +, neither operator has any date, time
        // or interval entry.
        addSignature("-", 23, Arrays.asList(23, 23), false);
        addSignature("-", 20, Arrays.asList(20, 20), false);
        addSignature("-", 20, Arrays.asList(20, 23), false);
        addSignature("-", 20, Arrays.asList(23, 20), false);
        addSignature("-", 700, Arrays.asList(700, 700), false);
        addSignature("-", 701, Arrays.asList(701, 701), false);
        addSignature("-", 701, Arrays.asList(700, 701), false);
        addSignature("-", 701, Arrays.asList(701, 700), false);
        addSignature("-", 1700, Arrays.asList(1700, 1700), false);
        addSignature("-", 101260, Arrays.asList(101260, 101260), false);
        addSignature("-", 101261, Arrays.asList(101261, 101261), false);
        addSignature("-", 101262, Arrays.asList(101262, 101262), false);
        addSignature("-", 101263, Arrays.asList(101263, 101263), false);
        addSignature("-", 101264, Arrays.asList(101264, 101264), false);

        addSignature("*", 23, Arrays.asList(23, 23), false);
        addSignature("*", 20, Arrays.asList(20, 20), false);
        addSignature("*", 20, Arrays.asList(20, 23), false);
        addSignature("*", 20, Arrays.asList(23, 20), false);
        addSignature("*", 700, Arrays.asList(700, 700), false);
        addSignature("*", 701, Arrays.asList(701, 701), false);
        addSignature("*", 701, Arrays.asList(700, 701), false);
        addSignature("*", 701, Arrays.asList(701, 700), false);
        addSignature("*", 1700, Arrays.asList(1700, 1700), false);
        addSignature("*", 101260, Arrays.asList(101260, 101260), false);
        addSignature("*", 101261, Arrays.asList(101261, 101261), false);
        addSignature("*", 101262, Arrays.asList(101262, 101262), false);
        addSignature("*", 101263, Arrays.asList(101263, 101263), false);
        addSignature("*", 101264, Arrays.asList(101264, 101264), false);

        // Concatenation keeps the operand type: text || text gives text (25), and enc_text ||
        // enc_text gives enc_text (101270).
        addSignature("||", 25, Arrays.asList(25, 25), false);
        addSignature("||", 101270, Arrays.asList(101270, 101270), false);
    }

    /**
     * Left empty, so requested table names are not loaded from anywhere. Tables are known only if
     * they were supplied through addTableSchema.
     */
    @Override
    public void fetchTables(Set<String> tableNames) {
    }

    /**
     * There is no connection behind this cache. A caller that dereferences the returned value gets
     * a NullPointerException, so connection-dependent paths cannot be used with this class.
     */
    @Override
    public Connection getConnection() {
        return null;
    }

    /**
     * Adds a table definition from DDL text, the only route by which table metadata reaches this
     * cache, since fetchTables loads nothing.
     */
    public void addTableSchema(String ddl) {
        // The DDL string is passed unchanged to the inherited schemaRepository's console method;
        // this class does no parsing or checking of its own.
        schemaRepository.console(ddl);
    }
}
