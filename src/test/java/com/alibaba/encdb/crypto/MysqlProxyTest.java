/*
 * Drives the SDK's POLARDB_MYSQL and RDS_MYSQL key management over a MariaDB JDBC connection
 * configured by ENCDB_MYSQL_ environment variables. message builds ciphertexts locally, deriving
 * each key from the MEK and a fresh nonce, so a successful SDK decrypt shows both sides derive the
 * same key. stored reads back what was recorded for this test's user, which lets the rule and
 * envelope tests compare bytes exactly. The last test wraps the connection in a
 * java.lang.reflect.Proxy that records every Statement it returns, to check that KmsTransport
 * closes them.
 */
package com.alibaba.encdb.crypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.encdb.Cryptor;
import com.alibaba.encdb.EncdbSDK;
import com.alibaba.encdb.cipher.Envelope;
import com.alibaba.encdb.cipher.HashAlgo;
import com.alibaba.encdb.common.Constants.KeyMgmtType;
import com.alibaba.encdb.common.Constants.Stateless;
import com.alibaba.encdb.common.KeyDerivation;
import com.alibaba.encdb.crypto.impl.MekProvisioner;
import com.alibaba.encdb.crypto.rule.RdsMysqlSdk;
import com.alibaba.encdb.exception.EncdbException;
import com.alibaba.encdb.transport.KmsTransport;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.Test;

/** Jobs 13 and 14 against the MySQL proxy stand-in (stubs/mysql/start.sh). */
class MysqlProxyTest {
    /**
     * One shared SecureRandom supplies the MEKs, nonces and IVs for every test.
     */
    static final SecureRandom RANDOM = new SecureRandom();
    static final String USER = env("ENCDB_MYSQL_USER", "encdb");

    static String env(String name, String dflt) {
        return System.getenv().getOrDefault(name, dflt);
    }

    /**
     * Host, port, database and password each come from an ENCDB_MYSQL_ variable with a local
     * default. USER is kept in a field because stored binds it as the row key.
     */
    static Connection connect() throws SQLException {
        return DriverManager.getConnection("jdbc:mariadb://" + env("ENCDB_MYSQL_HOST", "127.0.0.1") + ":"
                + env("ENCDB_MYSQL_PORT", "33069") + "/" + env("ENCDB_MYSQL_DB", "encdb"), USER, env("ENCDB_MYSQL_PASSWORD", "encdb"));
    }

    static byte[] random(int n) {
        byte[] b = new byte[n];
        RANDOM.nextBytes(b);
        return b;
    }

