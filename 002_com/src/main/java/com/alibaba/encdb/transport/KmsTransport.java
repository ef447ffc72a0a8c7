/*
 * Sends a packed message as text to the database function encdb_process_message over the caller's
 * JDBC connection and unpacks the reply. The reply column is Base64 text holding a JSON object
 * with status and body fields. A zero status returns body as UTF-8 bytes, and any other status
 * becomes an SQLException. setResponse and getResponse do nothing here.
 */
package com.alibaba.encdb.transport;

import com.alibaba.encdb.json.JsonMap;
import com.alibaba.encdb.json.JsonUtils;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Base64;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KmsTransport implements Channel2 {
    private static Logger logger = LoggerFactory.getLogger(KmsTransport.class);

    private final Connection connection;

    static int callCount = 0;

    public KmsTransport(Connection connection) {
        this.connection = connection;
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
        return sendViaFunction(packedMsg);
    }

    private byte[] sendViaFunction(byte[] packedMsg) throws SQLException {
        String msgStr = new String(packedMsg, StandardCharsets.UTF_8);

        // The query runs on the caller's connection; the statement and result set are closed
        // here.
        String sqlCmd = "/*encoding_key*/select encdb_process_message(?)";
        try (PreparedStatement pstmt = connection.prepareStatement(sqlCmd)) {
            pstmt.setString(1, msgStr);
            logger.debug(sqlCmd + " with param " + msgStr);
            try (ResultSet rs = pstmt.executeQuery()) {
                // Only the first row is read and further rows are ignored; a result with no rows
                // is an error.
                if (rs.next()) {
                    String retStr = rs.getString(1);

                    // the function returns a Base64-encoded JSON reply
                    byte[] retBytes = Base64.getDecoder().decode(retStr);
                    String jsonStr = new String(retBytes, StandardCharsets.UTF_8);
                    logger.debug("mysql return: {}", jsonStr);
                    JsonMap jsonRetMsg = JsonUtils.parseObject(jsonStr);
                    // A reply without a status field reads as 0 through getInt, so it counts as
                    // success.
                    int retStatus = jsonRetMsg.getInt("status");
                    if (retStatus != 0) {
                        logger.error(jsonRetMsg.toJsonString());
                        // The body text becomes the exception message and the status number its
                        // SQLState, e.g. status 3 gives SQLState "3".
                        throw new SQLException(jsonRetMsg.getString("body"),
                                String.valueOf(retStatus));
                    }
                    String retBody = jsonRetMsg.getString("body");

                    return retBody.getBytes(StandardCharsets.UTF_8);
                } else {
                    logger.error("empty result from encdb_process_message");
                    throw new SQLException("empty result from encdb_process_message");
                }
            }
        }
    }
}
