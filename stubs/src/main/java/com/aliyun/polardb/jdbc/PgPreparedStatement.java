// Stand-in for the PolarDB PostgreSQL JDBC driver's PgPreparedStatement: the wire work is org.postgresql's.
package com.aliyun.polardb.jdbc;

import com.aliyun.polardb.core.CachedQuery;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A prepared statement of the driver, prepared on the server with the SQL given; setters and
 * getParameterMetaData are the org.postgresql statement's. executeQuery returns
 * getSingleResultSet, as in the driver.
 */
public class PgPreparedStatement extends PgStatement {
    protected final CachedQuery preparedQuery;

    PgPreparedStatement(PgConnection connection, String sql, int rsType, int rsConcurrency, int rsHoldability)
            throws SQLException {
        super(connection, connection.getDelegate().prepareStatement(sql, rsType, rsConcurrency, rsHoldability));
        this.preparedQuery = new CachedQuery(sql);
    }

    @Override
    public ResultSet executeQuery() throws SQLException {
        checkClosed();
        if (!getDelegatePreparedStatement().execute()) {
            throw new SQLException("No results were returned by the query.");
        }
        return getSingleResultSet();
    }
}
