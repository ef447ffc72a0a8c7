/*
 * Acts as the client side of a key-management protocol in which every operation becomes a JSON
 * request with a MessageTypes request_type. Each request is sent over a channel that rides on the
 * same JDBC connection, and the reply is parsed back into JSON. Data keys (DEKs) are encrypted
 * under the master key (MEK) and stored server-side as cipher contexts; the methods here allocate,
 * insert, rotate, fetch and copy them, filling CipherContext objects and the caches held by the
 * shared CryptoBase context. MEKs travel inside envelopes sealed with the server public key from
 * ServerInfo. Certificate-like BCL records are signed with caller-supplied PEM keys when issued
 * and have their signatures checked when fetched. insertDekEntry and rotateDekEntry first obtain a
 * fresh dekId from allocateDekEntry, because that id is mixed into the DEK encryption and the
 * group authentication.
 */
package com.alibaba.encdb.crypto.remote;

import com.alibaba.encdb.cipher.CCFlags;
import com.alibaba.encdb.cipher.CipherContext;
import com.alibaba.encdb.cipher.CipherSuite;
import com.alibaba.encdb.cipher.CipherDek;
import com.alibaba.encdb.cipher.Envelope;
import com.alibaba.encdb.cipher.HashAlgo;
import com.alibaba.encdb.cipher.Policy;
import com.alibaba.encdb.common.Constants;
import com.alibaba.encdb.common.EncType;
import com.alibaba.encdb.common.HashUtil;
import com.alibaba.encdb.common.OrdinalEnum;
import com.alibaba.encdb.common.SignUtil;
import com.alibaba.encdb.common.TeeType;
import com.alibaba.encdb.common.Utils;
import com.alibaba.encdb.crypto.CryptoBase;
import com.alibaba.encdb.crypto.KeyManagerBase;
import com.alibaba.encdb.crypto.ServerInfo;
import com.alibaba.encdb.exception.EncdbException;
import com.alibaba.encdb.exception.NotImplementedException;
import com.alibaba.encdb.json.JsonArray;
import com.alibaba.encdb.json.JsonMap;
import com.alibaba.encdb.json.JsonUtils;
import com.alibaba.encdb.transport.Channel2;
import com.alibaba.encdb.transport.ConnectionTransport;
import com.alibaba.encdb.transport.MessageTypes;
import com.google.gson.JsonElement;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.DataFormatException;

