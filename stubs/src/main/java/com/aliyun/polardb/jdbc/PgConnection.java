// Stand-in for the PolarDB PostgreSQL JDBC driver's PgConnection: the wire work is org.postgresql's.
package com.aliyun.polardb.jdbc;

import com.aliyun.polardb.core.TypeInfo;
import com.aliyun.polardb.util.HostSpec;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import org.jooq.tools.jdbc.DefaultConnection;
import org.postgresql.core.BaseConnection;

/**
 * A connection of the driver, opened the way the driver opens it (hosts, user, database, the
 * properties and the URL). As in the driver, the shorter createStatement and prepareStatement
 * forms go through the four-argument ones, which build this package's statements; results are
 * sent as text.
 */
public class PgConnection extends DefaultConnection {
    private TypeInfo typeInfo;

    public PgConnection(HostSpec[] hostSpecs, String user, String database, Properties info, String url)
            throws SQLException {
        super(new org.postgresql.jdbc.PgConnection(hostSpecs, properties(user, database, info), url));
    }

    static Properties properties(String user, String database, Properties info) {
        Properties p = new Properties();
        p.putAll(info);
        p.setProperty("user", user);
        p.setProperty("PGDBNAME", database);
        // Unless the caller sets binaryTransfer, it is false here, so values arrive as text;
        // pgjdbc itself defaults binaryTransfer to true.
        p.putIfAbsent("binaryTransfer", "false");
        return p;
    }

    protected void checkClosed() throws SQLException {
        if (isClosed()) {
            throw new SQLException("This connection has been closed.");
        }
    }

    @Override
    public Statement createStatement() throws SQLException {
        return createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
    }

    @Override
    public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
        return createStatement(resultSetType, resultSetConcurrency, getHoldability());
    }

    @Override
    public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability)
            throws SQLException {
        checkClosed();
        return new PgStatement(this, resultSetType, resultSetConcurrency, resultSetHoldability);
    }

    @Override
    public PreparedStatement prepareStatement(String sql) throws SQLException {
        return prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency)
            throws SQLException {
        return prepareStatement(sql, resultSetType, resultSetConcurrency, getHoldability());
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency,
            int resultSetHoldability) throws SQLException {
        checkClosed();
        return new PgPreparedStatement(this, sql, resultSetType, resultSetConcurrency, resultSetHoldability);
    }

    /** The type catalog; its queries run on the org.postgresql connection, not through this one. */
    public TypeInfo getTypeInfo() throws SQLException {
        if (typeInfo == null) {
            typeInfo = new TypeInfo(getDelegate().unwrap(BaseConnection.class).getTypeInfo());
        }
        return typeInfo;
    }
}
