/*
 * Fills the base cache from a PostgreSQL catalog once, in the constructor, then loads table column
 * schemas on request. The constructor sends three catalog queries in one statement and reads their
 * results in order: types first, then function signatures, then operator signatures, so each oid a
 * signature uses is already in the type map. fetchTables queries all missing tables with one
 * prepared statement and rebuilds each table as CREATE TABLE text for the schema repository. It
 * also registers each column's printed type name as an alias of the known type.
 */
package com.alibaba.encdb.cache;

import com.alibaba.druid.DbType;
import com.alibaba.encdb.type.SQLType;
import com.alibaba.encdb.type.UnknownSQLTypeException;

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

public class FixedDBCache extends BaseThreadUnsafeDBCache {
    static final Logger logger = LoggerFactory.getLogger(FixedDBCache.class);

    // SQL to fetch all data types
    static final String ALL_DB_TYPE = "SELECT oid,typname,typcategory,typispreferred FROM pg_catalog.pg_type";

    // SQL to fetch all function signatures
    static final String ALL_METHOD = "SELECT proname,proargtypes,prorettype,case when proargmodes[1]='v' then true else false end as variadic FROM pg_catalog.pg_proc";

    // SQL to fetch all operator signatures
    static final String ALL_OPERATOR = "SELECT oprname,proargtypes,prorettype,case when proargmodes[1]='v' then true else false end as variadic,proname FROM pg_catalog.pg_operator, pg_catalog.pg_proc WHERE pg_catalog.pg_operator.oprcode = pg_catalog.pg_proc.oid ORDER BY oprname";

    // SQL to fetch a table scheme.
    // SQL statement is divided into three parts so that several table schemes can be fetched using a single SQL statement.
    static final String TABLE_SCHEMA_HEAD = "SELECT t.tablename, a.attname, a.attnum, a.atttypid, pg_catalog.format_type(a.atttypid, a.atttypmod) as atttype "
            + "FROM pg_catalog.pg_attribute a "
            + "INNER JOIN pg_catalog.pg_class c ON a.attrelid = c.oid "
            + "INNER JOIN pg_catalog.pg_namespace n ON n.oid = c.relnamespace "
            + "INNER JOIN pg_catalog.pg_tables t ON t.tablename = c.relname AND t.schemaname = n.nspname "
            + "WHERE ";
    /**
     * Repeated once per requested table and joined with OR. For two tables the WHERE clause
     * becomes ( t.tablename = ? OR t.tablename = ? ), and the surrounding spaces keep the joined
     * words apart.
     */
    static final String TABLE_SCHEMA_NAME = " t.tablename = ? ";
    /**
     * Skips system columns (attnum <= 0) and dropped columns. The ordering keeps each table's
     * columns contiguous and in declaration order, which fetchTables relies on to split rows by
     * table.
     */
    static final String TABLE_SCHEMA_TAIL = " "
            + " AND a.attnum > 0 "
            + "  AND NOT a.attisdropped "
            + "  AND pg_catalog.pg_table_is_visible(c.oid) "
            + "ORDER BY t.tablename, a.attnum";

    public FixedDBCache(Connection conn, DbType dbType) throws SQLException {
        super(conn, dbType);

        try (Statement stmt = this.conn.createStatement()) {
            // All three queries run in one round trip; their result sets come back in this order
            // and are read with getResultSet and getMoreResults in the same order below.
            stmt.execute(ALL_DB_TYPE + ";" + ALL_METHOD + ";" + ALL_OPERATOR);

            // 1. fill in default data types
            for (SQLType t : SQLType.defaultSQLTypes()) {
                // Defaults go in first, so a catalog row with the same oid or name replaces them
                // in the lookup maps.
                addSQLType(t);
            }

            // 2. fill in existing data types
            try (ResultSet pgTypeRS = stmt.getResultSet()) {
                while (pgTypeRS.next()) {
                    int oid = pgTypeRS.getInt(1);
                    String name = pgTypeRS.getString(2).toUpperCase();
                    String category = pgTypeRS.getString(3).toUpperCase();
                    boolean isPreferred = pgTypeRS.getBoolean(4);
                    addSQLType(oid, name, category, isPreferred);
                }
                logger.trace("get data types: " + getSQLTypes());
            }

            // 3. fill in default signatures
            // handle some oprs of which operands are of arbitrary types
            int boolOid = getSQLType("BOOL").oid;
            addSignature("AND", boolOid, Arrays.asList(boolOid, boolOid), false);
            addSignature("OR", boolOid, Arrays.asList(boolOid, boolOid), false);
            addSignature("NOT", boolOid, Arrays.asList(boolOid), false);
            // Registers a variadic CASEEXPR signature for each concrete type, taking and returning
            // that type; any-types and literal types are skipped.
            for (SQLType sqlType : getSQLTypes()) {
                if (!sqlType.isAnyType() && !sqlType.isLiteralType()) {
                    addSignature("CASEEXPR", sqlType.oid, Arrays.asList(sqlType.oid), true);
                }
            }

            // 4. fill in existing signatures of functions
            stmt.getMoreResults();
            // getMoreResults above moves to the second result set and closes the first.
            // proargtypes is a space-separated oid list, so "23 25" parses to [23, 25].
            try (ResultSet pgMethodRS = stmt.getResultSet()) {
                while (pgMethodRS.next()) {
                    String name = pgMethodRS.getString(1).toUpperCase();
                    String argString = pgMethodRS.getString(2);
                    // Zero-argument functions have an empty list and so are never registered as
                    // signatures.
                    if (argString == null || argString.isEmpty()) continue; // no arg
                    List<Integer> argTypes = Arrays.stream(argString.split(" ")).map(n -> Integer.parseInt(n)).collect(Collectors.toList());
                    Integer retType = Integer.parseInt(pgMethodRS.getString(3));
                    Boolean isVariadic = pgMethodRS.getBoolean(4);
                    addSignature(name, retType, argTypes, isVariadic);
                }
            }

            // 5. fill in existing signatures of operators
            stmt.getMoreResults();
            // Each operator is joined to the function that implements it, so it is registered
            // under the operator name with that function's argument and return types; as above,
            // entries without arguments are skipped.
            try (ResultSet pgOpRS = stmt.getResultSet()) {
                while (pgOpRS.next()) {
                    String name = pgOpRS.getString(1).toUpperCase();
                    String argString = pgOpRS.getString(2);
                    if (argString == null || argString.isEmpty()) continue; // no arg
                    List<Integer> argTypes = Arrays.stream(argString.split(" ")).map(n -> Integer.parseInt(n)).collect(Collectors.toList());
                    Integer retType = Integer.parseInt(pgOpRS.getString(3));
                    Boolean isVariadic = pgOpRS.getBoolean(4);
                    addSignature(name, retType, argTypes, isVariadic);
                }
            }
        }
    }

