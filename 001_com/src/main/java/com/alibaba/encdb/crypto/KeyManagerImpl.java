/*
 * Implements the key-manager operations of the encrypted-database client by turning each operation
 * into a JSON request with a request_type, sending it through a transport built on the JDBC
 * connection, and parsing the JSON reply. Data encryption keys (DEKs) are tracked as cipher
 * contexts. They are allocated, inserted, rotated, generated or fetched by key name or context id,
 * and cached in the shared CryptoBase object. The master encryption key (MEK) reaches the server
 * inside an envelope sealed with the server's public key. BCL records are signed locally and
 * checked when they are read back. The cipher suite, taken from the server info at construction or
 * from imported key data, supplies the TEE type and the hash, symmetric and asymmetric algorithms
 * used by these steps.
 */
package com.alibaba.encdb.crypto;

import com.alibaba.encdb.cipher.CCFlags;
import com.alibaba.encdb.cipher.CipherContext;
import com.alibaba.encdb.cipher.CipherDek;
import com.alibaba.encdb.cipher.CipherSuite;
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
import com.alibaba.encdb.exception.EncdbException;
import com.alibaba.encdb.exception.NotImplementedException;
import com.alibaba.encdb.json.JsonArray;
import com.alibaba.encdb.json.JsonMap;
import com.alibaba.encdb.json.JsonUtils;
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
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.DataFormatException;

import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.RuntimeCryptoException;

/**
 * Uses the JDBC connection, MEK and cipher suite inherited from the base class. Every server
 * exchange goes through msgio, so all requests travel over that same database connection.
 */
public class KeyManagerImpl extends KeyManagerBase {
    /**
     * Transport wrapping the same JDBC connection given to the base class; send takes UTF-8 JSON
     * bytes and returns the reply bytes.
     */
    final private ConnectionTransport msgio;
    /**
     * Server description copied from the SDK at construction. It supplies the cipher suite, public
     * key, public key hash and TEE type used for sealing envelopes, hashing key ids and choosing
     * defaults.
     */
    private final ServerInfo serverInfo;

    /**
     * SDK object shared with the caller. It holds the context cache, schema cache, current MEK id
     * and user and database names, and several methods here read or update it.
     */
    final private CryptoBase crypto;

    public KeyManagerImpl(Connection dbConnection, byte[] mek, CryptoBase sdk) {
        // The base gets null as its third argument and the cipher suite is set just below, only
        // when server info is present. Otherwise the suite comes from the base until
        // importTableDataKeyArray sets one from an imported tee_type.
        super(dbConnection, mek, null);
        msgio = new ConnectionTransport(dbConnection);
        crypto = sdk;
        serverInfo = sdk.serverInfo;
        if (serverInfo != null) {
            super.setCipherSuite(serverInfo.getCipherSuite());
        }
    }

