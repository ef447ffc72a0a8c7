/*
 * Tests EncDBRewriter's SQL rewriting in the RULE_BASED, SIGNATURE_SET, DIRECT_TYPE_CONVERT and
 * SERVER_SIDE_ANALYZE modes. Most cases build the rewriter on a FakeDBCache loaded from DDL,
 * paired with a FakeCryptoWrapper whose "ciphertext" is readable text naming the table, column,
 * value and target, so the expected SQL can be written out in full. After each rewrite, a test
 * asks the rewriter about parameters of the rewritten text by 1-based position. Three tests need a
 * live server on ENCDB_PG_PORT, default 54329, and create and then drop a table whose name carries
 * System.nanoTime.
 */
package com.alibaba.encdb;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.druid.util.JdbcConstants;
import com.alibaba.encdb.EncDBRewriter.RewriterConfig;
import com.alibaba.encdb.ast.NoMatchingOperationException;
import com.alibaba.encdb.cache.CacheService;
import com.alibaba.encdb.cache.DBCache;
import com.alibaba.encdb.cache.FakeDBCache;
import com.alibaba.encdb.cache.FixedDBCache;
import com.alibaba.encdb.crypto.EncdbSDKBuilder;
import com.alibaba.encdb.crypto.FakeCryptoWrapper;
import com.alibaba.encdb.encjdbc.CryptoSDKWrapper;
import com.alibaba.encdb.type.SqlType;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** Jobs 17 and 20: the SQL rewriter in each mode, on the in-memory catalog and on the live one. */
class EncDBRewriterTest {
    /**
     * Column order matters: INSERT without a column list maps parameters by position to id, a, b
     * and d.
     */
    static final String DDL = "CREATE TABLE t (id int4, a enc_int4, b enc_text, d det_type)";

    /**
     * Each call builds a new catalog, so no state carries from one test to the next.
     */
    static EncDBRewriter rewriter(RewriterConfig mode) {
        FakeDBCache cache = new FakeDBCache();
        cache.addTableSchema(DDL);
        return new EncDBRewriter(cache, new FakeCryptoWrapper(), mode);
    }

    /** Rewrites sql, and checks that rewriting the result again (as the JDBC layer does) keeps it. */
    static String rewrite(EncDBRewriter rw, String sql) {
        String out = rw.rewriteSql(sql);
        assertEquals(out, rw.rewriteSql(out));
        return out;
    }

    @Test
    void ruleBased() {
        EncDBRewriter rw = rewriter(RewriterConfig.RULE_BASED);
        // Only the literal compared with the encrypted column b is replaced; the placeholder and
        // the plain id stay as they are, and a semicolon is appended.
        assertEquals("SELECT id FROM t WHERE b = 'encryptString(t, b, x, TARGET_ENC_STRING)' AND id = ?;",
                rewrite(rw, "SELECT id FROM t WHERE b = 'x' AND id = ?"));
        // A det_type column gets TARGET_DET_TYPE, so the target depends on the column type, not on
        // the literal.
        assertEquals("SELECT * FROM t WHERE d = 'encryptString(t, d, k, TARGET_DET_TYPE)';",
                rewrite(rw, "SELECT * FROM t WHERE d = 'k'"));

        String insert = rewrite(rw, "INSERT INTO t VALUES (?, ?, ?, ?)");
        // Position 1 is id, which is plain; 2 is a; 3 is b.
        assertFalse(rw.isEncType(insert, 1));
        assertTrue(rw.isEncType(insert, 2));
        assertEquals("ENC_TEXT", rw.getEncType(insert, 3));
        // encrypt takes the position's column, here t.a, and an int value, which it renders with
        // the ENC_INTEGER target.
        assertEquals("encryptInteger(t, a, 7, TARGET_ENC_INTEGER)", new String(rw.encrypt(insert, 2, 7)));
        assertEquals("encryptString(t, d, v, TARGET_DET_TYPE)", new String(rw.encrypt(insert, 4, "v")));

        // a literal that cannot take the column's type, and DET compared by anything but equality
        assertThrows(NoMatchingOperationException.class, () -> rw.rewriteSql("SELECT * FROM t WHERE a = 'abc'"));
        assertThrows(NoMatchingOperationException.class, () -> rw.rewriteSql("SELECT * FROM t WHERE d > 'k'"));
    }

