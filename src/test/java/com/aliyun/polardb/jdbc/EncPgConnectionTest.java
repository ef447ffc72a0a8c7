/*
 * Integration tests that open EncPgConnection straight from a host spec, user, database,
 * properties and URL, then check that values in enc_* columns go in as given and read back as the
 * same plain values. Crypto is set up per connection by initAutoCrypto: the four-argument form
 * takes the key, an algorithm name, a DEK generation mode and a scheme name, and the
 * seven-argument form adds the mode name and the host and port of an SPS service. Most tests run
 * their SQL inside withTable, which makes a fresh table and drops it afterwards, even when an
 * assertion fails. The DCAP test also starts and stops a gRPC SPS server of its own, and the last
 * test drives EncDBRewriter directly without setting up crypto.
 */
package com.aliyun.polardb.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.encdb.EncDBRewriter;
import com.alibaba.encdb.cache.CacheService;
import com.alibaba.encdb.common.Constants;
import com.alibaba.encdb.common.EncType;
import com.alibaba.encdb.crypto.EncdbSDKBuilder;
import com.alibaba.encdb.crypto.FakeCryptoWrapper;
import com.alibaba.encdb.ra2.exception.RaException;
import com.aliyun.polardb.util.HostSpec;

import io.grpc.Server;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Properties;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubs.sps.SpsServer;

/** Job 18: EncPgConnection on the enclave stand-in, opened as the driver opens it. */
class EncPgConnectionTest {
    static final String HOST = "127.0.0.1";
    /**
     * ENCDB_PG_PORT picks the server port, with 54329 as the default; a non-numeric value makes
     * parseInt throw while the class initialises, so every test in the class fails.
     */
    static final int PORT = Integer.parseInt(System.getenv().getOrDefault("ENCDB_PG_PORT", "54329"));
    /**
     * The static block fills this shared 16-byte key, the size of a 128-bit key, with ones; every
     * initAutoCrypto call passes this same key.
     */
    static final byte[] MEK = new byte[16];

    static {
        Arrays.fill(MEK, (byte) 1);
    }

    /**
     * The connection has no crypto set up when it is returned; a test must call initAutoCrypto
     * itself before relying on encryption.
     */
    static EncPgConnection open() throws SQLException {
        Properties info = new Properties();
        info.setProperty("password", "encdb");
        return new EncPgConnection(new HostSpec[] {new HostSpec(HOST, PORT)}, "encdb", "encdb", info,
                "jdbc:postgresql://" + HOST + ":" + PORT + "/encdb");
    }

    /** Creates a table of its own on conn, runs body on its name, drops it. */
    interface Body {
        /**
         * Declared to throw Exception so that SQL errors and assertion failures inside a test body
         * reach JUnit unchanged.
         */
        void run(String table) throws Exception;
    }

    static void withTable(Connection conn, String columns, Body body) throws Exception {
        // The nanoTime suffix keeps table names apart between tests; the catalog test also derives
        // its schema name from this name.
        String table = "jdbc_test_" + System.nanoTime();
        try (Statement st = conn.createStatement()) {
            st.execute("CREATE TABLE " + table + " (" + columns + ")");
            try {
                body.run(table);
            } finally {
                // The finally block drops the table whether the body passes or throws, so a failed
                // test leaves no table behind.
                st.execute("DROP TABLE " + table);
            }
        }
    }

    @Test
    void rewriterModeRewritesStatementsAndEncryptsParameters() throws Exception {
        try (EncPgConnection conn = open()) {
            // No mode name is given here, so both the literal INSERT below and the prepared one
            // depend on the connection's default handling.
            conn.initAutoCrypto(MEK, null, null, null);
            withTable(conn, "id int4, a enc_int4, b enc_text", t -> {
                Statement st = conn.createStatement();
                st.executeUpdate("INSERT INTO " + t + " VALUES (1, 42, 'plain')");
                try (PreparedStatement ps = conn.prepareStatement("INSERT INTO " + t + " VALUES (?, ?, ?)")) {
                    ps.setInt(1, 2);
                    ps.setInt(2, 43);
                    ps.setString(3, "prepared");
                    ps.executeUpdate();
                }
                ResultSet rs = st.executeQuery("SELECT id, a, b, b::bytea FROM " + t + " ORDER BY id");
                assertTrue(rs.next());
                assertEquals(1, rs.getInt(1));
                assertEquals(42, rs.getInt(2));
                assertEquals("plain", rs.getString(3));
                // Column 4 casts the enc_text value to bytea, which PostgreSQL prints in hex
                // starting with \x; unlike column 3, it does not come back as "plain".
                assertTrue(rs.getString(4).startsWith("\\x"));
                assertTrue(rs.next());
                assertEquals(43, rs.getInt(2));
                assertEquals("prepared", rs.getString(3));
                // Exactly two rows are expected: the literal insert and the prepared one.
                assertFalse(rs.next());
            });
        }
    }