    /**
     * Sends one of three requests for a key name. A given newAlgo yields an algorithm change and
     * newDekBytes is then ignored; given newDekBytes yield a rotation that supplies the new DEK;
     * when both are null a bare rotation request is sent. The reply array goes to
     * crypto.updateCache, and the result is true only if that array is non-empty. SQL, algorithm
     * and crypto failures are printed and give false; runtime exceptions, such as those from
     * allocateDekEntry, propagate.
     */
    public boolean updateDekEntryKeyOrAlgo(String kname, long mekId, CipherContext oldcc,
                                           byte[] newDekBytes, Constants.EncAlgo newAlgo) throws RuntimeException {
        assert oldcc != null;

        JsonMap req = new JsonMap();
        req.put("keyname", kname);
        try {
            if (newAlgo != null) {
                req.put("request_type", MessageTypes.CHANGE_DEK_ALGORITHM);
                req.put("algorithm", newAlgo.getVal());
            } else {
                req.put("request_type", MessageTypes.ROTATE_DEK);
                if (newDekBytes != null) {
                    // A fresh dek id is allocated first because both the DEK ciphertext and the
                    // group auth below take that id as input.
                    JsonMap dekEntry = allocateDekEntry(mekId);
                    assert dekEntry != null;
                    long dekId = dekEntry.getLongValue("dekid");
                    // The rotated key keeps the old context's group, so the group auth is
                    // recomputed from the existing group id paired with the new dek id.
                    String grpId = oldcc.grpId;

                    // The new DEK is encrypted under this manager's MEK with the suite's symmetric
                    // algorithm, and the dek id is passed into that encryption.
                    byte[] dekCipher = CipherDek.encryptWithDekId(cipherSuite.getSymmAlgo(),
                            this.mek, newDekBytes, dekId);
                    req.put("encrypted_dek", Utils.bytesTobase64(dekCipher));

                    // group id bytes followed by the dek id
                    ByteBuffer bb = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN);
                    // The 24-byte buffer holds the 16 bytes of a UUID followed by the 8-byte
                    // little-endian dek id. The byte order matters because the auth value is
                    // computed over exactly these bytes.
                    bb.put(Utils.uuidStringToBytes(grpId));
                    bb.putLong(dekId);
                    req.put("group_auth", computeGAuth(bb.array()));

                    req.put("dekid", dekId);
                }
            }
            // The reply is parsed as an array of context entries rather than a single object,
            // since the cache update takes the whole array.
            byte [] rcvBytes = msgio.send(req.toJSONString().getBytes(StandardCharsets.UTF_8));
            JsonArray objects = JsonUtils.parseArray(new String(rcvBytes, StandardCharsets.UTF_8));
            crypto.updateCache(kname, objects);
            return objects.size() > 0;
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (CryptoException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Changes only the flags and/or policy of the existing context oldcc.cid, and leaves a null
     * flag or policy out of the request. The server's reply entry is applied to oldcc in place, so
     * the caller's object shows the new attributes. The result is false only when the exchange
     * raises SQLException.
     */
    public boolean updateDekEntryAttribute(String kName, long mekId, CipherContext oldcc, CCFlags flag, Policy policy) {
        assert oldcc != null;
        JsonMap req = new JsonMap();
        req.put("request_type", MessageTypes.UPDATE_CC_ATTRIBUTES);
        req.put("ctxid", oldcc.cid);
        if (flag != null) {
            req.put("flags", flag.getVal());
        }
        if (policy != null) {
            req.put("policy", policy.getVal());
        }

        try {
            byte[] rcvBytes = msgio.send(req.toJSONString().getBytes(StandardCharsets.UTF_8));
            JsonMap ccEntry = getSingleObjectOrNull(new String(rcvBytes, StandardCharsets.UTF_8), false);
            assert ccEntry != null;
            oldcc.update(ccEntry);
            return true;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Synchronized so that dek id allocation, encryption and insertion run as one step per manager
     * instance. Algorithm, policy and flags are copied from cc, so cc must have all three set. On
     * success cc is filled with the ids, group auth and base64 ciphertext, and the server's
     * context id is returned. A SQL failure becomes EncdbException.
     */
    @Override
    public synchronized long insertDekEntry(String kname, long mekId, byte[] newDekBytes, CipherContext cc) throws CryptoException, NoSuchAlgorithmException {
        JsonMap dekEntry = allocateDekEntry(mekId);
        assert dekEntry != null;
        long dekId = dekEntry.getLongValue("dekid");
        // Each inserted DEK starts a new random group, unlike rotation, which keeps the old
        // context's group id.
        String grpId = UUID.randomUUID().toString();
        byte[] dekCipher = CipherDek.encryptWithDekId(cipherSuite.getSymmAlgo(),
                this.mek, newDekBytes, dekId);

        // group id bytes followed by the dek id
        ByteBuffer bb = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN);
        bb.put(Utils.uuidStringToBytes(grpId));
        bb.putLong(dekId);
        String gAuth = computeGAuth(bb.array());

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
            byte[] rcvBytes = msgio.send(dekInsertReq.toJSONString().getBytes(StandardCharsets.UTF_8));
            JsonMap retObj = getSingleObjectOrNull(new String(rcvBytes, StandardCharsets.UTF_8), false);
            // These asserts run only when the JVM has assertions enabled; otherwise the ids in the
            // reply are not compared.
            assert dekId == retObj.getIntValue("dekid");
            assert mekId == retObj.getLongValue("mekid");
            cc.dekId = dekId;
            cc.mekId = mekId;
            cc.grpId = grpId;
            cc.gAuth = gAuth;
            cc.encryptedDek = Utils.bytesTobase64(dekCipher);
            return retObj.getLongValue("ctxid");
        } catch (SQLException e) {
            e.printStackTrace();
            throw new EncdbException("insert dek entry failed");
        }
    }

    /**
     * Throws EncdbException when the exchange fails.
     */
    @Override
    public JsonMap allocateDekEntry(long mekId) {
        JsonMap dekEntry = null;
        JsonMap req = new JsonMap();
        req.put("request_type", MessageTypes.ALLOCATE_DEK_ID);
        req.put("mekid", mekId);
        try {
            byte[] rcvBytes = msgio.send(req.toJSONString().getBytes(StandardCharsets.UTF_8));
            dekEntry = getSingleObjectOrNull(new String(rcvBytes, StandardCharsets.UTF_8), false);
        } catch (SQLException e) {
            throw new EncdbException("allocate dek entry failed", e);
        }
        return dekEntry;
    }

    @Override
    public boolean getCipherCtxByCid(long mekId, long cid, CipherContext cc)  {
        JsonMap req = new JsonMap();
        req.put("request_type", MessageTypes.GET_CC_BY_ID);
        req.put("ctxid", cid);
        try {
            byte[] rcvBytes = msgio.send(req.toJSONString().getBytes(StandardCharsets.UTF_8));
            JsonMap obj = getSingleObjectOrNull(new String(rcvBytes, StandardCharsets.UTF_8), false);
            return getCipherCtxJson(cc, obj, true);

        } catch (SQLException e) {
            e.printStackTrace();
        } catch (DataFormatException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean getCipherCtxByKName(String kname, CipherContext cc, boolean decryptDek) {
        JsonMap req = new JsonMap();
        req.put("request_type", MessageTypes.GET_CC_BY_KEYNAME);
        req.put("keyname", kname);

        try {
            byte[] rcvBytes = msgio.send(req.toJSONString().getBytes(StandardCharsets.UTF_8));
            JsonMap obj = getSingleObjectOrNull(new String(rcvBytes, StandardCharsets.UTF_8), true);
            if(obj == null) {
                return false;
            }
            return getCipherCtxJson(cc, obj, decryptDek);
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            throw new EncdbException("getDEKByKName", e);
        } catch (DataFormatException e) {
            throw new EncdbException("getDEKByKName", e);
        }
        return false;
    }

    @Override
    public void importDekEntry(CipherContext cc) {
        throw new NotImplementedException();
    }

    /*
     * Looks up the mekid of each user name, registering a new random one when none exists.
     */
    @Override
    public long[] getUserIds(String[] userName) {
        if (userName == null) return null;
        long[] mekIdList = new long[userName.length];

        final String sqlCmd = "select mekid from encdb_internal_mek_auth_table where username=?";
        try (PreparedStatement stmt = dbConnection.prepareStatement(sqlCmd)) {
            for (int i = 0; i < userName.length; i++) {
                String uName = userName[i];
                stmt.setString(1, uName);
                ResultSet rs = stmt.executeQuery();
                if (rs.next()) {
                    mekIdList[i] = rs.getLong(1);
                } else {
                    // A new MEK id is any random 64-bit value, negative ones included. It is
                    // registered with the default cipher suite for the server's TEE type and an
                    // empty string as the last argument.
                    long mekId = new SecureRandom().nextLong();
                    insertMekAuthEntry(mekId, uName, CipherSuite.getDefaultCipherSuiteByTeeType(serverInfo.getTeeType()), "");
                    mekIdList[i] = mekId;
                }
            }
        } catch (SQLException ex) {
            throw new EncdbException("Send/recv message via '" + sqlCmd + "' fail.", ex);
        }
        return mekIdList;
    }

    @Override
    public synchronized boolean genDekEntry(String kName, long mekId, CipherContext cc, boolean decryptDek) {
            JsonMap req = new JsonMap();
            req.put("request_type", MessageTypes.GENERATE_DEK);
            req.put("keyname", kName);
            req.put("algorithm", cc.alg.getVal());
            req.put("policy", cc.policy.getVal());
            req.put("flags", cc.flags.getVal());

        try {
            byte[] rcvBytes = msgio.send(req.toJSONString().getBytes(StandardCharsets.UTF_8));
            JsonMap obj = getSingleObjectOrNull(new String(rcvBytes, StandardCharsets.UTF_8), false);
            return getCipherCtxJson(cc, obj, decryptDek);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (DataFormatException e) {
            e.printStackTrace();
        }
        return false;
    }

    //add for generate key entry by specifying mekId
    private synchronized boolean genDekEntryBySpecifyMekId(String keyName, long mekId, CipherContext cc) {
        JsonMap req = new JsonMap();
        req.put("request_type", MessageTypes.GENERATE_DEK);
        req.put("keyname", keyName);
        req.put("mekid", mekId);
        req.put("algorithm", cc.alg.getVal());
        req.put("policy", cc.policy.getVal());
        req.put("flags", cc.flags.getVal());
        try {
            byte[] rcvBytes = msgio.send(req.toJSONString().getBytes(StandardCharsets.UTF_8));
            JsonMap obj = getSingleObjectOrNull(new String(rcvBytes, StandardCharsets.UTF_8), false);
            return getCipherCtxJson(cc, obj, false);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (DataFormatException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Requests the enclave public key and quote with the caller's user data in the request.
     * Returns the parsed reply, or null if the exchange raises SQLException.
     */
    JsonMap getQuote(String userData) throws RuntimeException {
        JsonMap req = new JsonMap();
        req.put("request_type", MessageTypes.GET_ENCLAVE_PUBLIC_KEY);
        req.put("user_data", userData);

        try {
            byte[] rcvBytes = msgio.send(req.toJSONString().getBytes(StandardCharsets.UTF_8));
            return JsonUtils.parseObject(new String(rcvBytes, StandardCharsets.UTF_8));
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Forwards a quote together with its user and enclave data for verification by the server.
     * Returns the parsed reply object, or null on SQLException.
     */
    JsonMap doVerifyQuote(String quote_base64, String user_data, String enclave_data) throws RuntimeException {
        JsonMap req = new JsonMap();
        req.put("request_type", MessageTypes.VERIFY_QUOTE);
        req.put("quote", quote_base64);
        req.put("user_data", user_data);
        req.put("enclave_data", enclave_data);

        try {
            byte[] rcvBytes = msgio.send(req.toJSONString().getBytes(StandardCharsets.UTF_8));
            return JsonUtils.parseObject(new String(rcvBytes, StandardCharsets.UTF_8));
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void registerCertificate(String privateKeyPemString, String publicKeyPemString) throws RuntimeException {
        CipherSuite cipherSuite = this.serverInfo.cipherSuite;
        String pukid = Utils.bytesTobase64(HashUtil.hash(cipherSuite.getHashAlgo(), publicKeyPemString.getBytes(StandardCharsets.UTF_8)));
        byte[] toBeSignedBytes = null;
        // The buffer size is exact: for a 44-character pukid it is 8 + 44 = 52 bytes, filled by
        // putLong and then put.
        ByteBuffer bb = ByteBuffer.allocate(Long.BYTES + pukid.getBytes(StandardCharsets.UTF_8).length).order(ByteOrder.LITTLE_ENDIAN);
        bb.putLong(this.crypto.mekId);
        bb.put(pukid.getBytes(StandardCharsets.UTF_8));
        toBeSignedBytes = bb.array();
        byte[] privateSig = SignUtil.sign(cipherSuite.getAsymmAlgo(), privateKeyPemString, toBeSignedBytes);
        byte[] mekSig = SignUtil.signHmac(cipherSuite.getHashAlgo(), this.crypto.keyStore.getMek(), toBeSignedBytes);
        JsonMap requestJson = new JsonMap();
        requestJson.put("request_type", MessageTypes.REGISTER_CERTIFICATE);
        requestJson.put("mekid", this.crypto.mekId);
        requestJson.put("pukid", pukid);
        requestJson.put("public_key", publicKeyPemString);
        requestJson.put("private_sig", Utils.bytesTobase64(privateSig));
        requestJson.put("mek_sig", Utils.bytesTobase64(mekSig));
        try {
            msgio.send(requestJson.toJSONString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            throw new EncdbException("issue BCL failed \n" + requestJson.toJSONString(), e);
        }
    }

    /**
     * Validates one stored BCL row and returns its embedded body string. The row columns and the
     * parsed body must agree on serial number and on both public key ids, and the body version
     * must be 1. The SDK's MEK id must equal the row's issuer or subject MEK id. Each public key
     * must hash to its stated id.
     */
    private String getBclBodyFromBlob(JsonMap bclBlobJson, String issuer_pukid, String subject_pukid) {
        JsonMap bclBodyJson = JsonUtils.parseObject(bclBlobJson.getString("bcl"));

        // check BCL information filled in database match exactly with the BCL inside BCL
        if (!bclBlobJson.getString("serial_num").equals(bclBodyJson.getString("serial_num"))) {
            throw new EncdbException("serialNumber not match");
        }
        if (bclBodyJson.getIntValue("version") != 1) {
            throw new EncdbException("version not match");
        }
        if (!(issuer_pukid.equals(bclBlobJson.getString("issuer_pukid")) &&
                issuer_pukid.equals(bclBodyJson.getString("issuer_pukid")) &&
                subject_pukid.equals(bclBlobJson.getString("subject_pukid")) &&
                subject_pukid.equals(bclBodyJson.getString("subject_pukid")) &&
                (this.crypto.mekId == bclBlobJson.getLongValue("issuer_mekid") ||
                        this.crypto.mekId == bclBlobJson.getLongValue("subject_mekid")))) {
            throw new EncdbException("IDs not match");
        }

        // check public key hash belongs to public key
        HashAlgo hashAlg = this.serverInfo.cipherSuite.getHashAlgo();
        if (!(HashUtil.hash(hashAlg, bclBlobJson.getString("issuer_puk")).equals(bclBlobJson.getString("issuer_pukid")) &&
                HashUtil.hash(hashAlg, bclBlobJson.getString("subject_puk")).equals(bclBlobJson.getString("subject_pukid")))) {
            throw new EncdbException("public key id not match with that computed from public key");
        }

        // check signatures
        boolean hasIssuerSig = bclBlobJson.containsKey("issuer_sig") && !bclBlobJson.getString("issuer_sig").isEmpty();
        boolean hasSubjectSig = bclBlobJson.containsKey("subject_sig") && !bclBlobJson.getString("subject_sig").isEmpty();
        if (!hasIssuerSig && !hasSubjectSig) {
            throw new EncdbException("BCL carries no signature");
        }
        if (hasIssuerSig &&
                !SignUtil.verify(bclBlobJson.getString("issuer_puk"), Utils.base64ToBytes(bclBlobJson.getString("issuer_sig")),
                        bclBlobJson.getString("bcl").getBytes(StandardCharsets.UTF_8))) {
            throw new EncdbException("verify issuer signature failed");
        }
        if (hasSubjectSig &&
                !SignUtil.verify(bclBlobJson.getString("subject_puk"), Utils.base64ToBytes(bclBlobJson.getString("subject_sig")),
                        bclBlobJson.getString("bcl").getBytes(StandardCharsets.UTF_8))) {
            throw new EncdbException("verify subject signature failed");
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
            byte[] rcvBytes = msgio.send(requestJson.toJSONString().getBytes(StandardCharsets.UTF_8));
            JsonArray bclBlobJsonArray = JsonUtils.parseArray(new String(rcvBytes, StandardCharsets.UTF_8));
            List<String> bclBodyJsonStringList = new ArrayList<>();
            bclBlobJsonArray.forEach(entry -> bclBodyJsonStringList.add(getBclBodyFromBlob(JsonUtils.toJsonMap(entry), issuer_pukid, subject_pukid)));
            return bclBodyJsonStringList;
        } catch (Exception e) {
            e.printStackTrace();
            throw new EncdbException("get BCL blob info failed \n" + requestJson.toJSONString(), e);
        }
    }

    @Override
    public String issueBCL(String bclBodyJsonString, String publicKeyPemString, String privateKeyPemString, boolean isIssuer) {
        JsonMap bclBodyJson = JsonUtils.parseObject(bclBodyJsonString);
        if (!bclBodyJson.containsKey("version")) {
            bclBodyJson.put("version", 1);
        }
        if (!bclBodyJson.containsKey("serial_num") || bclBodyJson.getString("serial_num").isEmpty()) {
            bclBodyJson.put("serial_num", UUID.randomUUID().toString());
        }
        bclBodyJsonString = bclBodyJson.toJSONString();

        JsonMap requestJson = new JsonMap();
        requestJson.put("request_type", MessageTypes.ISSUE_BCL);
        requestJson.put("version", bclBodyJson.getString("version"));
        requestJson.put("serial_num", bclBodyJson.getString("serial_num"));
        requestJson.put("issuer_pukid", bclBodyJson.getString("issuer_pukid"));
        requestJson.put("subject_pukid", bclBodyJson.getString("subject_pukid"));
        requestJson.put("bcl", bclBodyJsonString);

        byte[] sig = SignUtil.sign(this.serverInfo.cipherSuite.getAsymmAlgo(), privateKeyPemString,
                bclBodyJsonString.getBytes(StandardCharsets.UTF_8));

        //check
        String pukid = HashUtil.hash(this.serverInfo.cipherSuite.getHashAlgo(), publicKeyPemString);
        if (isIssuer) {
            if (!pukid.equals(bclBodyJson.getString("issuer_pukid"))) {
                throw new EncdbException("issuer public key id not match with that computed from public key");
            }
            requestJson.put("issuer_sig", Utils.bytesTobase64(sig));
        } else {
            if (!pukid.equals(bclBodyJson.getString("subject_pukid"))) {
                throw new EncdbException("subject public key id not match with that computed from public key");
            }
            requestJson.put("subject_sig", Utils.bytesTobase64(sig));
        }

        try {
            msgio.send(requestJson.toJSONString().getBytes(StandardCharsets.UTF_8));
            return bclBodyJsonString;
        } catch (Exception e) {
            e.printStackTrace();
            throw new EncdbException("issue BCL failed \n" + requestJson.toJSONString(), e);
        }
    }

    @Override
    public String revokeBCL(String brlBodyJsonString, String publicKeyPemString, String privateKeyPemString) {
        JsonMap brlBodyJson = JsonUtils.parseObject(brlBodyJsonString);
        if (!brlBodyJson.containsKey("version")) {
            brlBodyJson.put("version", 1);
        }
        brlBodyJsonString = brlBodyJson.toJSONString();

        JsonMap requestJson = new JsonMap();
        requestJson.put("request_type", MessageTypes.REVOKE_BCL);
        requestJson.put("serial_num", UUID.randomUUID().toString());
        requestJson.put("pukid", HashUtil.hash(this.serverInfo.cipherSuite.getHashAlgo(), publicKeyPemString));
        requestJson.put("brl", brlBodyJsonString);
        byte[] sig = SignUtil.sign(this.serverInfo.cipherSuite.getAsymmAlgo(), privateKeyPemString,
                brlBodyJsonString.getBytes(StandardCharsets.UTF_8));
        requestJson.put("private_sig", Utils.bytesTobase64(sig));

        try {
            msgio.send(requestJson.toJSONString().getBytes(StandardCharsets.UTF_8));
            return brlBodyJsonString;
        } catch (Exception e) {
            e.printStackTrace();
            throw new EncdbException("revoke BCL failed \n" + requestJson.toJSONString(), e);
        }
    }

    /**
     * Always throws NotImplementedException.
     */
    public void issueACL(byte[] aclJsonBytes) throws RuntimeException {
        throw new NotImplementedException();
    }

    /**
     * Builds the JSON plaintext of an envelope, seals it to the server public key with the current
     * cipher suite, and returns base64 of the sealed bytes. Each key or list field is included
     * only when non-null, while expire is always present. mek, old_mek and acl_list are stored as
     * base64 text; kms_mek is put as the byte array itself.
     */
    public String getEnvelopeString(Long mekId, byte[] mek, int expire, byte[] oldMek, byte[] kmsMek, byte[] aclList) throws CryptoException, DataFormatException, IOException {
        JsonMap envObj = new JsonMap();
        if (mek != null) {
            envObj.put("mek", Utils.bytesTobase64(mek));
        }
        if (oldMek != null) {
            envObj.put("old_mek", Utils.bytesTobase64(oldMek));
        }
        if(kmsMek != null) {
            envObj.put("kms_mek", kmsMek);
        }
        if (aclList != null) {
            envObj.put("acl_list", Utils.bytesTobase64(aclList));
        }

        envObj.put("expire", expire);
        byte[] rawData = envObj.toJSONString().getBytes(StandardCharsets.UTF_8);

        Envelope env = new Envelope(rawData);
        env.setCipherSuite(cipherSuite);

        return Utils.bytesTobase64(env.seal(serverInfo.getPublicKey()).getBytes());
    }

    /**
     * Publishes an ACL list by sending the current MEK in a PROVISION_MEK envelope with expire 1
     * and the given bytes as acl_list. Any failure becomes EncdbException, so the method either
     * returns true or throws.
     */
    public boolean importSealedAclInfo(byte[] data) {
        JsonMap req = new JsonMap();
        req.put("request_type", MessageTypes.PROVISION_MEK);
        req.put("cipher_suite", serverInfo.getCipherSuite().toString());
        try {
            req.put("envelope", getEnvelopeString(null, getMek(), 1, null, null, data));
            req.put("public_key_hash", serverInfo.getPublicKeyHash());
            // Publish the envelop now.
            msgio.send(req.toJSONString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new EncdbException("", ex);
        }

        return true;
    }

    @Override
    public boolean provisionOrUpdateMek(Long mekId, byte[] mek, byte[] oldMek, boolean bUpdate, Constants.Stateless expire, boolean encrypted) throws Exception {
        if (!encrypted && mek.length != 16) {
            throw new RuntimeCryptoException("master encryption key(mek) should be 16-bytes long");
        }

        if (encrypted) {
            if(bUpdate) {
                throw new RuntimeCryptoException("not support update with encryption");
            }

            if(mekId == null) {
                throw new RuntimeCryptoException("import encryption mek must with mekId");
            }
        }

        if (bUpdate && encrypted) {
            throw new RuntimeCryptoException("master encryption key(mek) not support update with encryption");
        }

        // expire.getVal() becomes the envelope's expire value. For encrypted input it has no
        // effect, because the bytes are sent as they are.
        JsonMap req = getEnvelopSealedMekObj(mekId, mek, oldMek, bUpdate, expire.getVal(), encrypted, null, null);
        msgio.send(req.toJSONString().getBytes(StandardCharsets.UTF_8));
        if(mekId == null && !encrypted) {
            // also keep the mek locally
            this.mek = mek;
        }
        return true;
    }

    /*
     * Builds the MEK import/update request carrying a sealed (or already encrypted) envelope.
     */
    public JsonMap getEnvelopSealedMekObj(Long mekid, byte[] mek, byte[] oldMek, boolean bUpdate, int expire, boolean encrypted, byte[] kmsMek, byte[] aclList) throws CryptoException, DataFormatException, IOException {
        JsonMap req = new JsonMap();
        if (bUpdate) {
            req.put("request_type", MessageTypes.UPDATE_MEK);
            assert oldMek != null;
        } else {
            req.put("request_type", MessageTypes.PROVISION_MEK);
        }
        req.put("cipher_suite", serverInfo.getCipherSuite().toString());
        if (encrypted) {
            req.put("envelope", Utils.bytesTobase64(mek));
        } else {
            req.put("envelope", getEnvelopeString(null, mek, expire, oldMek, kmsMek, aclList));
        }
        req.put("public_key_hash", serverInfo.getPublicKeyHash());
        if(mekid != null) {
            req.put("mekid", mekid);
        }
        return req;
    }

    /**
     * Sends KMS-provided data as kms_mek inside an envelope that also carries the current MEK with
     * expire 1. Returns true or throws EncdbException.
     */
    public boolean importMekFromKms(byte[] data) {
        JsonMap req = new JsonMap();
        req.put("request_type", MessageTypes.IMPORT_KMS_MEK);
        req.put("cipher_suite", serverInfo.getCipherSuite().toString());
        try {
            req.put("envelope", getEnvelopeString(null, getMek(), 1, null, data, null));
            req.put("public_key_hash", serverInfo.getPublicKeyHash());
            // Publish the envelop now.
            msgio.send(req.toJSONString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new EncdbException("", ex);
        }

        return true;
    }

    @Override
    public TeeType getTeeType() {
        return this.cipherSuite.getTeeType();
    }

    @Override
    public JsonMap getEnclavePublicKey(String requestId, String userData) {
        JsonMap pukObj = new JsonMap();
        TeeType backendTeeType = cipherSuite.getTeeType();

        switch (backendTeeType) {
            case IntelSGX2:
            case MOCK:
            case FPGA_SMX:
            case HSM_MEK:{
                JsonMap quoteInfo = getQuote(userData);

                JsonMap platformPubKey = new JsonMap();
                platformPubKey.put("EncryptPublicKeyType", "RSA");
                platformPubKey.put("EncryptPublicKeyPem", quoteInfo.getString("public_key"));
                platformPubKey.put("SignPublicKeyType", "");
                platformPubKey.put("SignPublicKeyPem", "");
                pukObj.put("PlatformPublicKey", platformPubKey);

                pukObj.put("PublicKeyRaType", "SGX-DCAP");
                pukObj.put("PublicKeyRaBase64", quoteInfo.getString("quote"));
                pukObj.put("QuoteBase64", quoteInfo.getString("quote"));
                pukObj.put("enclave_data", quoteInfo.getString("enclave_data"));
            }
            break;
            default:
                throw new EncdbException(String.format("backend teeType=%s not supported", backendTeeType.name()));
        }

        return pukObj;
    }

    @Override
    public JsonMap verifyQuote(String quote_base64, String user_data, String enclave_data) {
        TeeType backendTeeType = cipherSuite.getTeeType();
        switch (backendTeeType) {
            case IntelSGX2:{
                return doVerifyQuote(quote_base64, user_data, enclave_data);
            }
            default:
                throw new EncdbException(String.format("backend teeType=%s not supported", backendTeeType.name()));
        }
    }

    @Override
    public JsonArray getOrGenerateTableDataKey(String tblName, boolean decryptDek) throws EncdbException {
        return getOrGenerateTableDataKey(null, tblName, decryptDek);
    }

    @Override
    public JsonArray getOrGenerateTableDataKey(String schemaName, String tblName, boolean decryptDek) throws EncdbException {
        Map<String, EncType> colMap = crypto.schemaCache.getAllEncColumnNames(schemaName, tblName, dbConnection);
        JsonArray entryJsonArray = new JsonArray();

        colMap.forEach((colName, type) -> {
            if (type == EncType.enc_unknown) {
                return;
            }
            // check whether we already have this key
            String kName = Utils.buildKeyname(dbConnection, crypto.username, crypto.dbname, null, tblName, colName);
            CipherContext cc = new CipherContext();
            if (!getCipherCtxByKName(kName, cc, false)) {
                cc.flags = Utils.getCCFlag(type, crypto.encScheme);
                cc.alg = crypto.algo;
                cc.policy = Policy.DEFAULT;
                if (!genDekEntry(kName, crypto.mekId, cc, false)) {
                    throw new EncdbException("get or generate table data key failed");
                }
            }

            // Table, TEE type, key name, column type and column name are added to the context's
            // internal JSON; these are the fields importTableDataKeyArray reads back.
            JsonMap obj = cc.toJsonObjectInternal();
            obj.put("tableName", tblName);
            obj.put("tee_type", this.cipherSuite.getTeeType().name());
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
            byte[] rcvBytes = msgio.send(formatKeynameReq.toJSONString().getBytes(StandardCharsets.UTF_8));
            return new String(rcvBytes, StandardCharsets.UTF_8);
        } catch (SQLException e) {
            e.printStackTrace();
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
            byte[] rcvBytes = msgio.send(searchKeynameReq.toJSONString().getBytes(StandardCharsets.UTF_8));
            return new String(rcvBytes, StandardCharsets.UTF_8);
        } catch (SQLException e) {
            e.printStackTrace();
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
            byte[] rcvBytes = msgio.send(dekCopyKeynameReq.toJSONString().getBytes(StandardCharsets.UTF_8));
            return new String(rcvBytes, StandardCharsets.UTF_8);
        } catch (SQLException e) {
            e.printStackTrace();
            throw new EncdbException("dekCopyKeyname failed");
        }
    }

    @Override
    public JsonArray getOrGenerateDekByKNameAndSpecifyMekId(String userName, String dbName, String schemaName, String tblName, String colName, long mekId, Constants.EncAlgo encAlgo, Policy policy, CCFlags ccFlags) throws EncdbException {
        JsonArray entryJsonArray = new JsonArray();
        String keyName = Utils.buildKeyname(null, userName, dbName, schemaName, tblName, colName);
        CipherContext cc = new CipherContext();
        if (!getCipherCtxByKName(keyName, cc, false)) {
            cc.flags = ccFlags;
            cc.alg = encAlgo;
            cc.policy = policy;
            if (!genDekEntryBySpecifyMekId(keyName, mekId, cc)) {
                throw new EncdbException("get or generate table data key failed");
            }
        }

        JsonMap obj = cc.toJsonObjectInternal();
        obj.put("tableName", tblName);
        obj.put("tee_type", this.cipherSuite.getTeeType().name());
        obj.put("keyname", keyName);
        entryJsonArray.add(obj);

        return entryJsonArray;
    }

    @Override
    public boolean importMasterEncryptionKey(byte[] data, boolean encrypted) throws EncdbException {
      return importMasterEncryptionKey(data,  encrypted,  Constants.Stateless.SessionExpire);
    }

    @Override
    public boolean importMasterEncryptionKey(byte[] data, boolean encrypted, Constants.Stateless expire)
            throws EncdbException {
        return importMasterEncryptionKey(null,data,  encrypted,  expire);
    }

    @Override
    public boolean importMasterEncryptionKey(Long mekid, byte[] data, boolean encrypted, Constants.Stateless expire)
                throws EncdbException {
       try {
          return provisionOrUpdateMek(mekid, data, null, false, expire, encrypted);
       } catch (Exception e) {
          e.printStackTrace();
          throw new EncdbException("",e);
       }
    }

    @Override
    public boolean updateMasterEncryptionKey(byte[] newRootKey, byte[] oldMek) throws Exception {
      return updateMasterEncryptionKey(null,newRootKey,oldMek);
    }

    @Override
    public boolean updateMasterEncryptionKey(Long mekid, byte[] newRootKey, byte[] oldMek) throws Exception {
        return provisionOrUpdateMek(mekid, newRootKey, oldMek, true, this.crypto.statelessMode, false);
    }

    @Override
    public String importTableDataKey(String schemaName, String tblName, String colName, byte[] key) {
        if (key == null || key.length != 16) {
            throw new EncdbException("invalid key");
        }
        String kName = Utils.buildKeyname(dbConnection, crypto.username, crypto.dbname, null, tblName, colName);
        EncType type = crypto.schemaCache.getEncType(schemaName, tblName, colName, dbConnection);
        if (type == EncType.enc_unknown) {
            System.err.printf("Warning! enc type unknown for given tblName=%s colName=%s", tblName, colName);
        }

        CipherContext cc = new CipherContext();
        if (getCipherCtxByKName(kName, cc, true)) {
            System.err.println("dek with the " + kName + " already exists");
            return null;
        }
        cc = crypto.insertCipherContext(type, kName, key);
        return cc.toJsonObject().toJSONString();
    }

    @Override
    public String getTableDataKey(String tblName, String colName) {
        return getTableDataKey(tblName, colName, true);
    }

    @Override
    public String getTableDataKey(String tblName, String colName, boolean decryptDek) {
        String kName = Utils.buildKeyname(dbConnection, crypto.username, crypto.dbname, null, tblName, colName);
        CipherContext retCC = crypto.ccCache.getCipherContextByKeyName(kName);
        if (retCC == null) {
            retCC = new CipherContext();
            if (getCipherCtxByKName(kName, retCC, decryptDek)) {
                crypto.ccCache.put(kName, retCC);
                assert retCC.rotated == 0;
            }
        }

        if (decryptDek && retCC.dek == null) {
            try {
                retCC.decryptAndStoreDek(cipherSuite, this.mek);
            } catch (DataFormatException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
        }
        return retCC.toJsonObject().toJSONString();
    }

    @Override
    public long importForeignTableDataKey(String username, String tblName, String colName, String ccStr) {
        JsonMap cc = JsonUtils.parseObject(ccStr);
        long mekId = cc.getLongValue("mekid");
        String kname = Utils.buildKeyname(dbConnection, username, crypto.dbname, null, tblName, colName);

        JsonMap dekInsertReq = new JsonMap();
        dekInsertReq.put("request_type", MessageTypes.INSERT_DEK);
        dekInsertReq.put("keyname", kname);
        dekInsertReq.put("encrypted_dek", cc.getString("encrypted_dek"));
        dekInsertReq.put("mekid", mekId);
        dekInsertReq.put("dekid", cc.getLongValue("dekid"));
        dekInsertReq.put("groupid", cc.getString("groupid"));
        dekInsertReq.put("group_auth", cc.getString("group_auth"));
        dekInsertReq.put("algorithm", cc.getIntValue("algorithm"));
        dekInsertReq.put("policy", cc.getIntValue("policy"));
        dekInsertReq.put("flags", cc.getIntValue("flags"));

        try {
            byte[] rcvBytes = msgio.send(dekInsertReq.toJSONString().getBytes(StandardCharsets.UTF_8));
            JsonMap retObj = getSingleObjectOrNull(new String(rcvBytes, StandardCharsets.UTF_8), false);
            assert mekId == retObj.getLongValue("mekid");
            return retObj.getLongValue("ctxid");
        } catch (SQLException e) {
            e.printStackTrace();
            throw new EncdbException("insert dek entry failed");
        }
    }

    @Override
    public boolean importTableDataKeyArray(JsonArray dataKey) throws DataFormatException, NoSuchAlgorithmException {
        for (Object o : dataKey) {
            JsonMap obj = JsonUtils.toJsonMap((JsonElement) o);
            CipherContext cc = new CipherContext();
            if (!getCipherCtxJson(cc, obj, true)) {
                throw new EncdbException("import data key failed");
            }
            String kName = obj.getString("keyname");
            String[] nameArray = Utils.splitKeyname(kName);
            if (crypto.sdkMode == Constants.SDKMode.Offline) {
                if (crypto.username != null && crypto.dbname != null) {
                    assert crypto.username.equals(nameArray[0]);
                    assert crypto.dbname.equals(nameArray[1]);
                } else {
                    crypto.username = nameArray[0];
                    crypto.dbname = nameArray[1];
                }
                if (crypto.teeType == null) {
                    crypto.teeType = OrdinalEnum.searchEnum(TeeType.class, obj.getString("tee_type"));
                    setCipherSuite(new CipherSuite(crypto.teeType));
                } else {
                    assert crypto.teeType.name().equals(obj.getString("tee_type"));
                }
                EncType type = OrdinalEnum.searchEnum(EncType.class, obj.getString("columnType"));
                // An empty or null schema part of the key name is stored in the schema cache as
                // null.
                String schemaName = nameArray[2] != null && !nameArray[2].isEmpty() ? nameArray[2] : null;
                crypto.schemaCache.put(schemaName, obj.getString("tableName"), obj.getString("columnName"), type);
            }
            crypto.ccCache.put(kName, cc);
        }
        return true;
    }
}