    @Test
    void signatureSet() {
        FakeDBCache cache = new FakeDBCache();
        cache.addTableSchema(DDL);
        // The mode can also be parsed from its name.
        EncDBRewriter rw = new EncDBRewriter(cache, new FakeCryptoWrapper(), EncDBRewriter.RewriteMode.parse("SIGNATURE_SET"));
        // Placeholders stay, and only the literal 3 is encrypted, typed from column a on the other
        // side of BETWEEN.
        String out = rewrite(rw, "SELECT * FROM t WHERE a = ? AND a BETWEEN ? AND 3");
        assertEquals("SELECT * FROM t WHERE a = ? AND a BETWEEN ? AND 'encryptInteger(t, a, 3, TARGET_ENC_INTEGER)';", out);
        // The BETWEEN lower-bound parameter is the second placeholder and takes a's type.
        assertEquals("ENC_INT4", rw.getEncType(out, 2));
        assertThrows(NoMatchingOperationException.class, () -> rw.rewriteSql("SELECT * FROM t WHERE a = 'abc'"));
    }

    @Test
    void directTypeConvert() {
        EncDBRewriter rw = rewriter(RewriterConfig.DIRECT_TYPE_CONVERT);
        // In this mode the literal is encrypted with no column context: default table and column,
        // and the LONG target.
        assertEquals("SELECT * FROM t WHERE a = 'encryptLong(default, default, 5, TARGET_ENC_LONG)';",
                rewrite(rw, "SELECT * FROM t WHERE a = 5"));
        // Parameters are refused in this mode, because the rewriter has no value to convert.
        assertThrows(UnsupportedOperationException.class, () -> rw.rewriteSql("SELECT * FROM t WHERE a = ?"));
    }

    @Test
    void passThroughAndParameterIndexesAcrossStatements() {
        EncDBRewriter rw = rewriter(RewriterConfig.RULE_BASED);
        // Transaction control, SET, DDL and a catalog query pass through untouched; the 'enc_int4'
        // literal is not encrypted because pg_type has no encrypted columns.
        for (String sql : new String[] {"BEGIN;", "SET search_path TO x;", "CREATE TABLE q (x int4);",
                "SELECT typname FROM pg_type WHERE typname = 'enc_int4';"}) {
            assertEquals(sql, rewrite(rw, sql));
        }
        // Parameter positions run on across statements, so the third placeholder is the one in the
        // second SELECT.
        String out = rewrite(rw, "SELECT 1 FROM t WHERE b = ? AND id = ?; SELECT 1 FROM t WHERE a = ?");
        assertEquals("ENC_TEXT", rw.getEncType(out, 1));
        // A plain column reports null, not a type name.
        assertNull(rw.getEncType(out, 2));
        assertEquals("ENC_INT4", rw.getEncType(out, 3));
        // Table names are collected from every statement, including u, which the catalog does not
        // know.
        assertEquals(Set.of("t", "u"), rw.getTableNames("SELECT * FROM t; DELETE FROM u WHERE id = 1"));
    }

    @Test
    void decryptByOid() {
        EncDBRewriter rw = rewriter(RewriterConfig.RULE_BASED);
        byte[] data = {1, 2};
        // Decryption is chosen by type oid; an oid the rewriter does not treat as encrypted
        // returns the input bytes unchanged.
        assertArrayEquals("0".getBytes(), rw.decrypt(101260, data));
        assertArrayEquals("fake".getBytes(), rw.decrypt(101270, data));
        assertArrayEquals(data, rw.decrypt(25, data));
        assertTrue(rw.isEncType(101271));
        assertFalse(rw.isEncType(23));
    }

