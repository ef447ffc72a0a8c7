/*
 * Runs the SDK with KEYSTORE_SERVER key management, where keys come from an HTTP key store at URL
 * instead of a database. Two tests build such an SDK with mek(5) and round-trip values or provoke
 * a cipher failure. One test drives KsConnectionTransport directly to see a server error surface
 * as KeystoreException. The offline test takes its keys from a PostgreSQL server through
 * PgTestBase, then imports them into a KeystoreSdk that has no key store connection.
 */
package com.alibaba.encdb.crypto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.encdb.Cryptor;
import com.alibaba.encdb.EncdbSDK;
import com.alibaba.encdb.KeyManager;
import com.alibaba.encdb.common.Constants;
import com.alibaba.encdb.common.EncType;
import com.alibaba.encdb.common.KsConnection;
import com.alibaba.encdb.common.TeeType;
import com.alibaba.encdb.crypto.keymanager.KeystoreSdk;
import com.alibaba.encdb.exception.EncdbException;
import com.alibaba.encdb.exception.KeystoreException;
import com.alibaba.encdb.json.JsonArray;
import com.alibaba.encdb.transport.KsConnectionTransport;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Statement;
import java.sql.Timestamp;

import org.junit.jupiter.api.Test;

/** Job 12: the key-store back end over HTTP (stubs/keystore/start.sh). */
class KeystoreTest {
    /**
     * Built once from ENCDB_KS_PORT, falling back to 18089, so every test here talks to the same
     * key store.
     */
    static final String URL = "http://127.0.0.1:" + System.getenv().getOrDefault("ENCDB_KS_PORT", "18089") + "/";

    @Test
    void keystoreSdkEncryptsWithKeysFromTheKeyStore() {
        KsConnection ks = new KsConnection(URL, "ks_user", "ksdb");
        EncdbSDK sdk = EncdbSDKBuilder.newInstance().setKeyMgmtType(Constants.KeyMgmtType.KEYSTORE_SERVER)
                .setKsConnection(ks).setMek(PgTestBase.mek(5)).build();
        Cryptor c = sdk.getCryptor();
        // Four columns of table kt each use a different EncType, and each value round-trips
        // through its typed decrypt method. enc_bytea comes back through plain decrypt as raw
        // bytes.
        assertEquals(12, c.decryptInt(c.encrypt("kt", "a", EncType.enc_int4, 12)));
        assertEquals("ks", c.decryptString(c.encrypt("kt", "b", EncType.enc_text, "ks")));
        Timestamp ts = Timestamp.valueOf("2001-09-09 01:46:40");
        assertEquals(ts, c.decryptTimestamp(c.encrypt("kt", "d", EncType.enc_timestamp, ts)));
        assertEquals("raw", new String(c.decrypt(c.encrypt("kt", "c", EncType.enc_bytea, "raw".getBytes())), StandardCharsets.UTF_8));

        KeyManager km = sdk.getKeyManager();
        // The four-argument search joins user, database, default, table and column with a bar.
        assertEquals("ks_user|ksdb|default|kt|a", km.keynameSearch("ks_user", "ksdb", "kt", "a"));
        // The key store also answers the enclave public key request with a non-empty quote.
        assertTrue(km.getEnclavePublicKey("1", "x").getString("QuoteBase64").length() > 0);
    }

    @Test
    void anErrorStatusIsAKeystoreException() {
        // Sending raw bytes skips the SDK, so an unknown request_type reaches the server and its
        // error text comes back inside the KeystoreException.
        KsConnectionTransport transport = new KsConnectionTransport(new KsConnection(URL, "ks_user", "ksdb"));
        KeystoreException e = assertThrows(KeystoreException.class,
                () -> transport.send("{\"request_type\":999}".getBytes(StandardCharsets.UTF_8)));
        assertTrue(e.getMessage().contains("unknown request_type 999"));
    }

    @Test
    void offlineKeystoreSdkOpensImportedKeys() throws Exception {
        try (Connection conn = PgTestBase.connect(); Statement st = conn.createStatement()) {
            st.execute("drop table if exists kt_off; create table kt_off (a enc_int4)");
            EncdbSDK online = EncdbSDKBuilder.newInstance().setDbConnection(conn).setMek(PgTestBase.mek(1)).build();
            JsonArray keys = online.getKeyManager().getOrGenerateTableDataKey("kt_off", false);
            byte[] ct = online.getCryptor().encrypt("kt_off", "a", EncType.enc_int4, 6);
            // no keystore connection offline
            KeystoreSdk offline = new KeystoreSdk(EncdbSDKBuilder.newInstance().setSdkMode(Constants.SDKMode.Offline)
                    .setMek(PgTestBase.mek(1)).setTeeType(TeeType.IntelSGX2));
            // The JsonArray from the online SDK is imported as it is, with mek(1) on both sides,
            // so the online ciphertext decrypts offline.
            offline.getKeyManager().importTableDataKeyArray(keys);
            assertEquals(6, offline.decryptInt(ct));
            // The table is dropped only when every assertion passed, and the drop-if-exists above
            // clears any leftover.
            st.execute("drop table kt_off");
        }
    }

    @Test
    void aCipherFailureThrowsInsteadOfGivingNull() {
        Cryptor c = EncdbSDKBuilder.newInstance().setKeyMgmtType(Constants.KeyMgmtType.KEYSTORE_SERVER)
                .setKsConnection(new KsConnection(URL, "ks_user", "ksdb")).setMek(PgTestBase.mek(5)).build().getCryptor();
        // an ORE value needs 8 bytes
        assertThrows(EncdbException.class, () -> c.encrypt("kt", "o", EncType.ore_int8, new byte[] {1, 2}));
    }
}
