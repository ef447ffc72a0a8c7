/*
 * Sends packed messages over a JDBC connection by calling the database function DB_PROCESS_MSG_API
 * and returns its single result value. setResponse and getResponse do nothing here.
 */
package com.alibaba.encdb.transport;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class ConnectionTransport implements Channel2 {

    private final Connection dbConnection;

    public ConnectionTransport(Connection dbConnection) {
        this.dbConnection = dbConnection;
    }

    @Override
    public void setResponse(byte[] msg) {

    }

    @Override
    public byte[] getResponse() {
        return null;
    }

    @Override
    public byte[] send(byte[] packedMsg) throws SQLException {
        return sendViaProcedure(packedMsg);
    }

    private byte[] sendViaProcedure(byte[] packedMsg) throws SQLException {
        byte[] recvBytes = null;
        // Autocommit is forced on for the call, and the caller's setting is restored on both the
        // success path and the failure path.
        boolean autoCommitFlag = dbConnection.getAutoCommit();
        dbConnection.setAutoCommit(true);
        String sqlCmd = "SELECT DB_PROCESS_MSG_API(?) AS result";
        try (PreparedStatement stmt = dbConnection.prepareStatement(sqlCmd)) {
            stmt.setBytes(1, packedMsg);
            ResultSet rs = stmt.executeQuery();
            int cnt = 0;
            while (rs.next()) {
                // When several rows come back, only the last row's value is kept.
                recvBytes = rs.getBytes(1);
                cnt += 1;
            }
            // Exactly one row is required; a result with zero or two rows throws here, is caught
            // below and surfaces wrapped with the message text.
            if (cnt != 1) {
                throw new SQLException("Illegal return from DB_PROCESS_MSG_API");
            }
            dbConnection.setAutoCommit(autoCommitFlag);
            return recvBytes;
        } catch (SQLException e) {
            dbConnection.setAutoCommit(autoCommitFlag);
            throw new SQLException("send '" + new String(packedMsg) +
                                           "' via DB_PROCESS_MSG_API fail.",
                    e.getSQLState(),
                    e);
        }
    }
}