    /**
     * Closes a buffered CREATE TABLE text and hands it to the repository. Null arguments mean no
     * table has been started yet, which happens on the first row and when the result is empty.
     */
    private void addTableSchema(String tableName, String tableSchemaSQL) {
        if (tableName == null || tableSchemaSQL == null) return;

        // remove the last ","
        tableSchemaSQL = tableSchemaSQL.substring(0, tableSchemaSQL.length()-1) + ")";
        logger.debug("upate repository with: " + tableSchemaSQL);
        repository.console(tableSchemaSQL);
        // Only tables that returned columns are remembered, so a requested name with no rows is
        // queried again on the next fetchTables call.
        tables.add(tableName);
    }

    /**
     * add an alias, for example, "bpchar(3)", to an existing SQLType given by oid
     * @param oid oid of the existing type
     * @param name alias name, possibly with a type modifier
     * @return true if the alias is added successfully
     */
    boolean addSQLTypeAlias(int oid, String name) {
        // format_type output such as "numeric(10,2)" becomes "NUMERIC"; when that equals the
        // registered name no alias is stored, but the method still returns true.
        String realName = name.toUpperCase().split("\\(")[0].trim(); // remove modifier
        SQLType sqlType = getSQLType(oid);
        if (sqlType != null) {
            if (!realName.equals(sqlType.name)) {
                logger.debug("add alias: " + realName + " -> " + sqlType);
                nameTypeMap.put(realName, sqlType);
            }
            return true;
        }
        return false;
    }

    @Override
    public void fetchTables(Set<String> tableNames) {
        // Changes the caller's set: names already fetched are removed, and if none remain, no
        // query is sent.
        tableNames.removeAll(tables);
        if (tableNames.isEmpty()) return;

        String tableQuerySQL = new StringBuilder()
                .append(TABLE_SCHEMA_HEAD)
                .append("(").append(String.join("OR", Collections.nCopies(tableNames.size(), TABLE_SCHEMA_NAME))).append(")")
                .append(TABLE_SCHEMA_TAIL)
                .toString();

        try (PreparedStatement stmt = conn.prepareStatement(tableQuerySQL)) {
            int idx = 1;
            // Binds parameters in the set's iteration order, one for each placeholder built above,
            // so the placeholder count matches the number of names.
            for (String name : tableNames) stmt.setString(idx++, name);
            try (ResultSet tableAttrs = stmt.executeQuery()) {
                String prevName = null, tableSchemaSQL = null;
                while (tableAttrs.next()) {
                    String tableName = tableAttrs.getString(1);
                    // Rows arrive sorted by table name, so a new name means the previous table's
                    // columns are complete and can be flushed.
                    if (!tableName.equals(prevName)) {
                        addTableSchema(prevName, tableSchemaSQL);
                        prevName = tableName;
                        tableSchemaSQL = "CREATE TABLE " + tableName + " ( ";
                    }
                    String columnName = tableAttrs.getString(2);
                    int typeOid = tableAttrs.getInt(4);
                    String typeName = tableAttrs.getString(5);
                    // Registers the column's printed type as an alias of its oid's type. A column
                    // whose oid is not in the type map aborts the fetch, but tables flushed
                    // earlier in this loop stay in the repository.
                    if (!addSQLTypeAlias(typeOid, typeName)) {
                        throw new UnknownSQLTypeException("oid: " + typeOid + ", name: " + typeName);
                    }
                    tableSchemaSQL += columnName + " " + typeName + ",";
                }
                // finish the last table if needed
                addTableSchema(prevName, tableSchemaSQL);
            }
        } catch (SQLException e) {
            // SQLException is rethrown unchecked because fetchTables declares no checked
            // exceptions.
            throw new RuntimeException(e);
        }
    }
}
