package com.alibaba.encdb.crypto;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/** Connections to the enclave stand-in (stubs/server/start.sh). */
abstract class PgTestBase {
    static Connection connect() throws SQLException {
        return connect("encdb");
    }

    /** encdb, or encdb_mock whose enclave reports the MOCK TEE type. */
    static Connection connect(String db) throws SQLException {
        // Only the port can be overridden; host and credentials are fixed.
        String port = System.getenv().getOrDefault("ENCDB_PG_PORT", "54329");
        return DriverManager.getConnection("jdbc:postgresql://127.0.0.1:" + port + "/" + db, "encdb", "encdb");
    }

    /**
     * A 16-byte MEK with every byte equal to fill; different fills give different MEKs for the
     * same server.
     */
    static byte[] mek(int fill) {
        byte[] mek = new byte[16];
        java.util.Arrays.fill(mek, (byte) fill);
        return mek;
    }
}
