/*
 * Runs the encryption SDK against a live PostgreSQL connection in several SDK modes and checks
 * value round trips, key reuse and the errors each mode raises. Each test opens its own connection
 * through the base class's connect() and builds a fresh SDK with EncdbSDKBuilder. Tests that need
 * column types create a table, use it and drop it. Keys outlive one SDK: a later build on the same
 * database with the same MEK reads earlier ciphertext, while a build with another MEK fails. Every
 * expected failure is an EncdbException.
 */
package com.alibaba.encdb.crypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.alibaba.encdb.Cryptor;
import com.alibaba.encdb.EncdbSDK;
import com.alibaba.encdb.common.Constants;
import com.alibaba.encdb.common.EncType;
import com.alibaba.encdb.exception.EncdbException;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Arrays;

import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.Test;

/** Jobs 1, 2, 4, 7 and 19 against the enclave stand-in. */
class PostgresModesTest extends PgTestBase {

    /**
     * Default mode takes the enc_* type from each call and round-trips one value of each Java type
     * through one Cryptor, using the matching typed decrypt method for each.
     */
    @Test
    void defaultModeEncryptsEveryTypeWithEnclaveKeys() throws Exception {
        try (Connection conn = connect()) {
            EncdbSDK sdk = EncdbSDKBuilder.newInstance().setDbConnection(conn).setMek(mek(1)).build();
            Cryptor c = sdk.getCryptor();
            assertEquals(7, c.decryptInt(c.encrypt("t1", "a", EncType.enc_int4, 7)));
            assertEquals(-9L, c.decryptLong(c.encrypt("t1", "b", EncType.enc_int8, -9L)));
            assertEquals(1.5f, c.decryptFloat(c.encrypt("t1", "c", EncType.enc_float4, 1.5f)));
            assertEquals(2.25, c.decryptDouble(c.encrypt("t1", "d", EncType.enc_float8, 2.25)));
            assertEquals("hi", c.decryptString(c.encrypt("t1", "e", EncType.enc_text, "hi")));
            assertEquals(new BigDecimal("3.14"), c.decryptDecimal(c.encrypt("t1", "f", EncType.enc_decimal, new BigDecimal("3.14"))));
            Timestamp ts = Timestamp.valueOf("2024-01-02 03:04:05.123456");
            assertEquals(ts, c.decryptTimestamp(c.encrypt("t1", "g", EncType.enc_timestamp, ts)));
            // A raw byte[] plaintext under the "default" table and column comes back as the same
            // bytes through the untyped decrypt.
            byte[] ct = c.encrypt("default", "default", EncType.enc_text, new byte[]{1, 2});
            assertArrayEquals(new byte[]{1, 2}, c.decrypt(ct));
            // the \x hex text of a bytea decrypts like its bytes; other bytes are no ciphertext
            assertArrayEquals(new byte[]{1, 2}, c.decrypt(("\\x" + Hex.toHexString(ct)).getBytes()));
            // Arbitrary text that is neither a ciphertext nor its hex form must throw.
            assertThrows(EncdbException.class, () -> c.decrypt("not a ciphertext".getBytes()));

            // a second SDK with the same MEK finds the keys
            Cryptor again = EncdbSDKBuilder.newInstance().setDbConnection(conn).setMek(mek(1)).build().getCryptor();
            // The ciphertext comes from the first Cryptor and is read by the second, so the second
            // build must have found the keys the first one left in the database.
            assertEquals("hi", again.decryptString(c.encrypt("t1", "e", EncType.enc_text, "hi")));
        }
    }

    /**
     * LOCAL key generation with the DET scheme: equal plaintexts must give byte-equal ciphertexts,
     * and the overloads without an EncType take the type from the column as declared in the
     * catalog, enc_int4 for a and enc_text for b.
     */
    @Test
    void localKeysDetSchemeAndTypesFromTheCatalog() throws Exception {
        try (Connection conn = connect(); Statement st = conn.createStatement()) {
            // Dropping first lets a rerun start after a leftover table; column c is a plain int
            // and is never encrypted.
            st.execute("drop table if exists pm_local; create table pm_local (a enc_int4, b enc_text, c int)");
            Cryptor c = EncdbSDKBuilder.newInstance().setDbConnection(conn).setMek(mek(1))
                    .setDekGenMode(Constants.DekGenMode.LOCAL).setEncScheme(Constants.EncScheme.DET).build().getCryptor();
            byte[] a = c.encrypt("pm_local", "a", 5);
            // Under DET, a second encryption of 5 must match the first byte for byte.
            assertArrayEquals(a, c.encrypt("pm_local", "a", 5));
            assertEquals(5, c.decryptInt(a));
            assertEquals("x", c.decryptString(c.encrypt("pm_local", "b", "x")));
            st.execute("drop table pm_local");
        }
    }

    /**
     * The first build with mek(1), followed by an encrypt, leaves keys in the database; a build
     * with mek(2) or with a 15-byte MEK must then fail at build time, before any Cryptor exists.
     */
    @Test
    void anotherMekCannotOpenTheKeys() throws Exception {
        try (Connection conn = connect()) {
            EncdbSDKBuilder.newInstance().setDbConnection(conn).setMek(mek(1)).build().getCryptor()
                    .encrypt("t1", "a", EncType.enc_int4, 3);
            assertThrows(EncdbException.class, () -> EncdbSDKBuilder.newInstance().setDbConnection(conn).setMek(mek(2)).build());
            assertThrows(EncdbException.class, () -> EncdbSDKBuilder.newInstance().setDbConnection(conn).setMek(new byte[15]).build());
        }
    }

