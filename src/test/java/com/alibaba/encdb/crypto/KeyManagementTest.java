/*
 * Exercises the online key manager over a PostgreSQL connection from PgTestBase.connect, and also
 * one offline SDK and one legacy CryptoManager for contrast. Most tests build their SDK with
 * online(conn), so those SDKs share the server's keys under mek(1). masterKeyUpdateNeedsTheOldKey
 * rewraps the keys and has to put mek(1) back. Server state outlives each test, so the one created
 * table is dropped before creation and other new names carry System.nanoTime. Within each test,
 * keys, certificates and BCLs made by one call are read back by later calls on the same
 * connection, which fixes the order of the steps.
 */
package com.alibaba.encdb.crypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.encdb.Cryptor;
import com.alibaba.encdb.EncdbSDK;
import com.alibaba.encdb.KeyManager;
import com.alibaba.encdb.cipher.CCFlags;
import com.alibaba.encdb.cipher.Cipher;
import com.alibaba.encdb.cipher.CipherContext;
import com.alibaba.encdb.cipher.CipherSuite;
import com.alibaba.encdb.cipher.HashAlgo;
import com.alibaba.encdb.cipher.Policy;
import com.alibaba.encdb.common.Constants;
import com.alibaba.encdb.common.EncType;
import com.alibaba.encdb.common.HashUtil;
import com.alibaba.encdb.common.TeeType;
import com.alibaba.encdb.crypto.remote.RemoteKeyManager;
import com.alibaba.encdb.exception.EncdbException;
import com.alibaba.encdb.json.JsonArray;
import com.alibaba.encdb.json.JsonMap;
import com.alibaba.encdb.json.JsonUtils;
import com.alibaba.encdb.transport.ConnectionTransport;
import com.alibaba.encdb.transport.MessageTypes;

import java.io.StringReader;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.sql.Connection;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Base64;
import java.util.List;

import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemReader;
import org.junit.jupiter.api.Test;

/** Jobs 3, 8, 9, 10 and 11: the key manager against the enclave stand-in. */
class KeyManagementTest extends PgTestBase {

    /**
     * Builds a new SDK on every call, bound to conn and to mek(1), which is sixteen bytes of 1.
     * Two calls on one connection reach the same keys, and masterKeyUpdateNeedsTheOldKey relies on
     * that.
     */
    static EncdbSDK online(Connection conn) {
        return EncdbSDKBuilder.newInstance().setDbConnection(conn).setMek(mek(1)).build();
    }