    @Test
    void rewriterModeFiltersOnEncryptedColumns() throws Exception {
        try (EncPgConnection conn = open()) {
            conn.initAutoCrypto(MEK, null, null, null);
            withTable(conn, "id int4, name text, salary enc_int4, memo enc_text", t -> {
                Statement st = conn.createStatement();
                String insert = "INSERT INTO " + t + " VALUES ";
                // All three INSERTs go in one execute call, separated by ';', so each statement in
                // a multi-statement string must be handled.
                st.execute(insert + "(1, 'ann', 4200, 'alpha'); " + insert + "(2, 'bob', 5100, 'beta'); " + insert + "(3, 'cy', 7000, 'gamma')");
                // The comparison runs on the encrypted salary column: 4200 fails it, while 5100
                // and 7000 pass, so only bob and cy come back, in id order.
                ResultSet rs = st.executeQuery("SELECT name FROM " + t + " WHERE salary > 5000 ORDER BY id");
                assertTrue(rs.next());
                assertEquals("bob", rs.getString(1));
                assertTrue(rs.next());
                assertEquals("cy", rs.getString(1));
                assertFalse(rs.next());
                try (PreparedStatement ps = conn.prepareStatement("SELECT name FROM " + t + " WHERE memo = ?")) {
                    // An equality match on encrypted memo with a bound parameter: only 'beta'
                    // matches, so exactly one row, bob, is expected.
                    ps.setString(1, "beta");
                    rs = ps.executeQuery();
                    assertTrue(rs.next());
                    assertEquals("bob", rs.getString(1));
                    assertFalse(rs.next());
                }
            });
        }
    }

    @Test
    void sdkModeEncryptsEachTypedSetter() throws Exception {
        Timestamp ts = Timestamp.valueOf("2024-05-06 07:08:09.5");
        try (EncPgConnection conn = open()) {
            // The mode is spelled "sdkencryption" here and "SDKEncryption" in the DCAP test;
            // neither spelling is rejected as an invalid mode, so mode names are matched without
            // regard to case.
            conn.initAutoCrypto(MEK, "aes_128_gcm", "enclave", "rnd", "sdkencryption", null, null);
            withTable(conn, "id int4, i enc_int4, l enc_int8, f enc_float4, d enc_float8, m enc_decimal, s enc_text, t enc_timestamp", t -> {
                try (PreparedStatement ps = conn.prepareStatement("INSERT INTO " + t + " VALUES (?, ?, ?, ?, ?, ?, ?, ?)")) {
                    ps.setInt(1, 1);
                    ps.setInt(2, -7);
                    // 1L << 40 is 1099511627776, beyond the int range, so this value needs the
                    // int8 path.
                    ps.setLong(3, 1L << 40);
                    ps.setFloat(4, 1.5f);
                    ps.setDouble(5, 2.25);
                    ps.setBigDecimal(6, new BigDecimal("12.34"));
                    ps.setString(7, "text");
                    ps.setTimestamp(8, ts);
                    ps.executeUpdate();
                }
                try (PreparedStatement ps = conn.prepareStatement("SELECT * FROM " + t + " WHERE id = ?")) {
                    ps.setInt(1, 1);
                    ResultSet rs = ps.executeQuery();
                    assertTrue(rs.next());
                    assertEquals(-7, rs.getInt(2));
                    assertEquals(1L << 40, rs.getLong(3));
                    // 1.5 is exact in binary floating point, so its text form compares exactly as
                    // "1.5".
                    assertEquals("1.5", rs.getString(4));
                    assertEquals(2.25, rs.getDouble(5));
                    // BigDecimal.equals also compares scale, so the value must come back as 12.34
                    // with scale 2, not as 12.340.
                    assertEquals(new BigDecimal("12.34"), rs.getBigDecimal(6));
                    assertEquals("text", rs.getString(7));
                    // "t" here is the label of the timestamp column, not the table-name parameter
                    // t of the lambda.
                    assertEquals(ts, rs.getTimestamp("t"));
                    // Runs the same prepared statement again through execute(); true means it
                    // produced a result set, whose decrypted s column is then checked by label.
                    assertTrue(ps.execute());
                    rs = ps.getResultSet();
                    assertTrue(rs.next());
                    assertEquals("text", rs.getString("s"));
                }
            });
        }
    }

