// Stand-in for the PolarDB PostgreSQL JDBC driver's PgStatement: the wire work is org.postgresql's.
package com.aliyun.polardb.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.jooq.tools.jdbc.DefaultPreparedStatement;

/**
 * A statement of the driver. As in the driver, execute, executeQuery and executeUpdate run through
 * executeWithFlags, executeQuery returns getSingleResultSet, and getResultSet hands out the
 * current result as a PgResultSet (the same object until the next result). It extends jOOQ's
 * delegating prepared statement so that PgPreparedStatement, a PgStatement, gets the
 * PreparedStatement methods; on a plain statement those are not to be called.
 */
public class PgStatement extends DefaultPreparedStatement {
    private PgResultSet current;

    PgStatement(PgConnection c, int rsType, int rsConcurrency, int rsHoldability) throws SQLException {
        this(c, c.getDelegate().createStatement(rsType, rsConcurrency, rsHoldability));
    }

    PgStatement(PgConnection c, Statement delegate) {
        super(delegate, c);
    }

    protected void checkClosed() throws SQLException {
        if (isClosed()) {
            throw new SQLException("This statement has been closed.");
        }
    }

    protected ResultSet getSingleResultSet() throws SQLException {
        return getResultSet();
    }

    @Override
    public ResultSet getResultSet() throws SQLException {
        ResultSet rs = getDelegateStatement().getResultSet();
        if (rs == null) {
            return null;
        }
        if (current == null || current.getDelegate() != rs) {
            current = new PgResultSet(rs, this);
        }
        return current;
    }

    @Override
    public ResultSet executeQuery(String sql) throws SQLException {
        if (!executeWithFlags(sql, 0)) {
            throw new SQLException("No results were returned by the query.");
        }
        return getSingleResultSet();
    }

    @Override
    public int executeUpdate(String sql) throws SQLException {
        // A query that returns rows gives -1 here. pgjdbc's executeUpdate throws an SQLException
        // when it gets a result set.
        executeWithFlags(sql, 0);
        return getUpdateCount();
    }

    @Override
    public boolean execute(String sql) throws SQLException {
        return executeWithFlags(sql, 0);
    }

    /** Runs sql; true when its first result is a result set. The flags are the driver's and unused here. */
    public boolean executeWithFlags(String sql, int flags) throws SQLException {
        checkClosed();
        return getDelegateStatement().execute(sql);
    }
}