    /**
     * Generates a fresh 2048-bit RSA pair on each call, so every party in a test has its own keys
     * and therefore its own pukid.
     */
    static MekRsaKeyInfo newRsaKeyInfo() throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        return new MekRsaKeyInfo(new CipherSuite(TeeType.IntelSGX2), gen.generateKeyPair());
    }

    /** The pukid of a public key: the SHA-256 of its PEM. */
    static String pukid(MekRsaKeyInfo party) throws Exception {
        return HashUtil.hash(HashAlgo.SHA256, party.publicKeyToPem());
    }

    @Test
    void offlineSdkImportsExportedTableKeys() throws Exception {
        try (Connection conn = connect(); Statement st = conn.createStatement()) {
            // Dropping first lets a run that died before its final drop start again. The two enc_
            // columns give the table two data keys, which the next lines check.
            st.execute("drop table if exists km_off; create table km_off (a enc_int4, b enc_text)");
            EncdbSDK sdk = online(conn);
            // The returned array holds one entry per encrypted column and is all the key material
            // the offline SDK receives.
            JsonArray keys = sdk.getKeyManager().getOrGenerateTableDataKey("km_off", false);
            assertEquals(2, keys.size());
            byte[] onlineCt = sdk.getCryptor().encrypt("km_off", "b", "from online");
            // The microsecond fraction checks that timestamps keep sub-millisecond precision
            // through encryption, export and offline decryption.
            Timestamp ts = Timestamp.valueOf("1970-01-01 00:00:00.000001");
            byte[] onlineTs = sdk.getCryptor().encrypt("km_off", "b", EncType.enc_timestamp, ts);

            // The offline SDK has no database connection. It gets the same MEK, mek(1), plus a TEE
            // type, and its table keys come from the import below.
            EncdbSDK offline = EncdbSDKBuilder.newInstance().setSdkMode(Constants.SDKMode.Offline)
                    .setMek(mek(1)).setTeeType(TeeType.IntelSGX2).build();
            // The toString and parseArray round trip shows that the exported text alone is enough
            // to rebuild the keys.
            offline.getKeyManager().importTableDataKeyArray(JsonUtils.parseArray(keys.toString()));
            Cryptor c = offline.getCryptor();
            // This overload names the schema explicitly and still resolves to the imported key for
            // column a.
            assertEquals(9, c.decryptInt(c.encrypt(conn.getSchema(), "km_off", "a", EncType.enc_int4, 9)));
            // Ciphertexts made by the online SDK open in the offline one through the imported
            // entries.
            assertEquals("from online", c.decryptString(onlineCt));
            assertEquals(ts, c.decryptTimestamp(onlineTs));
            st.execute("drop table km_off");
        }
    }

    @Test
    void masterKeyUpdateNeedsTheOldKey() throws Exception {
        try (Connection conn = connect()) {
            KeyManager km = online(conn).getKeyManager();
            // This ciphertext is made before the update, under a key wrapped with mek(1). It is
            // used afterwards to show that the key survived rewrapping.
            byte[] ct = online(conn).getCryptor().encrypt("km_mek", "a", EncType.enc_int8, 11L);
            // The first argument is the new MEK and the second the current one. mek(4) is not
            // current, so the call throws, and the next call still finds mek(1) current.
            assertThrows(Exception.class, () -> km.updateMasterEncryptionKey(mek(3), mek(4)));
            try {
                assertTrue(km.updateMasterEncryptionKey(mek(3), mek(1)));
                // the keys were wrapped anew: the new MEK opens what the old one encrypted
                Cryptor c = EncdbSDKBuilder.newInstance().setDbConnection(conn).setMek(mek(3)).build().getCryptor();
                assertEquals(11L, c.decryptLong(ct));
                RemoteKeyManager rkm = (RemoteKeyManager) km;
                // After the update the remote key manager also accepts a raw MEK blob and an
                // envelope with an empty acl list, and each call reports true.
                assertTrue(rkm.setMek("kms blob".getBytes()));
                assertTrue(rkm.registerEnvelope("{\"acl\":[]}".getBytes()));
            } finally {
                // Puts mek(1) back even when an assertion fails, because the other online tests
                // build their SDKs with mek(1) and would otherwise meet keys wrapped with mek(3).
                km.updateMasterEncryptionKey(mek(1), mek(3));
            }
        }
    }

    @Test
    void dataKeysRotateCopyAndImport() throws Exception {
        try (Connection conn = connect()) {
            EncdbSDK sdk = online(conn);
            RemoteKeyManager km = (RemoteKeyManager) sdk.getKeyManager();
            Cryptor c = sdk.getCryptor();
            String user = km.getCurrentUsername();
            // No km_rot table is created. This encrypt call alone makes a key for km_rot.a exist,
            // so the lookups below can find it.
            byte[] before = c.encrypt("km_rot", "a", EncType.enc_text, "old");
            String kname = km.keynameGenerate(user, conn.getCatalog(), conn.getSchema(), "km_rot", "a");
            CipherContext cc = new CipherContext();
            // Fills cc from the server. Its mekId is reused for the rotation and again for the key
            // requested by MEK id further down.
            assertTrue(km.getCipherCtxByKName(kname, cc, true));

            // After rotation the old ciphertext still decrypts, while new ciphertexts name a
            // different context id.
            assertTrue(km.rotateDekEntry(kname, cc.mekId, cc, null, null));
            byte[] after = c.encrypt("km_rot", "a", EncType.enc_text, "new");
            assertNotEquals(Cipher.buildCipherFromData(before).getCtxId(), Cipher.buildCipherFromData(after).getCtxId());
            assertEquals("old", c.decryptString(before));
            assertEquals("new", c.decryptString(after));
            CipherContext current = new CipherContext();
            // cc still describes the context from before the rotation, so the current one is
            // fetched again before its flags change.
            km.getCipherCtxByKName(kname, current, true);
            // updateCipherContextFlags also updates current in place, as the next assertion reads
            // back.
            assertTrue(km.updateCipherContextFlags(kname, cc.mekId, current, CCFlags.DET, Policy.DEFAULT));
            assertEquals(CCFlags.DET, current.flags);

            // a copied key name shares the key, so a ciphertext moves to its context
            String copy = kname + "_copy";
            // dekCopyKeyname returns the copy's context id as a decimal string, which is parsed
            // here for convertCipherCtxId.
            long copyCtx = Long.parseLong(km.dekCopyKeyname(copy, kname));
            assertEquals("new", c.decryptString(c.convertCipherCtxId(after, copyCtx)));
            assertEquals(kname, km.keynameSearch(user, conn.getCatalog(), conn.getSchema(), "km_rot", "a", true));
            // Encrypting under table default and column default creates the user's fallback key.
            // It must happen before the next search, which falls back to user|default for a column
            // with no key of its own.
            c.encrypt("default", "default", EncType.enc_int4, 1);
            assertEquals(user + "|default", km.keynameSearch(user, conn.getCatalog(), conn.getSchema(), "km_rot", "none", true));

            // Asks for a key under another database name with cc.mekId pinned. The returned
            // entry's mekid matches, so the chosen MEK id is used.
            JsonArray byMek = km.getOrGenerateDekByKNameAndSpecifyMekId(user, "other_db", null, "km_rot", "m",
                    cc.mekId, Constants.EncAlgo.AES_128_GCM, Policy.DEFAULT, CCFlags.RND);
            assertEquals(cc.mekId, byMek.getObject(0).getLong("mekid"));

            // A 16-byte key is imported for column a of a table name unique to this run, so the
            // import never meets an existing key.
            byte[] dek = new byte[16];
            String table = "km_imp" + System.nanoTime();
            JsonMap imported = JsonUtils.parseObject(km.importTableDataKey(null, table, "a", dek));
            // getTableDataKey returns JSON whose dek field is the Base64 of the imported bytes, so
            // the key reads back unchanged.
            assertArrayEquals(dek, Base64.getDecoder().decode(JsonUtils.parseObject(km.getTableDataKey(table, "a")).getString("dek")));
            // The JSON returned by the import is accepted again as a foreign key for another
            // column, and the call returns a value above zero.
            assertTrue(km.importForeignTableDataKey(user, table, "foreign", imported.toString()) > 0);
            // An 8-byte key is refused with EncdbException, whereas the 16-byte key above was
            // accepted.
            assertThrows(EncdbException.class, () -> km.importTableDataKey(null, table, "b", new byte[8]));

            String peer = "km_peer" + System.nanoTime();
            long[] ids = km.getUserIds(new String[] {user, peer});
            // Asking for peer alone returns the id the first call gave it at index 1. So ids
            // follow the order of the names, and a second lookup reuses the user rather than
            // creating it again.
            assertEquals(ids[1], km.getUserIds(new String[] {peer})[0]);
        }
    }

    @Test
    void certificatesAndBcls() throws Exception {
        try (Connection conn = connect()) {
            KeyManager km = online(conn).getKeyManager();
            MekRsaKeyInfo issuer = newRsaKeyInfo();
            MekRsaKeyInfo subject = newRsaKeyInfo();
            // verify accepts a signature only under the matching key: the issuer's signature
            // checks under the issuer and fails under the subject.
            assertTrue(issuer.verify("m".getBytes(), issuer.Sign("m".getBytes())));
            assertFalse(subject.verify("m".getBytes(), issuer.Sign("m".getBytes())));
            // Both parties are registered before the BCL is issued, because the BCL body names
            // each of them by pukid.
            km.registerCertificate(issuer.privateKeyToPem(), issuer.publicKeyToPem());
            km.registerCertificate(subject.privateKeyToPem(), subject.publicKeyToPem());

            String ip = pukid(issuer);
            String sp = pukid(subject);
            String body = "{\"issuer_pukid\":\"" + ip + "\",\"subject_pukid\":\"" + sp + "\"}";
            // The body holds only the two pukids. issueBCL returns the full BCL text, whose
            // serial_num is read further down.
            String bcl = km.issueBCL(body, issuer.publicKeyToPem(), issuer.privateKeyToPem(), true);
            List<String> related = km.getRelatedBcls(ip, sp);
            // getRelatedBcls returns the same strings that issueBCL gave back, so contains matches
            // exactly.
            assertTrue(related.contains(bcl));
            // signed with the subject's key but claimed for the issuer: refused before sending
            assertThrows(EncdbException.class, () -> km.issueBCL(body, issuer.publicKeyToPem(), subject.privateKeyToPem(), false));

            String serial = JsonUtils.parseObject(bcl).getString("serial_num");
            // Revocation is addressed by serial and signed with the issuer's keys. Afterwards the
            // BCL no longer appears among the related ones.
            km.revokeBCL("{\"bcl_serial_num\":\"" + serial + "\"}", issuer.publicKeyToPem(), issuer.privateKeyToPem());
            assertFalse(km.getRelatedBcls(ip, sp).contains(bcl));
        }
    }

    @Test
    void enclaveQuoteVerifiesUntilTampered() throws Exception {
        try (Connection conn = connect()) {
            KeyManager km = online(conn).getKeyManager();
            // The challenge passed here is the one verifyQuote is later asked to check.
            JsonMap puk = km.getEnclavePublicKey("1", "challenge");
            assertEquals("SGX-DCAP", puk.getString("PublicKeyRaType"));
            String quote = puk.getString("QuoteBase64");
            // With the matching challenge and the enclave_data from the same reply, the quote
            // verifies with qv_result 0.
            assertEquals(0, km.verifyQuote(quote, "challenge", puk.getString("enclave_data")).getInt("qv_result"));
            byte[] q = Base64.getDecoder().decode(quote);
            // Flipping the low bit of byte 118 of the decoded quote makes verification report
            // qv_result 1 rather than throw.
            q[48 + 70] ^= 1;
            assertEquals(1, km.verifyQuote(Base64.getEncoder().encodeToString(q), "challenge", "").getInt("qv_result"));
        }
    }

    @Test
    void onlyTheRemoteKeyManagerVerifiesMockQuotes() throws Exception {
        try (Connection conn = connect("encdb_mock")) {
            KeyManager remote = online(conn).getKeyManager();
            String quote = remote.getEnclavePublicKey("1", "c").getString("QuoteBase64");
            // The remote key manager accepts this quote with qv_result 0 even when enclave_data is
            // empty.
            assertEquals(0, remote.verifyQuote(quote, "c", "").getInt("qv_result"));
            // The legacy manager from createCryptoNoTEE uses the same connection and mek(1), yet
            // it refuses verifyQuote on the same quote with EncdbException.
            KeyManager legacy = CryptoManager.createCryptoNoTEE("encdb", mek(1), conn).getKeyManager();
            assertThrows(EncdbException.class, () -> legacy.verifyQuote(quote, "c", ""));
        }
    }

    @Test
    void rsaKeyPemsCarryTheLabelsOfTheirBodies() throws Exception {
        KeyPair kp = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        MekRsaKeyInfo info = new MekRsaKeyInfo(new CipherSuite(TeeType.IntelSGX2), kp);
        PemObject priv = new PemReader(new StringReader(info.privateKeyToPem())).readPemObject();
        PemObject pub = new PemReader(new StringReader(info.publicKeyToPem())).readPemObject();
        // PemReader exposes each label: the private key must be labelled PRIVATE KEY and the
        // public key PUBLIC KEY.
        assertEquals("PRIVATE KEY", priv.getType());
        assertEquals("PUBLIC KEY", pub.getType());
        // Decoding each body with PKCS8EncodedKeySpec or X509EncodedKeySpec must give back the
        // original keys, so each label matches the encoding it wraps.
        assertEquals(kp.getPrivate(), KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(priv.getContent())));
        assertEquals(kp.getPublic(), KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(pub.getContent())));
    }

    @Test
    void userIdThatCannotBeRegisteredThrows() throws Exception {
        try (Connection conn = connect()) {
            KeyManager km = online(conn).getKeyManager();
            try (Statement st = conn.createStatement()) {
                // default_transaction_read_only makes later transactions in this session
                // read-only, and the setting ends when this connection closes.
                st.execute("set default_transaction_read_only = on");
            }
            // A name unique to this run is not yet known, so getUserIds has to write it, and under
            // read-only it throws EncdbException.
            assertThrows(EncdbException.class, () -> km.getUserIds(new String[] {"km_ro" + System.nanoTime()}));
        }
    }

    @Test
    void aBclSignedByNoPartyIsRefused() throws Exception {
        try (Connection conn = connect()) {
            KeyManager km = online(conn).getKeyManager();
            String[] ids = new String[2];
            for (int i = 0; i < 2; i++) {
                MekRsaKeyInfo party = newRsaKeyInfo();
                km.registerCertificate(party.privateKeyToPem(), party.publicKeyToPem());
                // Two fresh parties are registered and their pukids kept for the hand-built
                // request.
                ids[i] = pukid(party);
            }
            // The request is built by hand and sent through ConnectionTransport, skipping
            // issueBCL, so the BCL reaches the server with no signature from either party.
            String serial = "unsigned-" + System.nanoTime();
            JsonMap req = new JsonMap();
            req.put("request_type", MessageTypes.ISSUE_BCL);
            req.put("serial_num", serial);
            req.put("issuer_pukid", ids[0]);
            req.put("subject_pukid", ids[1]);
            req.put("bcl", "{\"issuer_pukid\":\"" + ids[0] + "\",\"subject_pukid\":\"" + ids[1]
                    + "\",\"version\":1,\"serial_num\":\"" + serial + "\"}");
            new ConnectionTransport(conn).send(req.toJsonString().getBytes(StandardCharsets.UTF_8));
            // Reading the pair's BCLs then meets the unsigned one and throws EncdbException
            // instead of returning it.
            assertThrows(EncdbException.class, () -> km.getRelatedBcls(ids[0], ids[1]));
        }
    }
}