    @Test
    void pocModeDecryptsConstantDekValues() throws Exception {
        try (EncPgConnection conn = open()) {
            conn.initAutoCrypto(MEK, null, null, null, "POC", null, null);
            // The ciphertext is made outside the connection, by the SDK in ConstantDek mode on the
            // underlying delegate connection, for table "t" and column "c"; these names differ
            // from the real table's.
            byte[] cipher = EncdbSDKBuilder.newInstance().setDbConnection(conn.getDelegate())
                    .setSdkMode(Constants.SDKMode.ConstantDek).build().getCryptor().encrypt("t", "c", EncType.enc_int4, 7);
            withTable(conn, "id int4, a enc_int4", t -> {
                try (PreparedStatement ps = conn.prepareStatement("INSERT INTO " + t + " VALUES (?, ?)")) {
                    ps.setInt(1, 1);
                    // setBytes stores the ready-made ciphertext as is, so the read below shows the
                    // connection decrypting a value it did not encrypt itself.
                    ps.setBytes(2, cipher);
                    ps.executeUpdate();
                }
                Statement st = conn.createStatement();
                assertTrue(st.execute("SELECT id, a FROM " + t));
                ResultSet rs = st.getResultSet();
                assertTrue(rs.next());
                assertEquals(1, rs.getInt(1));
                assertEquals(7, rs.getInt(2));
            });
        }
    }

    @Test
    void dcapAttestsThenImportsMek(@TempDir Path dir) throws Exception {
        Path pem = dir.resolve("attestation_pub.pem");
        try (EncPgConnection conn = open(); Statement st = conn.createStatement()) {
            // The server's attestation public key is saved to a PEM file, which the SPS server
            // below is started with.
            ResultSet rs = st.executeQuery("select encdb_attestation_public_key()");
            rs.next();
            Files.writeString(pem, rs.getString(1));
        }
        // Port 0 lets the system choose a free port, and getPort reports which port was chosen.
        Server sps = SpsServer.start(0, pem.toString());
        String spsPort = String.valueOf(sps.getPort());
        try (EncPgConnection conn = open()) {
            // Passing a host and an SPS port makes initAutoCrypto contact that server; the
            // encrypted insert and read that follow check the connection works after this setup.
            conn.initAutoCrypto(MEK, null, null, null, "RewriterEncryption", HOST, spsPort);
            withTable(conn, "a enc_text", t -> {
                conn.createStatement().executeUpdate("INSERT INTO " + t + " VALUES ('after dcap')");
                ResultSet rs = conn.createStatement().executeQuery("SELECT a FROM " + t);
                assertTrue(rs.next());
                assertEquals("after dcap", rs.getString(1));
            });
        } finally {
            // Shutdown sits in finally, so the server stops even when the block fails; it has
            // fully stopped before the last block runs.
            sps.shutdownNow().awaitTermination();
        }
        try (EncPgConnection conn = open()) {
            // With no server left on spsPort, initialisation is expected to fail with RaException
            // rather than IllegalArgumentException, because "SDKEncryption" is a valid mode name.
            assertThrows(RaException.class, // the SPS is gone
                    () -> conn.initAutoCrypto(MEK, null, null, null, "SDKEncryption", HOST, spsPort));
        }
    }

    @Test
    void unknownNamesThrow() throws Exception {
        try (EncPgConnection conn = open()) {
            // The message identifies which argument held the unknown name: the fifth is the mode,
            // and the second, third and fourth are the algorithm, the DEK generation mode and the
            // scheme.
            assertEquals("invalid encjdbc mode", assertThrows(IllegalArgumentException.class,
                    () -> conn.initAutoCrypto(MEK, null, null, null, "Fast", null, null)).getMessage());
            assertEquals("invalid algo name", assertThrows(IllegalArgumentException.class,
                    () -> conn.initAutoCrypto(MEK, "aes", null, null)).getMessage());
            assertEquals("invalid dek Generation Mode", assertThrows(IllegalArgumentException.class,
                    () -> conn.initAutoCrypto(MEK, null, "remote", null)).getMessage());
            assertEquals("invalid enc scheme mode", assertThrows(IllegalArgumentException.class,
                    () -> conn.initAutoCrypto(MEK, null, null, "ore")).getMessage());
        }
    }

    @Test
    void catalogRewriterReadsATableWhoseNameAnotherSchemaAlsoHas() throws Exception {
        try (EncPgConnection conn = open()) {
            withTable(conn, "id int4, a enc_int4", t -> {
                Statement st = conn.createStatement();
                // A second table with the same name but only a plain id column is created in a new
                // schema, so a lookup by bare table name has two candidates.
                st.execute("CREATE SCHEMA " + t + "_s; CREATE TABLE " + t + "_s." + t + " (id int4)");
                try {
                    EncDBRewriter rw = new EncDBRewriter(CacheService.getFixedDBCache(conn), new FakeCryptoWrapper());
                    // This passes only if the rewriter uses the columns of the withTable table,
                    // where a is enc_int4, since the copy in the other schema has no encrypted
                    // column.
                    assertTrue(rw.rewriteSql("INSERT INTO " + t + " VALUES (1, 42)").contains("encryptInteger("));
                } finally {
                    // CASCADE also drops the table inside the schema; this runs before withTable
                    // drops its own table.
                    st.execute("DROP SCHEMA " + t + "_s CASCADE");
                }
            });
        }
    }
}