    @Test
    void serverSideAnalysisOnLiveCatalog() throws Exception {
        String url = "jdbc:postgresql://127.0.0.1:" + System.getenv().getOrDefault("ENCDB_PG_PORT", "54329") + "/encdb";
        String table = "rw_test_" + System.nanoTime();
        try (Connection conn = DriverManager.getConnection(url, "encdb", "encdb"); Statement st = conn.createStatement()) {
            st.execute("CREATE TABLE " + table + " (id int4, a enc_int4, b enc_text, n numeric(10,2))");
            try {
                // The catalog is read from the live connection, so the enc_int4 oid is looked up
                // rather than written in.
                FixedDBCache cache = new FixedDBCache(conn, JdbcConstants.POSTGRESQL);
                int oid = cache.getSQLType("enc_int4").oid;
                EncDBRewriter rw = new EncDBRewriter(cache, new FakeCryptoWrapper(), RewriterConfig.SERVER_SIDE_ANALYZE);
                assertTrue(rw.isEncType(oid));
                // Server-side analysis encrypts only the value going into a, with default table
                // and column names; 1 and 1.50 keep their text.
                assertEquals("INSERT INTO " + table + " (id, a, n) VALUES (1, 'encryptInteger(default, default, 2, TARGET_ENC_INTEGER)', 1.50);",
                        rewrite(rw, "INSERT INTO " + table + " (id, a, n) VALUES (1, 2, 1.50)"));
                // SET placeholders count in order: 1 is the numeric n, 2 is the enc_text b.
                String update = rewrite(rw, "UPDATE " + table + " SET n = ?, b = ? WHERE id = 3");
                assertFalse(rw.isEncType(update, 1));
                assertEquals("encryptString(default, default, s, TARGET_ENC_STRING)", new String(rw.encrypt(update, 2, "s")));

                // With no mode given, the output names table and column just as RULE_BASED does in
                // the earlier tests.
                EncDBRewriter ruleBased = new EncDBRewriter(cache, new FakeCryptoWrapper());
                String insert = rewrite(ruleBased, "INSERT INTO " + table + " VALUES (?, ?, 'x', ?)");
                assertEquals("ENC_INT4", ruleBased.getEncType(insert, 2));
                // The literal 'x' sits in the third column, b, so it is encrypted with that table
                // and column.
                assertTrue(insert.contains("'encryptString(" + table + ", b, x, TARGET_ENC_STRING)'"));
                // A query touching no encrypted column comes back unchanged apart from the
                // semicolon.
                assertEquals("SELECT count(*) FROM " + table + ";", rewrite(ruleBased, "SELECT count(*) FROM " + table));
            } finally {
                st.execute("DROP TABLE " + table);
            }
        }
    }

    @Test
    void signatureSetOnLiveCatalogComparesEncryptedValues() throws Exception {
        String url = "jdbc:postgresql://127.0.0.1:" + System.getenv().getOrDefault("ENCDB_PG_PORT", "54329") + "/encdb";
        String table = "rw_where_" + System.nanoTime();
        byte[] mek = new byte[16];
        Arrays.fill(mek, (byte) 1);
        try (Connection conn = DriverManager.getConnection(url, "encdb", "encdb"); Statement st = conn.createStatement()) {
            st.execute("CREATE TABLE " + table + " (id int4, name text, salary enc_int4)");
            try {
                // The SDK is built on the same connection, so values encrypted here are ones the
                // server can compare.
                Cryptor cryptor = EncdbSDKBuilder.newInstance().setDbConnection(conn).setMek(mek).build().getCryptor();
                DBCache cache = CacheService.getFixedDBCache(conn);
                // SIGNATURE_SET leaves INSERT values as they are; RULE_BASED encrypts them
                String insert = "INSERT INTO " + table + " VALUES ";
                st.execute(new EncDBRewriter(cache, new CryptoSDKWrapper(cryptor)).rewriteSql(
                        insert + "(1, 'ann', 4200); " + insert + "(2, 'bob', 5100); " + insert + "(3, 'cy', 7000)"));
                EncDBRewriter rw = new EncDBRewriter(cache, new CryptoSDKWrapper(cryptor), RewriterConfig.SIGNATURE_SET);
                String select = rw.rewriteSql("SELECT name FROM " + table + " WHERE salary > 5000 ORDER BY id");
                // The literal 5000 must have become a hex bytea literal, so the server compares
                // ciphertexts.
                assertTrue(select.contains("salary > '\\x"), select);
                List<String> names = new ArrayList<>();
                for (ResultSet rs = st.executeQuery(select); rs.next(); ) {
                    names.add(rs.getString(1));
                }
                // Only 5100 and 7000 exceed 5000, and ORDER BY id fixes the order as bob, then cy.
                assertEquals(List.of("bob", "cy"), names);
            } finally {
                st.execute("DROP TABLE " + table);
            }
        }
    }