    /** A proxy ciphertext in the CipherMessage layout: 1 | alg | type | nonce 16 | payload. */
    static byte[] message(int alg, int type, HashAlgo hash, byte[] mek, byte[] plain) throws Exception {
        // A fresh 16-byte nonce gives each message its own derived 16-byte key. The hash follows
        // the server's cipher suite, SM3 or otherwise SHA-256.
        byte[] nonce = random(16);
        byte[] key = hash == HashAlgo.SM3 ? KeyDerivation.deriveSm3(16, mek, nonce, null) : KeyDerivation.deriveSha256(16, mek, nonce, null);
        // alg 0 selects AES-GCM with a 12-byte IV and 128-bit tag. Any other alg selects SM4-CBC
        // with PKCS5 padding and a 16-byte IV from BouncyCastle.
        byte[] iv = random(alg == 0 ? 12 : 16);
        Cipher c = alg == 0 ? Cipher.getInstance("AES/GCM/NoPadding") : Cipher.getInstance("SM4/CBC/PKCS5Padding", new BouncyCastleProvider());
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, alg == 0 ? "AES" : "SM4"), alg == 0 ? new GCMParameterSpec(128, iv) : new IvParameterSpec(iv));
        byte[] body = c.doFinal(plain);
        // The 19 header bytes are 1, alg, type and the nonce. For secret under alg 0 that is 19 +
        // 12 IV + 6 plain + 16 tag = 53 bytes; under SM4 it is 19 + 16 IV + 16 padded = 51.
        byte[] out = new byte[19 + iv.length + body.length];
        out[0] = 1;
        out[1] = (byte) alg;
        out[2] = (byte) type;
        System.arraycopy(nonce, 0, out, 3, 16);
        // The IV sits right after the nonce, and the cipher output follows the IV.
        System.arraycopy(iv, 0, out, 19, iv.length);
        System.arraycopy(body, 0, out, 19 + iv.length, body.length);
        return out;
    }

    /**
     * Binds USER as the only parameter, requires at least one row, and returns the first column of
     * that row as bytes.
     */
    static byte[] stored(Connection conn, String sql) throws SQLException {
        PreparedStatement ps = conn.prepareStatement(sql);
        ps.setString(1, USER);
        ResultSet rs = ps.executeQuery();
        assertTrue(rs.next());
        return rs.getBytes(1);
    }

    @Test
    void polarDbMysqlProvisionsUpdatesAndDecrypts() throws Exception {
        byte[] mek = random(16), newMek = random(16), plain = "secret".getBytes(StandardCharsets.UTF_8);
        try (Connection conn = connect()) {
            EncdbSDKBuilder builder = EncdbSDKBuilder.newInstance().setKeyMgmtType(KeyMgmtType.POLARDB_MYSQL).setMek(mek).setDbConnection(conn);
            // getServerInfo is read before build, so message derives keys with the same hash the
            // server reports.
            HashAlgo hash = builder.getServerInfo().getCipherSuite().getHashAlgo();
            Cryptor cryptor = builder.build().getCryptor();

            byte[] gcm = message(0, 7, hash, mek, plain);
            // Both algorithms, with types 7 and 3, decrypt to the plaintext under the MEK the SDK
            // was built with.
            assertArrayEquals(plain, cryptor.decrypt(gcm));
            assertArrayEquals(plain, cryptor.decrypt(message(1, 3, hash, mek, plain)));
            // getType reads back the type byte, 7 here, while ten zero bytes are rejected as a
            // cipher.
            assertEquals(7, cryptor.getType(gcm));
            assertTrue(cryptor.isValidCipher(gcm));
            assertFalse(cryptor.isValidCipher(new byte[10]));

            // Building with setOldMek and a new MEK moves decryption to newMek: messages keyed
            // with newMek open, and those keyed with the old mek now throw.
            Cryptor updated = EncdbSDKBuilder.newInstance().setKeyMgmtType(KeyMgmtType.POLARDB_MYSQL).setMek(newMek).setOldMek(mek)
                    .setDbConnection(conn).build().getCryptor();
            assertArrayEquals(plain, updated.decrypt(message(0, 7, hash, newMek, plain)));
            assertThrows(EncdbException.class, () -> updated.decrypt(message(0, 7, hash, mek, plain)));
        }
    }

    @Test
    void rdsMysqlImportsTheBuildersRule() throws Exception {
        // The rule holds a non-ASCII character, so the stored bytes match only if the rule is
        // passed on unchanged in UTF-8.
        String rule = "{\"rules\":[{\"table\":\"t\",\"columns\":[\"c\"],\"note\":\"ü\"}]}";
        try (Connection conn = connect()) {
            EncdbSDKBuilder builder = EncdbSDKBuilder.newInstance().setKeyMgmtType(KeyMgmtType.RDS_MYSQL).setMek(random(16))
                    .setEncRule(rule).setDbConnection(conn);
            EncdbSDK sdk = builder.build();
            // With RDS_MYSQL the builder returns an RdsMysqlSdk, and build alone stores the
            // builder's rule for USER.
            assertInstanceOf(RdsMysqlSdk.class, sdk);
            assertEquals(rule, new String(stored(conn, "select enc_rule from encdb_proxy_rule where username = ?"), StandardCharsets.UTF_8));

            MekProvisioner provisioner = (MekProvisioner) sdk.getKeyManager();
            // An empty rule is refused with a SQLException carrying state 2 and this exact
            // message.
            SQLException e = assertThrows(SQLException.class, () -> provisioner.importEncRule(""));
            assertEquals("2", e.getSQLState());
            assertEquals("enc_rule is missing or not base64", e.getMessage());

            // an envelope sealed beforehand goes to the proxy as it is
            byte[] sealed = new Envelope("{\"mek\":\"AAAAAAAAAAAAAAAAAAAAAA==\",\"expire\":0}".getBytes(StandardCharsets.UTF_8))
                    .setCipherSuite(builder.getServerInfo().getCipherSuite()).seal(builder.getServerInfo().getPublicKey()).getBytes();
            provisioner.provisionOrUpdateMek(1L, sealed, null, false, Stateless.NeverExpire, true);
            assertArrayEquals(sealed, stored(conn, "select envelope from encdb_proxy_mek where username = ?"));
        }
    }

    @Test
    void kmsTransportClosesItsStatements() throws Exception {
        try (Connection conn = connect()) {
            List<Statement> opened = new ArrayList<>();
            // Every Connection call is forwarded to conn, and any Statement returned is recorded
            // so its state can be checked after both calls.
            Connection watched = (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Connection.class},
                    (proxy, method, args) -> {
                        Object r = method.invoke(conn, args);
                        if (r instanceof Statement) {
                            opened.add((Statement) r);
                        }
                        return r;
                    });
            ServerInfo.requestServerInfo(watched, KeyMgmtType.POLARDB_MYSQL);
            // request_type 160 makes send fail with SQLException, and the statements it opened
            // must still be closed.
            assertThrows(SQLException.class, () -> new KmsTransport(watched).send("{\"request_type\":160}".getBytes(StandardCharsets.UTF_8)));
            // Together, requestServerInfo and the failed send open exactly two statements, and
            // each one is closed even on the failure path.
            assertEquals(2, opened.size());
            for (Statement st : opened) {
                assertTrue(st.isClosed());
            }
        }
    }
}