import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.RuntimeCryptoException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoteKeyManager extends KeyManagerBase {
    private static Logger logger = LoggerFactory.getLogger(RemoteKeyManager.class);

    /**
     * Carries every request built in this class; send takes the UTF-8 JSON bytes and returns the
     * raw reply bytes, which callers decode as UTF-8.
     */
    private final Channel2 channel;
    /**
     * Supplies the cipher suite, the server public key that envelopes are sealed with, and that
     * key's hash; BCL, certificate, envelope and MEK requests read it directly.
     */
    private final ServerInfo serverInfo;
    /**
     * Shared client state read throughout: mek id, username, database name, SDK mode, encryption
     * defaults, and the schema and cipher-context caches. importTableDataKeyArray also writes to
     * it in offline mode.
     */
    private final CryptoBase teeContext;
    /**
     * Kept separately from the channel so that getCurrentUsername and getUserIds can issue plain
     * SQL and key-name building can consult the connection.
     */
    private final Connection dbConnection;

    /**
     * Passes null as the superclass's third argument, then takes the cipher suite from the TEE
     * context's ServerInfo; when that ServerInfo is null the suite is not set here.
     */
    public RemoteKeyManager(Connection dbConnection, byte[] mek, CryptoBase cryptoTee) {
        super(dbConnection, mek, null);
        this.dbConnection = dbConnection;
        // The transport wraps the same connection as the SQL calls, so key requests and ordinary
        // statements share one session.
        this.channel = new ConnectionTransport(dbConnection);
        teeContext = cryptoTee;
        serverInfo = cryptoTee.getServerInfo();
        if(serverInfo != null) {
            super.setCipherSuite(serverInfo.getCipherSuite());
        }

    }

    @Override
    public String getCurrentUsername() {
        // The server function returns a JSON entry, not a bare name; the username is read from its
        // "username" field.
        String sqlCmd = "select encdb_get_current_username()";
        try (Statement st = dbConnection.createStatement(); ResultSet rs = st.executeQuery(sqlCmd)) {
            // The result of next() is not checked; if the query yields no row, JDBC makes
            // getString throw SQLException, which is rethrown below as a RuntimeException.
            rs.next();
            String ret = rs.getString(1);
            JsonMap obj = parseEntry(ret, false);
            return obj.getString("username");
        } catch (SQLException throwables) {
            throw new RuntimeException("not able to get connection username", throwables);
        }
    }

    /**
     * Rotates the DEK behind a key name or changes its algorithm, then imports every cipher
     * context the server returns for that key name into the TEE context. Returns true only when
     * the reply array is non-empty; any exception is printed and turned into false.
     */
    public boolean rotateDekEntry(String kname, long mekId, CipherContext oldcc, byte[] newDekBytes, Constants.EncAlgo newAlgo) throws RuntimeException {
        assert (oldcc != null);
        JsonMap req = new JsonMap();
        req.put("keyname", kname);

        try {
            // A non-null newAlgo takes precedence: the request then asks only for
            // CHANGE_DEK_ALGORITHM, and newDekBytes is not sent even when given.
            if(newAlgo != null) {
                req.put("request_type", MessageTypes.CHANGE_DEK_ALGORITHM);
                req.put("algorithm", newAlgo.getVal());
            }else {
                req.put("request_type", MessageTypes.ROTATE_DEK);
                // With newDekBytes null, the ROTATE_DEK request carries only the key name and
                // request type, and the server side chooses the new key material.
                if(newDekBytes != null) {
                    JsonMap dekEntry = allocateDekEntry(mekId);
                    assert (dekEntry != null);
                    long dekId = dekEntry.getLong("dekid");
                    // The new DEK reuses the old context's group id instead of a fresh UUID, so
                    // the rotated key stays in the same group as oldcc.
                    String grpId = oldcc.grpId;
                    // The DEK ciphertext is produced with the freshly allocated dekId, so the same
                    // DEK bytes under another id give a different ciphertext.
                    byte[] dekCipher = CipherDek.encryptWithDekId(cipherSuite.getEncryptAlgo(), mek, newDekBytes, dekId);
                    req.put("encrypted_dek", Utils.bytesTobase64(dekCipher));
                    // Sized for the 16 bytes of a UUID followed by the 8-byte little-endian dekId;
                    // the same layout is used in insertDekEntry, and computeGroupAuth
                    // authenticates those 24 bytes.
                    ByteBuffer bb = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN);
                    bb.put(Utils.uuidStringToBytes(grpId));
                    bb.putLong(dekId);
                    req.put("group_auth", computeGroupAuth(bb.array()));
                    req.put("dekid", dekId);

                }
            }
            byte[] rcvBytes = channel.send(req.toJsonString().getBytes(StandardCharsets.UTF_8));
            JsonArray objects = JsonUtils.parseArray(new String(rcvBytes, StandardCharsets.UTF_8));
            // The reply is a JSON array, not a single entry, so all contexts the server reports
            // for kname are imported in one call.
            teeContext.importCipherContexts(kname, objects);

            return objects.size() > 0;
        } catch (Exception throwables) {
            throwables.printStackTrace();
            return false;
        }
    }

    /**
     * Changes only the flags and/or policy of an existing context, identified by oldcc.cid; kName
     * and mekId are not part of the request. On success, oldcc is refreshed in place from the
     * server's reply.
     */
    public boolean updateCipherContextFlags(String kName, long mekId, CipherContext oldcc, CCFlags flag, Policy policy) {
        assert (oldcc != null);
        JsonMap req = new JsonMap();
        req.put("request_type", MessageTypes.UPDATE_CC_ATTRIBUTES);
        req.put("ctxid", oldcc.cid);
        // Each attribute is sent only when non-null, so passing null for one of them leaves it out
        // of the request; with both null, the request still goes out with just the context id.
        if(flag != null)
            req.put("flags", flag.getVal());
        if(policy != null)
            req.put("policy", policy.getVal());
        try {
            byte[] rcvBytes = channel.send(req.toJsonString().getBytes(StandardCharsets.UTF_8));
            JsonMap ccEntry = parseEntry(new String(rcvBytes, StandardCharsets.UTF_8), false);
            assert (ccEntry != null);
            // Runs only after a successful send and parse, so on failure oldcc keeps its previous
            // values and the method returns false.
            oldcc.update(ccEntry);
        } catch (Exception throwables) {
            throwables.printStackTrace();
            return false;
        }

        return true;
    }

    @Override
    synchronized public long insertDekEntry(String kname, long mekId, byte[] newDekBytes, CipherContext cc) throws CryptoException, NoSuchAlgorithmException {
        JsonMap dekEntry = allocateDekEntry(mekId);
        assert (dekEntry != null);
        long dekId = dekEntry.getLong("dekid");
        // A fresh random UUID starts a new key group for every inserted DEK, unlike rotation,
        // which keeps the old group.
        String grpId = UUID.randomUUID().toString();
        byte[] dekCipher = CipherDek.encryptWithDekId(cipherSuite.getEncryptAlgo(), mek, newDekBytes, dekId);

        ByteBuffer bb = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN);
        bb.put(Utils.uuidStringToBytes(grpId));
        bb.putLong(dekId);
        String gAuth = computeGroupAuth(bb.array());

        JsonMap dekInsertReq = new JsonMap();
        dekInsertReq.put("request_type", MessageTypes.INSERT_DEK);
        dekInsertReq.put("keyname", kname);
        dekInsertReq.put("encrypted_dek", Utils.bytesTobase64(dekCipher));
        dekInsertReq.put("mekid", mekId);
        dekInsertReq.put("dekid", dekId);
        dekInsertReq.put("groupid", grpId);
        dekInsertReq.put("group_auth", gAuth);
        dekInsertReq.put("algorithm", cc.alg.getVal());
        dekInsertReq.put("policy", cc.policy.getVal());
        dekInsertReq.put("flags", cc.flags.getVal());
        try {
            byte[] rcvBytes = channel.send(dekInsertReq.toJsonString().getBytes(StandardCharsets.UTF_8));
            JsonMap retObj = parseEntry(new String(rcvBytes, StandardCharsets.UTF_8), false);

            // These checks run only when the JVM has assertions enabled; otherwise a mismatched
            // reply is accepted as is.
            assert (dekId == retObj.getInt("dekid"));
            assert (mekId == retObj.getLong("mekid"));

            // The context is filled only after the server accepted the insert. A failure leaves cc
            // unchanged and surfaces as EncdbException.
            cc.dekId = dekId;
            cc.mekId = mekId;
            cc.grpId = grpId;
            cc.gAuth = gAuth;
            cc.encryptedDek = Utils.bytesTobase64(dekCipher);
            return retObj.getLong("ctxid");
        } catch (Exception throwables) {
            throwables.printStackTrace();
            throw new EncdbException("insert dek entry failed");
        }
    }

    @Override
    public JsonMap allocateDekEntry(long mekId) {
        JsonMap dekEntry = null;
        JsonMap req = new JsonMap();
        req.put("request_type", MessageTypes.ALLOCATE_DEK_ID);
        req.put("mekid", mekId);
        try {
            byte[] rcvBytes = channel.send(req.toJsonString().getBytes(StandardCharsets.UTF_8));
            dekEntry = parseEntry(new String(rcvBytes, StandardCharsets.UTF_8), false);
        } catch (Exception throwables) {
            throw new EncdbException("allocate dek entry failed", throwables);
        }
        return dekEntry;
    }


    @Override
    public boolean getCipherCtxByCid(long mekId, long cid, CipherContext cc) {
        JsonMap req = new JsonMap();
        req.put("request_type", MessageTypes.GET_CC_BY_ID);
        req.put("ctxid", cid);

        try {
            byte[] rcvBytes = channel.send(req.toJsonString().getBytes(StandardCharsets.UTF_8));
            JsonMap obj = parseEntry(new String(rcvBytes, StandardCharsets.UTF_8), false);
            return fillCipherCtx(cc, obj, true);
        } catch (Exception throwables) {
            throwables.printStackTrace();
            return false;
        }
    }

    @Override
    public boolean getCipherCtxByKName(String kname, CipherContext cc, boolean decryptDek) {
        JsonMap req = new JsonMap();
        req.put("request_type", MessageTypes.GET_CC_BY_KEYNAME);
        req.put("keyname", kname);

        try {
            byte[] rcvBytes = channel.send(req.toJsonString().getBytes(StandardCharsets.UTF_8));
            // Passing true here lets parseEntry yield null, which this method treats as "no such
            // key name" and reports as false. getOrGenerateTableDataKey and related callers then
            // generate a new key.
            JsonMap obj = parseEntry(new String(rcvBytes, StandardCharsets.UTF_8), true);
            if(obj == null)
                return false;
            else
                return fillCipherCtx(cc, obj, decryptDek);

        } catch (Exception throwables) {
            throwables.printStackTrace();
            return false;
        }
    }

    @Override
    public void importDekEntry(CipherContext cc) {
        throw new NotImplementedException();
    }

    @Override
    @Deprecated
    public long[] getUserIds(String[] userName) {
        if(userName == null)
            return null;
        long[] mekIdList = new long[userName.length];
        String sqlCmd = "select mekid from encdb_internal_mek_auth_table where username=?";
        try (PreparedStatement stmt = dbConnection.prepareStatement(sqlCmd)) {
            for (int i = 0; i < userName.length; i++) {
                String uName = userName[i];
                stmt.setString(1, uName);
                ResultSet rs = stmt.executeQuery();
                if(rs.next()) {
                    mekIdList[i] = rs.getLong(1);
                } else {
                    // A new SecureRandom is created per missing name; the id can be any long,
                    // including negative values.
                    long mekId = new SecureRandom().nextLong();
                    insertMekAuthEntry(mekId, uName, CipherSuite.defaultSuite(serverInfo.getTeeType()),"");
                    mekIdList[i] = mekId;
                }
            }
        } catch (SQLException e) {
            throw new EncdbException("Send/recv message via '" + sqlCmd + "' fail.", e);
        }

        return mekIdList;
    }

    @Override
    public synchronized boolean genDekEntry(String kName, long mekId, CipherContext cc, boolean decryptDek) {
        JsonMap req = new JsonMap();
        req.put("request_type", MessageTypes.GENERATE_DEK);
        req.put("keyname", kName);
        req.put("algorithm", cc.alg.getVal());
        req.put("policy",cc.policy.getVal());
        req.put("flags", cc.flags.getVal());

        try {
            byte[] rcvBytes = channel.send(req.toJsonString().getBytes(StandardCharsets.UTF_8));
            logger.info(new String(rcvBytes, StandardCharsets.UTF_8));
            JsonMap obj = parseEntry(new String(rcvBytes, StandardCharsets.UTF_8), false);
            logger.info(obj.toJsonString());
            return fillCipherCtx(cc, obj, decryptDek);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Same GENERATE_DEK request as genDekEntry, but it names the MEK id explicitly and never asks
     * for the DEK to be decrypted into cc.
     */
    private synchronized boolean createKeyForMek(String keyName, long mekId, CipherContext cc) {
        JsonMap req = new JsonMap();
        req.put("request_type", MessageTypes.GENERATE_DEK);
        req.put("keyname", keyName);
        req.put("mekid", mekId);
        req.put("algorithm", cc.alg.getVal());
        req.put("policy", cc.policy.getVal());
        req.put("flags", cc.flags.getVal());

        try {
            byte[] rcvBytes = channel.send(req.toJsonString().getBytes(StandardCharsets.UTF_8));
            JsonMap obj = parseEntry(new String(rcvBytes, StandardCharsets.UTF_8), false);
            return fillCipherCtx(cc, obj, false);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Request 22 returns the enclave public key and quote for the given user data; throws
     * EncdbException if the request or parsing fails.
     */
    JsonMap getMekAuthEntry(String quote_data) throws RuntimeException {
        JsonMap req = new JsonMap();
        req.put("request_type", MessageTypes.GET_ENCLAVE_PUBLIC_KEY);
        req.put("user_data", quote_data);

        try {
            byte[] rcvBytes = channel.send(req.toJsonString().getBytes(StandardCharsets.UTF_8));
            return JsonUtils.parseMap(new String(rcvBytes, StandardCharsets.UTF_8));
        } catch (Exception throwables) {
            throw new EncdbException("get mek auth entry failed", throwables);
        }
    }

    /**
     * Forwards a quote and its accompanying data for verification and returns the parsed reply.
     * Unlike getMekAuthEntry, a failure is printed and yields null instead of throwing.
     */
    JsonMap verifyRemoteQuote(String quote_base64, String user_data, String enclave_data) throws RuntimeException {
        JsonMap req = new JsonMap();
        req.put("request_type", MessageTypes.VERIFY_QUOTE);
        req.put("quote", quote_base64);
        req.put("user_data", user_data);
        req.put("enclave_data", enclave_data);

        try {
            byte[] rcvBytes = channel.send(req.toJsonString().getBytes(StandardCharsets.UTF_8));
            return JsonUtils.parseMap(new String(rcvBytes, StandardCharsets.UTF_8));
        } catch (Exception throwables) {
            throwables.printStackTrace();
            return null;
        }
    }

    @Override
    public void registerCertificate(String privateKeyPemString, String publicKeyPemString) throws RuntimeException {
        CipherSuite cipherSuite = serverInfo.getCipherSuite();
        // The key id is the base64 text of the digest of the PEM string, so the id depends on the
        // exact PEM text, including line breaks.
        String pukid = Utils.bytesTobase64(HashUtil.digest(cipherSuite.getHashAlgo(), publicKeyPemString.getBytes(StandardCharsets.UTF_8)));

        byte[] toBeSignedBytes = null;
        // prepare mek signature
        {
            // The signed payload is the 8-byte little-endian MEK id followed by the UTF-8 pukid;
            // for a 44-character pukid the buffer is 8 + 44 = 52 bytes.
            ByteBuffer bb = ByteBuffer.allocate(8+pukid.getBytes(StandardCharsets.UTF_8).length).order(ByteOrder.LITTLE_ENDIAN);
            bb.putLong(teeContext.getMekId());
            bb.put(pukid.getBytes(StandardCharsets.UTF_8));
            toBeSignedBytes = bb.array();
        }

        byte[] privateSig = SignUtil.sign(cipherSuite.getSignAlgo(), privateKeyPemString, toBeSignedBytes);
        // The MAC uses the MEK held by the TEE context's crypto handler, not this manager's
        // inherited mek field.
        byte[] mekSig = SignUtil.mac(cipherSuite.getHashAlgo(), teeContext.getCryptoHandler().getMek(), toBeSignedBytes);

        JsonMap requestJson = new JsonMap();
        requestJson.put("request_type", MessageTypes.REGISTER_CERTIFICATE);
        requestJson.put("mekid", teeContext.getMekId());
        requestJson.put("pukid", pukid);
        requestJson.put("public_key", publicKeyPemString);
        requestJson.put("private_sig", Utils.bytesTobase64(privateSig));
        requestJson.put("mek_sig", Utils.bytesTobase64(mekSig));
        try {
            channel.send(requestJson.toJsonString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            throw new EncdbException("issue BCL failed \n" + requestJson.toJsonString(), e);
        }
    }

    /**
     * Checks one BCL blob from the server and returns its inner "bcl" body string. The checks run
     * in order: serial numbers, version, key ids on both the blob and the body, key ids against
     * the public keys, then signatures. The first failing check throws EncdbException.
     */
    private String validateBclBlob(JsonMap bclBlobJson, String issuer_pukid, String subject_pukid) {
        JsonMap bclBodyJson = JsonUtils.parseMap(bclBlobJson.getString("bcl"));
        // check serial number
        if(!bclBlobJson.getString("serial_num").equals(bclBodyJson.getString("serial_num"))) {
            throw new EncdbException("serialNumber not match");
        }
        // check version
        if(bclBodyJson.getInt("version") != 1) {
            throw new EncdbException("version not match");
        }
        // check public key ids
        if(!( issuer_pukid.equals(bclBlobJson.getString("issuer_pukid"))
                && issuer_pukid.equals(bclBodyJson.getString("issuer_pukid")) && subject_pukid.equals(bclBlobJson.getString("subject_pukid"))
                && subject_pukid.equals(bclBodyJson.getString("subject_pukid"))
                && (teeContext.getMekId() == bclBlobJson.getLong("issuer_mekid") || teeContext.getMekId() == bclBlobJson.getLong("subject_mekid")))) {
            throw new EncdbException("IDs not match");
        }
        // check public keys and public key ids
        HashAlgo hashAlg = serverInfo.getCipherSuite().getHashAlgo();
        // The ids are compared against HashUtil.digest output directly here. In
        // registerCertificate the id is the base64 of the digest bytes, so both forms have to
        // agree for the check to pass.
        if(!(HashUtil.digest(hashAlg, bclBlobJson.getString("issuer_puk")).equals(bclBlobJson.getString("issuer_pukid"))
                && HashUtil.digest(hashAlg, bclBlobJson.getString("subject_puk")).equals(bclBlobJson.getString("subject_pukid")))) {
            throw new EncdbException("public key id not match with that computed from public key");
        }
        // check signatures; a blob signed by neither party is refused
        boolean signed = false;
        if(bclBlobJson.has("issuer_sig") && !bclBlobJson.getString("issuer_sig").isEmpty()) {
            // Signatures are checked over the exact UTF-8 bytes of the stored body string, which
            // is the string issueBCL signed; reformatting the JSON would break verification.
            if(!SignUtil.verify(bclBlobJson.getString("issuer_puk"),
                    Utils.base64ToBytes(bclBlobJson.getString("issuer_sig")),
                    bclBlobJson.getString("bcl").getBytes(StandardCharsets.UTF_8))) {
                throw new EncdbException("verify issuer signature failed");
            }
            signed = true;
        }
        if(bclBlobJson.has("subject_sig") && !bclBlobJson.getString("subject_sig").isEmpty()) {
            if(!SignUtil.verify(bclBlobJson.getString("subject_puk"),
                    Utils.base64ToBytes(bclBlobJson.getString("subject_sig")),
                    bclBlobJson.getString("bcl").getBytes(StandardCharsets.UTF_8))) {
                throw new EncdbException("verify subject signature failed");
            }
            signed = true;
        }
        if(!signed) {
            throw new EncdbException("BCL carries no signature");
        }
        return bclBlobJson.getString("bcl");
    }

    @Override
    public List<String> getRelatedBcls(String issuer_pukid, String subject_pukid) {
        JsonMap requestJson = new JsonMap();
        requestJson.put("request_type", MessageTypes.GET_BCLS);
        requestJson.put("issuer_pukid", issuer_pukid);
        requestJson.put("subject_pukid", subject_pukid);
        try {
            byte[] rcvBytes = channel.send(requestJson.toJsonString().getBytes(StandardCharsets.UTF_8));
            JsonArray bclBlobJsonArray = JsonUtils.parseArray(new String(rcvBytes, StandardCharsets.UTF_8));
            List<String> bclBodyJsonStringList = new ArrayList<>();
            bclBlobJsonArray.forEach(entry ->
                    bclBodyJsonStringList.add(validateBclBlob(JsonUtils.toJsonMap(entry), issuer_pukid, subject_pukid)));
            return bclBodyJsonStringList;
        } catch (Exception e) {
            e.printStackTrace();
            throw new EncdbException("get BCL blob info failed \n" + requestJson.toJsonString(), e);
        }
    }

    @Override
    public String issueBCL(String bclBodyJsonString, String publicKeyPemString, String privateKeyPemString, boolean isIssuer) {
        JsonMap bclBodyJson = JsonUtils.parseMap(bclBodyJsonString);
        if(!bclBodyJson.has("version")) {
            bclBodyJson.put("version", 1);
        }
        if(!bclBodyJson.has("serial_num") || bclBodyJson.getString("serial_num").isEmpty()) {
            bclBodyJson.put("serial_num", UUID.randomUUID().toString());
        }
        // Re-serializing before signing means the signature covers the defaulted fields; the
        // returned string, not the caller's input, is what validateBclBlob later verifies.
        bclBodyJsonString = bclBodyJson.toJsonString();

        JsonMap requestJson = new JsonMap();
        requestJson.put("request_type", MessageTypes.ISSUE_BCL);
        requestJson.put("version", bclBodyJson.getString("version"));
        requestJson.put("serial_num", bclBodyJson.getString("serial_num"));
        requestJson.put("issuer_pukid", bclBodyJson.getString("issuer_pukid"));
        requestJson.put("subject_pukid", bclBodyJson.getString("subject_pukid"));
        requestJson.put("bcl", bclBodyJsonString);

        byte[] sig = SignUtil.sign(serverInfo.getCipherSuite().getSignAlgo(), privateKeyPemString,
                bclBodyJsonString.getBytes(StandardCharsets.UTF_8));
        String pukid = HashUtil.digest(serverInfo.getCipherSuite().getHashAlgo(), publicKeyPemString);
        // isIssuer decides both which key id in the body must equal the digest of
        // publicKeyPemString and which signature field is filled. A mismatch throws before
        // anything is sent.
        if(isIssuer) {
            if(!pukid.equals(bclBodyJson.getString("issuer_pukid"))) {
                throw new EncdbException("issuer public key id not match with that computed from public key");
            }
            requestJson.put("issuer_sig", Utils.bytesTobase64(sig));
        }else {
            if(!pukid.equals(bclBodyJson.getString("subject_pukid"))) {
                throw new EncdbException("subject public key id not match with that computed from public key");
            }
            requestJson.put("subject_sig", Utils.bytesTobase64(sig));
        }

        try {
            channel.send(requestJson.toJsonString().getBytes(StandardCharsets.UTF_8));
            return bclBodyJsonString;
        } catch (Exception e) {
            e.printStackTrace();
            throw new EncdbException("issue BCL failed \n" + requestJson.toJsonString(), e);
        }

    }

    @Override
    public String revokeBCL(String brlBodyJsonString, String publicKeyPemString, String privateKeyPemString) {
        JsonMap brlBodyJson = JsonUtils.parseMap(brlBodyJsonString);
        if(!brlBodyJson.has("version")) {
            brlBodyJson.put("version", 1);
        }
        brlBodyJsonString = brlBodyJson.toJsonString();

        JsonMap requestJson = new JsonMap();
        requestJson.put("request_type", MessageTypes.REVOKE_BCL);
        // The serial number is a fresh random UUID on every call and is not taken from the body.
        requestJson.put("serial_num", UUID.randomUUID().toString());
        requestJson.put("pukid", HashUtil.digest(serverInfo.getCipherSuite().getHashAlgo(), publicKeyPemString));
        requestJson.put("brl", brlBodyJsonString);

        byte[] sig = SignUtil.sign(serverInfo.getCipherSuite().getSignAlgo(), privateKeyPemString,
                brlBodyJsonString.getBytes(StandardCharsets.UTF_8));
        requestJson.put("private_sig", Utils.bytesTobase64(sig));

        try {
            channel.send(requestJson.toJsonString().getBytes(StandardCharsets.UTF_8));
            return brlBodyJsonString;
        } catch (Exception e) {
            e.printStackTrace();
            throw new EncdbException("revoke BCL failed \n" + requestJson.toJsonString(), e);
        }

    }

    public void updateAclList(byte[] aclJsonBytes) throws RuntimeException {
        throw new NotImplementedException();
    }

    /**
     * Builds a JSON envelope from the given parts and seals it with the server public key using
     * this manager's cipher suite. It returns the sealed bytes as base64. Any null part is left
     * out of the JSON entirely; expire is always present.
     */
    public String buildEnvelope(Long mekId, byte[] mek, int expire, byte[] oldMek, byte[] kmsMek, byte[] aclList)
            throws CryptoException, DataFormatException, IOException {
        JsonMap envObj = new JsonMap();
        if(mek != null) {
            envObj.put("mek", Utils.bytesTobase64(mek));
        }

        if(oldMek != null) {
            envObj.put("old_mek", Utils.bytesTobase64(oldMek));
        }

        if(kmsMek != null) {
            envObj.put("kms_mek", kmsMek);
        }

        if(aclList != null) {
            envObj.put("acl_list", Utils.bytesTobase64(aclList));
        }

        envObj.put("expire", expire);

        byte[] rawData = envObj.toJsonString().getBytes(StandardCharsets.UTF_8);

        Envelope env = new Envelope(rawData);
        env.setCipherSuite(cipherSuite);
        // Sealing uses serverInfo's public key, whose hash the request builders send next to the
        // envelope as "public_key_hash".
        return Utils.bytesTobase64(env.seal(serverInfo.getPublicKey()).getBytes());
    }

    @Deprecated
    public boolean registerEnvelope(byte[] data) {
        JsonMap req = new JsonMap();
        req.put("request_type", MessageTypes.PROVISION_MEK);
        req.put("cipher_suite", serverInfo.getCipherSuite().toString());
        try {
            req.put("envelope", buildEnvelope(null, getMek(), 1, null, null, data));
            req.put("public_key_hash", serverInfo.getPublicKeyHash());
            channel.send(req.toJsonString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            throw new EncdbException("", e);
        }
        return true;
    }

    @Override
    public boolean provisionOrUpdateMek(Long mekId, byte[] mek, byte[] oldMek, boolean bUpdate, Constants.Stateless expire, boolean encrypted) throws Exception {

        // A plaintext MEK must be exactly 16 bytes; an encrypted blob may be any length because it
        // is forwarded without being opened.
        if (!encrypted && mek.length != 16) {
            throw new RuntimeCryptoException("master encryption key(mek) should be 16-bytes long");
        }

        if (encrypted) {
            if (bUpdate) {
                throw new RuntimeCryptoException("not support update with encryption");
            }

            if (mekId == null) {
                throw new RuntimeCryptoException("import encryption mek must with mekId");
            }
        }

        if (bUpdate && encrypted) {
            throw new RuntimeCryptoException("master encryption key(mek) not support update with encryption");
        }

        JsonMap req = buildMekRequest(mekId, mek, oldMek, bUpdate, expire.getVal(), encrypted, null, null);
        channel.send(req.toJsonString().getBytes(StandardCharsets.UTF_8));
        // The local MEK is replaced only for a plaintext key provisioned without an explicit id,
        // so importing for a named mekId or an encrypted blob does not change what later DEK
        // encryption here uses.
        if (mekId == null && !encrypted){
            this.mek = mek;
        }
        return true;
    }

    public JsonMap buildMekRequest(Long mekid, byte[] mek, byte[] oldMek, boolean bUpdate, int expire, boolean encrypted, byte[] kmsMek, byte[] aclList)
            throws CryptoException, DataFormatException, IOException {
        JsonMap req = new JsonMap();
        if (bUpdate) {
            req.put("request_type", MessageTypes.UPDATE_MEK);
            // An update requires the old MEK, which buildEnvelope places in the envelope as
            // "old_mek"; this is checked only with assertions enabled.
            assert(oldMek != null);
        } else {
            req.put("request_type", MessageTypes.PROVISION_MEK);
        }
        req.put("cipher_suite", serverInfo.getCipherSuite().toString());
        if (encrypted){
            req.put("envelope", Utils.bytesTobase64(mek));
        }else{
            req.put("envelope", buildEnvelope(null, mek, expire, oldMek, kmsMek, aclList));
        }

        req.put("public_key_hash", serverInfo.getPublicKeyHash());
        if (mekid != null){
            req.put("mekid", mekid);
        }
        return req;
    }


    /**
     * Sends IMPORT_KMS_MEK with an envelope holding the current MEK and the given bytes as
     * "kms_mek", with expire 1; any failure becomes EncdbException.
     */
    public boolean setMek(byte[] data) {
        JsonMap req = new JsonMap();
        req.put("request_type", MessageTypes.IMPORT_KMS_MEK);
        req.put("cipher_suite", serverInfo.getCipherSuite().toString());
        try {
            req.put("envelope", buildEnvelope(null, getMek(), 1, null, data, null));
            req.put("public_key_hash", serverInfo.getPublicKeyHash());
            channel.send(req.toJsonString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            throw new EncdbException("", e);
        }
        return true;
    }

    @Override
    public TeeType getTeeType() {
        // Read from the cipher suite, which importTableDataKeyArray may replace in offline mode.
        return cipherSuite.getTeeType();
    }

    @Override
    public JsonMap getEnclavePublicKey(String requestId, String userData) {
        JsonMap pukObj = new JsonMap();
        TeeType backendTeeType = cipherSuite.getTeeType();
        if(backendTeeType == TeeType.IntelSGX2 || backendTeeType == TeeType.MOCK || backendTeeType == TeeType.FPGA_SMX
                || backendTeeType == TeeType.HSM_MEK) {
            JsonMap quoteInfo = getMekAuthEntry(userData);
            JsonMap platformPubKey = new JsonMap();
            // The sign-key fields are always empty strings, and the same quote is placed under
            // both PublicKeyRaBase64 and QuoteBase64.
            platformPubKey.put("EncryptPublicKeyType", "RSA");
            platformPubKey.put("EncryptPublicKeyPem", quoteInfo.getString("public_key"));
            platformPubKey.put("SignPublicKeyType", "");
            platformPubKey.put("SignPublicKeyPem", "");
            pukObj.put("PlatformPublicKey", platformPubKey);
            pukObj.put("PublicKeyRaType", "SGX-DCAP");
            pukObj.put("PublicKeyRaBase64", quoteInfo.getString("quote"));
            pukObj.put("QuoteBase64", quoteInfo.getString("quote"));
            pukObj.put("enclave_data", quoteInfo.getString("enclave_data"));
        }else {
            throw new EncdbException(String.format("backend teeType=%s not supported", backendTeeType.name()));
        }
        return pukObj;
    }

    @Override
    public JsonMap verifyQuote(String quote_base64, String user_data, String enclave_data) {
        TeeType backendTeeType = cipherSuite.getTeeType();
        if(backendTeeType == TeeType.IntelSGX2 || backendTeeType == TeeType.MOCK) {
            return verifyRemoteQuote(quote_base64, user_data, enclave_data);
        }else {
            throw new EncdbException(String.format("backend teeType=%s not supported", backendTeeType.name()));
        }
    }

    @Override
    public JsonArray getOrGenerateTableDataKey(String tblName, boolean decryptDek) throws EncdbException {
        return getOrGenerateTableDataKey(null, tblName, decryptDek);
    }

    @Override
    public JsonArray getOrGenerateTableDataKey(String schemaName, String tblName, boolean decryptDek) throws EncdbException{
        Map<String, EncType> colMap = teeContext.getSchemaCache().getColumnEncTypes(schemaName, tblName, dbConnection);

        JsonArray entryJsonArray = new JsonArray();
        colMap.forEach((colName, type) -> {
            // Columns whose type is enc_unknown get no key and no entry in the result.
            if(type == EncType.enc_unknown)
                return;
            // The schema is used to find the columns, but the key name is built with a null
            // schema, so the key name is the same whatever schema was passed.
            String kName = Utils.buildKeyname(dbConnection, teeContext.getUsername(), teeContext.getDbname(), null, tblName, colName);
            CipherContext cc = new CipherContext();
            if (!this.getCipherCtxByKName(kName, cc, false)) {
                // A new key takes its flags from the column's encryption type and the context's
                // scheme, its algorithm from the context, and the default policy; its DEK is not
                // decrypted into cc.
                cc.flags = Utils.getCCFlag(type, teeContext.getEncScheme());
                cc.alg = teeContext.getEncAlgo();
                cc.policy = Policy.DEFAULT;
                if(!this.genDekEntry(kName, teeContext.getMekId(), cc, false)) {
                    throw new EncdbException("get or generate table data key failed");
                }
            }
            JsonMap obj = cc.toJsonObjectInternal();
            obj.put("tableName", tblName);
            obj.put("tee_type", cipherSuite.getTeeType().name());
            obj.put("keyname", kName);
            obj.put("columnType", type.name());
            obj.put("columnName", colName);
            entryJsonArray.add(obj);
        });
        return entryJsonArray;
    }


    @Override
    public String keynameGenerate(String username, String dbname, String schemaName, String tblName, String colName) throws EncdbException {
        JsonMap formatKeynameReq = new JsonMap();
        formatKeynameReq.put("request_type", MessageTypes.GENERATE_KEYNAME);
        formatKeynameReq.put("user", username);
        formatKeynameReq.put("database", dbname);
        formatKeynameReq.put("schema", schemaName);
        formatKeynameReq.put("table", tblName);
        formatKeynameReq.put("column", colName);
        try {
            byte[] rcvBytes = channel.send(formatKeynameReq.toJsonString().getBytes(StandardCharsets.UTF_8));
            return new String(rcvBytes, StandardCharsets.UTF_8);
        } catch (Exception throwables) {
            throwables.printStackTrace();
            throw new EncdbException("getFormatKeyname failed");
        }
    }

    @Override
    public String keynameSearch(String username, String dbname, String schemaName, String tblName, String colName, boolean recursiveSearch) {
        JsonMap searchKeynameReq = new JsonMap();
        searchKeynameReq.put("request_type", MessageTypes.SEARCH_KEYNAME);
        searchKeynameReq.put("user", username);
        searchKeynameReq.put("database", dbname);
        searchKeynameReq.put("schema", schemaName);
        searchKeynameReq.put("table", tblName);
        searchKeynameReq.put("column", colName);
        searchKeynameReq.put("recursive_search", recursiveSearch);
        try {
            byte[] rcvBytes = channel.send(searchKeynameReq.toJsonString().getBytes(StandardCharsets.UTF_8));
            return new String(rcvBytes, StandardCharsets.UTF_8);
        } catch (Exception throwables) {
            throwables.printStackTrace();
            throw new EncdbException("searchKeyname failed");
        }
    }

    @Override
    public String dekCopyKeyname(String destKeyname, String srcKeyname) throws EncdbException {
        JsonMap dekCopyKeynameReq = new JsonMap();
        dekCopyKeynameReq.put("request_type", MessageTypes.COPY_DEK_TO_KEYNAME);
        dekCopyKeynameReq.put("dest_keyname", destKeyname);
        dekCopyKeynameReq.put("src_keyname", srcKeyname);
        try {
            byte[] rcvBytes = channel.send(dekCopyKeynameReq.toJsonString().getBytes(StandardCharsets.UTF_8));
            return new String(rcvBytes, StandardCharsets.UTF_8);
        } catch (Exception throwables) {
            throwables.printStackTrace();
            throw new EncdbException("dekCopyKeyname failed");
        }
    }

    @Override
    public JsonArray getOrGenerateDekByKNameAndSpecifyMekId(String userName, String dbName, String schemaName, String tblName, String colName, long mekId, Constants.EncAlgo encAlgo, Policy policy, CCFlags ccFlags) throws EncdbException {
        JsonArray entryJsonArray = new JsonArray();
        String keyName = Utils.buildKeyname(null, userName, dbName, schemaName, tblName, colName);
        CipherContext cc = new CipherContext();
        // An existing context is returned as found; the supplied algorithm, policy, flags and
        // mekId apply only when a new key is created.
        if (!this.getCipherCtxByKName(keyName, cc, false)) {
            cc.flags = ccFlags;
            cc.alg = encAlgo;
            cc.policy = policy;
            if(!this.createKeyForMek(keyName, mekId, cc)) {
                throw new EncdbException("get or generate table data key failed");
            }
        }
        JsonMap obj = cc.toJsonObjectInternal();
        obj.put("tableName", tblName);
        obj.put("tee_type", cipherSuite.getTeeType().name());
        obj.put("keyname", keyName);
        entryJsonArray.add(obj);
        return entryJsonArray;
    }

    @Override
    public boolean importMasterEncryptionKey(byte[] data, boolean encrypted) throws EncdbException {
        // Defaults to session expiry and no explicit MEK id, so a plaintext MEK imported this way
        // also becomes this manager's local mek.
        return importMasterEncryptionKey(data, encrypted, Constants.Stateless.SessionExpire);
    }

    @Override
    public boolean importMasterEncryptionKey(byte[] data, boolean encrypted, Constants.Stateless expire) throws EncdbException {
        return importMasterEncryptionKey(null, data, encrypted, expire);
    }

    @Override
    public boolean importMasterEncryptionKey(Long mekid, byte[] data, boolean encrypted, Constants.Stateless expire) throws EncdbException {
        try {
            return provisionOrUpdateMek(mekid, data, null, false, expire, encrypted);
        } catch (Exception e) {
            e.printStackTrace();
            throw new EncdbException("", e);
        }
    }

    @Override
    public boolean updateMasterEncryptionKey(byte[] newRootKey, byte[] oldMek) throws Exception {
        return updateMasterEncryptionKey(null, newRootKey, oldMek);
    }

    @Override
    public boolean updateMasterEncryptionKey(Long mekid, byte[] newRootKey, byte[] oldMek) throws Exception {
        // Updates are always plaintext and use the TEE context's stateless mode as the expire
        // value; an encrypted update would be refused by provisionOrUpdateMek anyway.
        return provisionOrUpdateMek(mekid, newRootKey, oldMek, true, teeContext.getStatelessMode(), false);
    }

    @Override
    public String importTableDataKey(String schemaName, String tblName, String colName, byte[] key) {
        if (key != null && key.length == 16) {
            String kName = Utils.buildKeyname(dbConnection, teeContext.getUsername(), teeContext.getDbname(), null, tblName, colName);
            EncType type = teeContext.getSchemaCache().getColumnEncType(schemaName, tblName, colName, dbConnection);
            // An unknown encryption type is only logged; creation still proceeds with that type.
            if(type == EncType.enc_unknown)
                logger.error("Warning! enc type unknown for given tblName={} colName={}", tblName, colName);
            CipherContext cc = new CipherContext();
            if(getCipherCtxByKName(kName, cc, true)) {
                logger.warn("dek with the " + kName + " already exists" );
                return null;
            }
            cc = teeContext.createCipherContext(type, kName, key);

            return cc.toJsonObject().toJsonString();
        }else {
            throw new EncdbException("invalid key");
        }
    }

    @Override
    public String getTableDataKey(String tblName, String colName) {
        return getTableDataKey(tblName, colName, true);
    }

    @Override
    public String getTableDataKey(String tblName, String colName, boolean decryptDek) {
        String kName = Utils.buildKeyname(dbConnection, teeContext.getUsername(), teeContext.getDbname(), null, tblName, colName);
        CipherContext retCC = teeContext.getCipherContextCache().get(kName);
        if(retCC == null) {
            // not cached locally: fetch from the server and cache it
            retCC = new CipherContext();
            // If the server has no entry, the empty context is neither cached nor filled, yet it
            // still goes through the decrypt step and is serialized and returned.
            if(getCipherCtxByKName(kName, retCC, decryptDek)) {
                teeContext.getCipherContextCache().put(kName, retCC);
                assert(retCC.rotated == 0L);
            }
        }
        if(decryptDek && retCC.dek == null) {
           try {
                // Decryption failures are only printed; the context is then returned without a
                // DEK.
                retCC.decryptAndStoreDek(cipherSuite, mek);
            } catch (DataFormatException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
        }
        return retCC.toJsonObject().toJsonString();
    }
    @Override
    public long importForeignTableDataKey(String username, String tblName, String colName, String ccStr) {
        // import foreign key into current user space
        JsonMap cc = JsonUtils.parseMapStrict(ccStr);
        long mekId = cc.getLong("mekid");
        String kname = Utils.buildKeyname(dbConnection, username, teeContext.getDbname(), null, tblName, colName);

        JsonMap dekInsertReq = new JsonMap();
        dekInsertReq.put("request_type", MessageTypes.INSERT_DEK);
        dekInsertReq.put("keyname", kname);
        dekInsertReq.put("encrypted_dek", cc.getString("encrypted_dek"));
        dekInsertReq.put("mekid", mekId);
        dekInsertReq.put("dekid", cc.getLong("dekid"));
        dekInsertReq.put("groupid", cc.getString("groupid"));
        dekInsertReq.put("group_auth", cc.getString("group_auth"));
        dekInsertReq.put("algorithm", cc.getInt("algorithm"));
        dekInsertReq.put("policy", cc.getInt("policy"));
        dekInsertReq.put("flags", cc.getInt("flags"));
        try {
            byte[] rcvBytes = channel.send(dekInsertReq.toJsonString().getBytes(StandardCharsets.UTF_8));
            JsonMap retObj = parseEntry(new String(rcvBytes, StandardCharsets.UTF_8), false);
            assert(mekId == retObj.getLong("mekid"));
            return retObj.getLong("ctxid");
        } catch (Exception throwables) {
            throwables.printStackTrace();
            throw new EncdbException("insert dek entry failed");
        }
    }

    @Override
    public boolean importTableDataKeyArray(JsonArray dataKey) throws DataFormatException, NoSuchAlgorithmException {
        Iterator<JsonElement> iterator = dataKey.iterator();
        while (iterator.hasNext()) {
            JsonElement e = iterator.next();
            JsonMap obj = JsonUtils.toJsonMap(e);
            CipherContext cc = new CipherContext();
            if(!fillCipherCtx(cc, obj, true)) {
                throw new EncdbException("import data key failed");
            }
            String kName = obj.getString("keyname");
            // The key name splits into parts, of which index 0 is the user, 1 the database and 2
            // the schema, as used below.
            String[] nameArray = Utils.splitKeyname(kName);
            // offline mode: restore user/db names, tee type, cipher suite and column enc types from the key entry
            if(teeContext.getSdkMode() == Constants.SDKMode.Offline) {
                // In offline mode, the first entry seeds the username and database name; later
                // entries must match them, which is checked only with assertions enabled.
                if(teeContext.getUsername() == null || teeContext.getDbname() == null) {
                    teeContext.setUsername(nameArray[0]);
                    teeContext.setDbname(nameArray[1]);
                }else {
                    assert (teeContext.getUsername().equals(nameArray[0]));
                    assert (teeContext.getDbname().equals(nameArray[1]));
                }

                // The TEE type, and with it a new cipher suite, is taken from the first entry when
                // none is set yet. This changes what getTeeType and later DEK operations use.
                if(teeContext.getTeeType() == null) {
                    teeContext.setTeeType(OrdinalEnum.parseEnum(TeeType.class, obj.getString("tee_type")));
                    setCipherSuite(new CipherSuite(teeContext.getTeeType()));
                }else {
                    assert (teeContext.getTeeType().name().equals(obj.getString("tee_type")));
                }
                EncType type = OrdinalEnum.parseEnum(EncType.class, obj.getString("columnType"));
                String schemaName = null;
                // An empty schema part is stored as null, matching the null schema used when key
                // names are built elsewhere.
                if(nameArray[2] == null || nameArray[2].isEmpty()) {
                    schemaName = null;
                }else {
                    schemaName = nameArray[2];
                }
                // Recording the column type lets later schema-cache lookups work without querying
                // the database.
                teeContext.getSchemaCache().setColumnEncType(schemaName, obj.getString("tableName"), obj.getString("columnName"), type);
            }
            // Caching happens in every mode, replacing any context already cached under the same
            // key name.
            teeContext.getCipherContextCache().put(kName, cc);
        }
        return true;
    }
}