    @Test
    void semicolonInsideLiteralStaysInItsStatement() {
        EncDBRewriter rw = rewriter(RewriterConfig.RULE_BASED);
        // The splitter honours quotes, so x;y stays one literal in one statement.
        assertEquals("SELECT id FROM t WHERE b = 'encryptString(t, b, x;y, TARGET_ENC_STRING)';",
                rewrite(rw, "SELECT id FROM t WHERE b = 'x;y'"));
    }

    @Test
    void signatureSetTypesZeroArgumentCallsParameterOperandsAndMixedInLists() {
        FakeDBCache cache = new FakeDBCache();
        cache.addTableSchema(DDL);
        // g takes no arguments and f takes two, so a call's parameter types come from the
        // registered signature.
        cache.addSignature("g", 23, List.of(), false);
        cache.addSignature("f", 16, List.of(101271, 101260), false);
        EncDBRewriter rw = new EncDBRewriter(cache, new FakeCryptoWrapper(), RewriterConfig.SIGNATURE_SET);
        // A zero-argument call compared with a plain column is left as written.
        assertEquals("SELECT * FROM t WHERE id = g();", rewrite(rw, "SELECT * FROM t WHERE id = g()"));
        // the parameter takes f's second parameter type, enc_int4
        assertEquals("ENC_INT4", rw.getEncType(rewrite(rw, "SELECT * FROM t WHERE f(d, ?)"), 1));
        // enc_int4 and enc_text share no type for the parameter
        assertThrows(NoMatchingOperationException.class, () -> rw.rewriteSql("SELECT * FROM t WHERE ? IN (a, b)"));
    }

    @Test
    void ruleBasedInsertsAndUpdatesWithConstraintsUnknownTypesAndUnknownCalls() {
        FakeDBCache cache = new FakeDBCache();
        cache.addTableSchema("CREATE TABLE k (id int4, a enc_int4, u uuid, PRIMARY KEY (id))");
        EncDBRewriter rw = new EncDBRewriter(cache, new FakeCryptoWrapper(), RewriterConfig.RULE_BASED);
        // The PRIMARY KEY clause adds no column, so the placeholder after the literal 1 lands on
        // a.
        String insert = rewrite(rw, "INSERT INTO k VALUES (1, ?, 'x')");
        assertEquals("ENC_INT4", rw.getEncType(insert, 1));
        // The uuid column is not encrypted, so its literal stays as it is.
        assertEquals("UPDATE k SET u = 'y' WHERE id = 1;", rewrite(rw, "UPDATE k SET u = 'y' WHERE id = 1"));
        // A call to a function with no registered signature passes through rather than failing.
        assertEquals("SELECT h() FROM k;", rewrite(rw, "SELECT h() FROM k"));
    }

    @Test
    void sqlTypesWithEqualOidHashAlike() {
        // The lookup goes through equals and hashCode, and it matches a builtin even though the
        // third argument is "X", so those two methods must agree on the fields they use.
        assertTrue(SqlType.builtinTypes().contains(new SqlType(SqlType.PARAMETER_OID, SqlType.PARAMETER_NAME, "X", false)));
    }
}
