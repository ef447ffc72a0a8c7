package com.alibaba.encdb.cache;

import com.alibaba.druid.DbType;
import com.alibaba.encdb.type.EncDbException;
import com.alibaba.encdb.type.SqlType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FixedDBCache extends  AbstractDBCache {
    final static Logger fixedLogger = LoggerFactory.getLogger(FixedDBCache.class);
    final static String PG_TYPE_SQL = "SELECT oid,typname,typcategory,typispreferred FROM pg_catalog.pg_type";
    final static String PG_PROC_SQL = "SELECT proname,proargtypes,prorettype," +
            "case when proargmodes[1]='v' then true else false end as variadic " +
            "FROM pg_catalog.pg_proc";
    final static String PG_OPERATOR_SQL = "SELECT oprname,proargtypes,prorettype," +
            "case when proargmodes[1]='v' then true else false end as variadic,proname " +
            "FROM pg_catalog.pg_operator, pg_catalog.pg_proc " +
            "WHERE pg_catalog.pg_operator.oprcode = pg_catalog.pg_proc.oid ORDER BY oprname";
    final static String TABLE_COLUMNS_SQL_PREFIX = "SELECT t.tablename, a.attname, a.attnum, a.atttypid, pg_catalog.format_type(a.atttypid, a.atttypmod) as atttype " +
            "FROM pg_catalog.pg_attribute a " +
            "INNER JOIN pg_catalog.pg_class c ON a.attrelid = c.oid " +
            "INNER JOIN pg_catalog.pg_tables t ON t.tablename = c.relname " +
            "WHERE ";

    final static String TABLE_FILTER_CLAUSE = " t.tablename = ? ";
    final static String TABLE_COLUMNS_SQL_SUFFIX = " " +
            " AND a.attnum > 0 " +
            "  AND NOT a.attisdropped " +
            "  AND pg_catalog.pg_table_is_visible(c.oid) " +
            "ORDER BY t.tablename, a.attnum";
    /**
     * Loads types, functions and operators in one multi-statement round trip; the three result
     * sets are read in query order.
     */
    public FixedDBCache(Connection conn, DbType dbType) throws SQLException {
        super(conn, dbType);
        try (Statement stmt = connection.createStatement()) {
            stmt.execute(PG_TYPE_SQL + ";" + PG_PROC_SQL + ";" + PG_OPERATOR_SQL);
            // Built-in types go in first, so catalog rows with the same oid or name replace them.
            for (SqlType t : SqlType.builtinTypes()) {
                this.addSQLType(t);
            }
            try(ResultSet pgTypeRS = stmt.getResultSet()) {
                while (pgTypeRS.next()) {
                    int oid = pgTypeRS.getInt(1);
                    String name = pgTypeRS.getString(2).toUpperCase();
                    String category = pgTypeRS.getString(3).toUpperCase();
                    boolean isPreferred = pgTypeRS.getBoolean(4);
                    this.addSQLType(oid, name, category, isPreferred);
                }
                fixedLogger.trace("get data types: " +  getSQLTypes());
            }

            // Boolean operators used in clauses.
            int boolOid = getSQLType("BOOL").oid;
            addSignature("AND", boolOid, Arrays.asList(boolOid, boolOid), false);
            addSignature("OR", boolOid, Arrays.asList(boolOid, boolOid), false);
            addSignature("NOT", boolOid, Arrays.asList(boolOid), false);

            // CASE expression signatures for every concrete type.
            for (SqlType sqlType : this.getSQLTypes()) {
                // CASEEXPR is variadic over one concrete type and returns that same type.
                if(sqlType.isAny() || sqlType.isSpecial()) continue;
                addSignature("CASEEXPR", sqlType.oid, Arrays.asList(sqlType.oid), true);
            }
            // Moves to the pg_proc result set; the order must match the concatenated SQL.
            stmt.getMoreResults();
            try(ResultSet pgMethodRS = stmt.getResultSet()) {
                while (pgMethodRS.next()) {
                    String name = pgMethodRS.getString(1).toUpperCase();
                    String argString = pgMethodRS.getString(2);
                    // Functions with no arguments are skipped, so zero-argument calls get no
                    // signature.
                    if(argString == null || argString.isEmpty()) continue;
                    // proargtypes comes back as space-separated oids, e.g. "23 23" gives [23, 23].
                    List<Integer> argTypes =  Arrays.stream(argString.split(" "))
                            .map(n -> Integer.parseInt(n)).collect(Collectors.toList());
                    Integer retType = Integer.parseInt(pgMethodRS.getString(3));
                    Boolean isVariadic = pgMethodRS.getBoolean(4);
                    addSignature(name, retType, argTypes, isVariadic);
                }
            }
            // Moves to the operator result set, whose names are operator symbols paired with the
            // argument types of their backing proc.
            stmt.getMoreResults();
            try(ResultSet pgOpRS = stmt.getResultSet()) {
                while (pgOpRS.next()) {
                    String name = pgOpRS.getString(1).toUpperCase();
                    String argString = pgOpRS.getString(2);
                    if(argString == null || argString.isEmpty()) continue;
                    List<Integer> argTypes =  Arrays.stream(argString.split(" "))
                            .map(n -> Integer.parseInt(n)).collect(Collectors.toList());
                    Integer retType = Integer.parseInt(pgOpRS.getString(3));
                    Boolean isVariadic = pgOpRS.getBoolean(4);
                    addSignature(name, retType, argTypes, isVariadic);
                }
            }
        }
    }

    private void registerTableSchema(String tableName, String tableSchemaSQL) {
        if(tableName == null || tableSchemaSQL == null) return;
        // Swaps the trailing comma for ")", e.g. "CREATE TABLE t ( a int4,b text," becomes "CREATE
        // TABLE t ( a int4,b text)".
        tableSchemaSQL = tableSchemaSQL.substring(0, tableSchemaSQL.length() - 1) + ")";
        fixedLogger.debug("upate repository with: " + tableSchemaSQL);
        schemaRepository.console(tableSchemaSQL);
        loadedTables.add(tableName);
    }

    boolean addTypeAlias(int oid, String name) {
        // Strips any type modifier, e.g. "character varying(10)" gives the alias "CHARACTER
        // VARYING".
        String realName = name.toUpperCase().split("\\(")[0].trim();
        SqlType sqlType = getSQLType(oid);
        if(sqlType != null) {
            if(!realName.equals(sqlType.name)) {
                fixedLogger.debug("add alias: " + realName + " -> " + sqlType);
                // Alias maps only into typesByName, so sqlTypes and typesByOid are unchanged.
                this.typesByName.put(realName, sqlType);
            }
            return true;
        }
        return false;
    }

    @Override
    public void fetchTables(Set<String> tableNames) {
        // This mutates the caller's set and drops tables that are already loaded.
        tableNames.removeAll(loadedTables);
        if(tableNames.isEmpty()) return;
        // One placeholder clause per table joined with OR, e.g. two names give "( t.tablename = ?
        // OR t.tablename = ? )".
        String tableQuerySQL = TABLE_COLUMNS_SQL_PREFIX + "("
                + String.join("OR", Collections.nCopies(tableNames.size(), TABLE_FILTER_CLAUSE))
                + ")" + TABLE_COLUMNS_SQL_SUFFIX;
        try (PreparedStatement stmt = connection.prepareStatement(tableQuerySQL)) {
            int idx = 1;
            for (String name : tableNames) {
                stmt.setString(idx++, name);
            }
            try (ResultSet tableAttrs = stmt.executeQuery()) {
                // Rows are ordered by table name, so a change of name closes the previous table's
                // DDL.
                String prevName = null;
                String tableSchemaSQL = null;
                while (tableAttrs.next()) {
                    String tableName = tableAttrs.getString(1);
                    if (!tableName.equals(prevName)) {
                        // On the first row prevName is null and nothing is registered.
                        registerTableSchema(prevName, tableSchemaSQL);
                        prevName = tableName;
                        tableSchemaSQL = "CREATE TABLE " + tableName + " ( ";
                    }
                    String columnName = tableAttrs.getString(2);
                    int typeOid = tableAttrs.getInt(4);
                    String typeName = tableAttrs.getString(5);
                    // A column whose type oid is not cached aborts the fetch; tables already
                    // registered stay loaded.
                    if(! addTypeAlias(typeOid, typeName)) {
                        throw new EncDbException("oid: " + typeOid + ", name: " + typeName);
                    }
                    tableSchemaSQL += columnName + " " + typeName + "," ;
                }
                // Flushes the last table; with no rows both values are null and nothing happens.
                registerTableSchema(prevName, tableSchemaSQL);
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }
}