    /**
     * Crypto mode accepts det_type, rnd_type and ore_* types and refuses enc_* types; det_type is
     * deterministic, so two encryptions compare equal.
     */
    @Test
    void cryptoModeTakesOnlyDetRndAndOreTypes() throws Exception {
        try (Connection conn = connect(); Statement st = conn.createStatement()) {
            st.execute("drop table if exists pm_crypto; create table pm_crypto (d det_type, r rnd_type)");
            Cryptor c = EncdbSDKBuilder.newInstance().setDbConnection(conn).setMek(mek(1))
                    .setSdkMode(Constants.SDKMode.Crypto).build().getCryptor();
            assertArrayEquals(c.encrypt("pm_crypto", "d", "d"), c.encrypt("pm_crypto", "d", "d"));
            assertEquals("d", c.decryptString(c.encrypt("pm_crypto", "d", "d")));
            assertEquals("r", c.decryptString(c.encrypt("pm_crypto", "r", "r")));
            st.execute("drop table pm_crypto");
            // These calls pass their type explicitly, unlike the det and rnd calls above, which
            // took it from pm_crypto.
            assertEquals(-4L, c.decryptLong(c.encrypt("t2", "o", EncType.ore_int8, -4L)));
            assertEquals(0.5, c.decryptDouble(c.encrypt("t2", "f", EncType.ore_float8, 0.5)));
            // enc_int8 is a default-mode type and must be refused in Crypto mode.
            assertThrows(EncdbException.class, () -> c.encrypt("t2", "x", EncType.enc_int8, 1L));

            // The older factory builds a Cryptor on the same connection and MEK and must also
            // handle ORE values.
            Cryptor legacy = CryptoManager.createCryptoNoTEE("encdb", mek(1), conn).getCryptor();
            assertEquals(8L, legacy.decryptLong(legacy.encrypt("t2", "o", EncType.ore_int8, 8L)));
        }
    }

    /**
     * Without a MEK only key-name operations work: getCryptor throws, keynameGenerate joins its
     * five parts with '|' in argument order, and keynameSearch for user "encdb" and table t1
     * returns a comma-separated string.
     */
    @Test
    void noMekBypassHandsOutOnlyTheKeyManager() throws Exception {
        try (Connection conn = connect()) {
            EncdbSDK sdk = EncdbSDKBuilder.newInstance().setDbConnection(conn).setSdkMode(Constants.SDKMode.NoMekBypass).build();
            assertThrows(EncdbException.class, sdk::getCryptor);
            assertEquals("u|d|s|t|c", sdk.getKeyManager().keynameGenerate("u", "d", "s", "t", "c"));
            assertFalse(Arrays.asList(sdk.getKeyManager().keynameSearch("encdb", null, null, "t1", null, false).split(",")).isEmpty());
        }
    }

    @Test
    void constructionFailsWhenTheConnectionCannotNameItsSchema() throws Exception {
        try (Connection conn = connect()) {
            // A dynamic proxy forwards every Connection call to the real connection except
            // getSchema, which throws; construction must turn that SQLException into an
            // EncdbException.
            Connection noSchema = (Connection) java.lang.reflect.Proxy.newProxyInstance(Connection.class.getClassLoader(),
                    new Class<?>[] {Connection.class}, (proxy, m, args) -> {
                        if (m.getName().equals("getSchema")) {
                            throw new java.sql.SQLException("no schema");
                        }
                        return m.invoke(conn, args);
                    });
            assertThrows(EncdbException.class, () -> CryptoManager.createCryptoNoTEE("encdb", mek(1), noSchema));
        }
    }

    /**
     * Keys already exist under mek(1), so a ConstantDek build with mek(2) cannot open them and
     * fails.
     */
    @Test
    void constantDekConstructionFailsWhenItsMekIsRefused() throws Exception {
        try (Connection conn = connect()) {
            EncdbSDKBuilder.newInstance().setDbConnection(conn).setMek(mek(1)).build();
            assertThrows(EncdbException.class, () -> EncdbSDKBuilder.newInstance().setDbConnection(conn)
                    .setSdkMode(Constants.SDKMode.ConstantDek).setMek(mek(2)).build());
        }
    }

    @Test
    void aCipherFailureThrowsInsteadOfGivingNull() throws Exception {
        try (Connection conn = connect(); Statement st = conn.createStatement()) {
            Cryptor c = EncdbSDKBuilder.newInstance().setDbConnection(conn).setMek(mek(1)).build().getCryptor();
            // an ORE value needs 8 bytes
            assertThrows(EncdbException.class, () -> c.encrypt("t2", "o", EncType.ore_int8, new byte[] {1, 2}));
            st.execute("drop table if exists pm_fail; create table pm_fail (r rnd_type)");
            // Crypto mode with CLWW_ORE selected, then used on an rnd_type column, must throw
            // rather than return null.
            Cryptor crypto = EncdbSDKBuilder.newInstance().setDbConnection(conn).setMek(mek(1)).setSdkMode(Constants.SDKMode.Crypto)
                    .setEncAlgo(Constants.EncAlgo.CLWW_ORE).build().getCryptor();
            assertThrows(EncdbException.class, () -> crypto.encrypt("pm_fail", "r", "r"));
            st.execute("drop table pm_fail");
        }
    }
}
