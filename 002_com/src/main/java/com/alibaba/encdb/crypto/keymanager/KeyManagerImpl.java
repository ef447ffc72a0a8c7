/*
 * Implements a key-store client that turns each key operation into a JSON request, sends it over a
 * transport built on the KsConnection, and parses the reply. Most requests carry a request_type
 * and the connection's username. Replies either fill a CipherContext or are handed to the crypto
 * backend's key and cache structures. New client-side DEKs follow a fixed order: a DEK id is
 * allocated from the server, the DEK is encrypted under the MEK bound to that id, and a group auth
 * value is computed over the group uuid plus the id. MEK provisioning seals a JSON envelope with
 * the server's public key, and the BCL methods sign JSON bodies and check signed bodies fetched
 * from the server.
 */
package com.alibaba.encdb.crypto.keymanager;

import com.alibaba.encdb.cipher.CipherContext;
import com.alibaba.encdb.cipher.Policy;
import com.alibaba.encdb.cipher.CipherSuite;
import com.alibaba.encdb.cipher.CCFlags;
import com.alibaba.encdb.cipher.CipherDek;
import com.alibaba.encdb.cipher.Envelope;
import com.alibaba.encdb.cipher.HashAlgo;
import com.alibaba.encdb.common.Constants;
import com.alibaba.encdb.common.EncType;
import com.alibaba.encdb.common.HashUtil;
import com.alibaba.encdb.common.KsConnection;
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
import com.alibaba.encdb.transport.KsConnectionTransport;
import com.alibaba.encdb.transport.MessageTypes;
import com.google.gson.JsonElement;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.zip.DataFormatException;

import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.RuntimeCryptoException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Relies on KeyManagerBase for the mek and cipherSuite fields that the DEK encryption, envelope
 * sealing and tee-type checks below read.
 */
public class KeyManagerImpl extends KeyManagerBase {

    private static Logger logger = LoggerFactory.getLogger(KeyManagerImpl.class);
    /**
     * Every request in this class goes through this transport as UTF-8 JSON bytes. The reply is
     * decoded back as UTF-8.
     */
    private final Channel2 transport;
    private final ServerInfo serverInfo;

    /**
     * Supplies the server info, the current MEK id and MEK, the stateless mode, the SDK mode and
     * the caches that imported keys are written into.
     */
    private final CryptoBase cryptoTee;
    private final KsConnection ksConnection;

    /**
     * The cipher suite is copied from the backend's server info only when that info is present.
     * Without it, cipherSuite keeps whatever the base constructor set from null until
     * setCipherSuite is called, for example by importTableDataKeyArray in offline mode. Methods
     * that read serverInfo directly would fail on a null server info.
     */
    public KeyManagerImpl(KsConnection ksConnection, byte[] mek, CryptoBase cryptoTee, String username) {
        super(mek, null);
        this.ksConnection = ksConnection;
        this.transport = new KsConnectionTransport(ksConnection);
        this.cryptoTee = cryptoTee;
        this.serverInfo = cryptoTee.getServerInfo();
        if (this.serverInfo != null)
            super.setCipherSuite(this.serverInfo.getCipherSuite());
    }

    @Override
    public String getCurrentUsername() {
        return ksConnection.getUsername();
    }


    /**
     * Has three modes. A non-null newAlgo sends an algorithm-change request. Otherwise it sends a
     * rotate request, and if newDekBytes is also given, the client encrypts the new DEK itself and
     * attaches its id and group auth. The reply is a JSON array of key entries that is pushed into
     * the backend. The method returns true only if at least one entry came back. Any exception is
     * printed and gives false.
     */
    public boolean updateKey(String kname, long mekId, CipherContext oldcc, byte[] newDekBytes, Constants.EncAlgo newAlgo) throws RuntimeException {
        assert oldcc != null;
        JsonMap req = new JsonMap();

        req.put("username", ksConnection.getUsername());
        req.put("keyname", kname);

        try {
            if (newAlgo != null) {
                req.put("request_type", MessageTypes.CHANGE_DEK_ALGORITHM);
                req.put("algorithm", newAlgo.getVal());
            } else {
                req.put("request_type", MessageTypes.ROTATE_DEK);
                if (newDekBytes != null) {
                    // The DEK id is allocated before encryption because it is an input both to
                    // CipherDek.encrypt and to the group auth bytes.
                    JsonMap dekEntry = allocateDekEntry(mekId);
                    assert (dekEntry != null);
                    long dekId = dekEntry.getLong("dekid");
                    // Reuses the old context's group id, so the rotated DEK is authenticated as a
                    // member of the same group.
                    String grpId = oldcc.grpId;

                    // The DEK id is an input to the encryption, so this ciphertext is bound to
                    // exactly the id just allocated.
                    byte[] dekCipher = CipherDek.encryptWithDekId(cipherSuite.getCipherAlgo(), this.mek,
                            newDekBytes, dekId);
                    req.put("encrypted_dek", Utils.bytesTobase64(dekCipher));

                    // 16-byte group uuid followed by the dek id
                    ByteBuffer bb = ByteBuffer.allocate(8 + 4 + 4 + 8).order(ByteOrder.LITTLE_ENDIAN);
                    bb.put(Utils.uuidStringToBytes(grpId));
                    bb.putLong(dekId);
                    String gAuth = computeGroupAuth(bb.array());
                    req.put("group_auth", gAuth);
                    req.put("dekid", dekId);
                }
            }

            byte[] subreq = req.toJson().getBytes(StandardCharsets.UTF_8);
            byte[] rcvBytes = transport.sendRequest(subreq);
            JsonArray objects = JsonUtils.parseArray(new String(rcvBytes, StandardCharsets.UTF_8));
            // The backend's key entries for this key name are replaced or extended from the server
            // reply before the result is decided.
            cryptoTee.updateKeyEntries(kname, objects);
            return (objects.size() > 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Sends only the attributes that are non-null, so a null flag or policy leaves that attribute
     * unchanged on the server. The context is addressed by its ctxid alone. The returned single
     * entry is merged into oldcc. Any failure is printed and returns false, and in that case oldcc
     * is left as it was.
     */
    public boolean updateCipherContext(String kName, long mekId, CipherContext oldcc, CCFlags flag, Policy policy) {
        assert oldcc != null;

        JsonMap req = new JsonMap();
        req.put("request_type", MessageTypes.UPDATE_CC_ATTRIBUTES);
        req.put("username", ksConnection.getUsername());
        req.put("ctxid", oldcc.cid);
        if (flag != null) req.put("flags", flag.getVal());
        if (policy != null) req.put("policy", policy.getVal());

        try {
            byte[] subreq = req.toJson().getBytes(StandardCharsets.UTF_8);
            byte[] rcvBytes = transport.sendRequest(subreq);
            JsonMap ccEntry = parseEntry(new String(rcvBytes, StandardCharsets.UTF_8), false);
            assert (ccEntry != null);
            oldcc.update(ccEntry);
        } catch (Exception throwables) {
            throwables.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    public synchronized long insertDekEntry(String kname, long mekId, byte[] newDekBytes, CipherContext cc) throws CryptoException, NoSuchAlgorithmException {
        JsonMap dekEntry = allocateDekEntry(mekId);
        assert (dekEntry != null);
        long dekId = dekEntry.getLong("dekid");

        // A random UUID string is what uuidStringToBytes turns into the 16 group bytes used for
        // the auth value.
        String grpId = UUID.randomUUID().toString();

        byte[] dekCipher = CipherDek.encryptWithDekId(cipherSuite.getCipherAlgo(), this.mek,
                newDekBytes, dekId);
        // 16-byte group uuid followed by the dek id
        ByteBuffer bb = ByteBuffer.allocate(8 + 4 + 4 + 8).order(ByteOrder.LITTLE_ENDIAN);
        bb.put(Utils.uuidStringToBytes(grpId));
        bb.putLong(dekId);
        String gAuth = computeGroupAuth(bb.array());

        JsonMap dekInsertReq = new JsonMap();
        dekInsertReq.put("request_type", MessageTypes.INSERT_DEK);
        dekInsertReq.put("username", ksConnection.getUsername());
        dekInsertReq.put("keyname", kname);
        dekInsertReq.put("encrypted_dek", Utils.bytesTobase64(dekCipher));
        dekInsertReq.put("mekid", mekId);
        dekInsertReq.put("dekid", dekId);
        dekInsertReq.put("groupid", grpId);
        dekInsertReq.put("group_auth", gAuth);
        // Algorithm, policy and flags come from the caller's context, so cc.alg, cc.policy and
        // cc.flags must be set beforehand. A null value throws NullPointerException here, outside
        // the try.
        dekInsertReq.put("algorithm", cc.alg.getVal());
        dekInsertReq.put("policy", cc.policy.getVal());
        dekInsertReq.put("flags", cc.flags.getVal());

        try {
            byte[] subreq = dekInsertReq.toJson().getBytes(StandardCharsets.UTF_8);
            byte[] rcvBytes = transport.sendRequest(subreq);
            JsonMap retObj = parseEntry(new String(rcvBytes, StandardCharsets.UTF_8), false);

            // here update cc dekid/groupid ...
            assert (dekId == retObj.getInt("dekid"));
            assert (mekId == retObj.getLong("mekid"));
            // The context is updated only after the server reply has been parsed. A failed insert
            // therefore leaves cc untouched. The returned value is the server-assigned context id,
            // not the DEK id.
            cc.dekId = dekId;
            cc.mekId = mekId;
            cc.grpId = grpId;
            cc.gAuth = gAuth;
            cc.encryptedDek = Utils.bytesTobase64(dekCipher);
            return retObj.getLong("ctxid");
        } catch (Exception throwables) {
            throwables.printStackTrace();
        }
        throw new EncdbException("insert dek entry failed");
    }

    @Override
    public JsonMap allocateDekEntry(long mekId) {
        JsonMap dekEntry = null;
        JsonMap req = new JsonMap();
        req.put("request_type", MessageTypes.ALLOCATE_DEK_ID);
        req.put("username", ksConnection.getUsername());
        req.put("mekid", mekId);
        try {
            byte[] subreq = req.toJson().getBytes(StandardCharsets.UTF_8);
            byte[] rcvBytes = transport.sendRequest(subreq);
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
        req.put("username", ksConnection.getUsername());
        req.put("ctxid", cid);
        try {
            byte[] subreq = req.toJson().getBytes(StandardCharsets.UTF_8);
            byte[] rcvBytes = transport.sendRequest(subreq);
            JsonMap obj = parseEntry(new String(rcvBytes, StandardCharsets.UTF_8), false);
            return fillCipherCtx(cc, obj, true);
        } catch (Exception throwables) {
            throwables.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean getCipherCtxByKName(String kname, CipherContext cc, boolean decryptDek) {
        JsonMap req = new JsonMap();
        req.put("request_type", MessageTypes.GET_CC_BY_KEYNAME);
        req.put("username", ksConnection.getUsername());
        req.put("keyname", kname);
        try {
            byte[] subreq = req.toJson().getBytes(StandardCharsets.UTF_8);
            byte[] rcvBytes = transport.sendRequest(subreq);
            JsonMap obj = parseEntry(new String(rcvBytes, StandardCharsets.UTF_8), true);
            if(obj == null)
                return false;
            return fillCipherCtx(cc, obj, decryptDek);
        } catch (Exception throwables) {
            throwables.printStackTrace();
        }
        return false;
    }

    @Override
    public void importDekEntry(CipherContext cc) {
        throw new NotImplementedException();
    }

    @Override
    public synchronized boolean genDekEntry(String kName, long mekId, CipherContext cc, boolean decryptDek) {
        JsonMap req = new JsonMap();
        req.put("request_type", MessageTypes.GENERATE_DEK);
        req.put("username", ksConnection.getUsername());
        req.put("keyname", kName);
        req.put("algorithm", cc.alg.getVal());
        req.put("policy", cc.policy.getVal());
        req.put("flags", cc.flags.getVal());

        try {
            byte[] subreq = req.toJson().getBytes(StandardCharsets.UTF_8);
            byte[] rcvBytes = transport.sendRequest(subreq);
            logger.info(new String(rcvBytes, StandardCharsets.UTF_8));
            JsonMap obj = parseEntry(new String(rcvBytes, StandardCharsets.UTF_8), false);
            logger.info(obj.toJson());
            return fillCipherCtx(cc, obj, decryptDek);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Same request as genDekEntry but pinned to a given MEK id, and the DEK is never decrypted
     * into cc. It is synchronized on the same monitor as the other generate and insert methods.
     */
    private synchronized boolean createKeyWithMekId(String keyName, long mekId, CipherContext cc) {
        JsonMap req = new JsonMap();
        req.put("request_type", MessageTypes.GENERATE_DEK);
        req.put("username", ksConnection.getUsername());
        req.put("keyname", keyName);
        req.put("mekid", mekId);
        req.put("algorithm", cc.alg.getVal());
        req.put("policy", cc.policy.getVal());
        req.put("flags", cc.flags.getVal());

        try {
            byte[] subreq = req.toJson().getBytes(StandardCharsets.UTF_8);
            byte[] rcvBytes = transport.sendRequest(subreq);
            JsonMap obj = parseEntry(new String(rcvBytes, StandardCharsets.UTF_8), false);
            return fillCipherCtx(cc, obj, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns the parsed reply map; throws EncdbException if the request or parsing fails.
     */
    JsonMap getMekAuthEntry(String quote_data) throws RuntimeException {
        JsonMap req = new JsonMap();
        req.put("request_type", MessageTypes.GET_ENCLAVE_PUBLIC_KEY);
        req.put("username", ksConnection.getUsername());
        req.put("user_data", quote_data);

        try {
            byte[] subreq = req.toJson().getBytes(StandardCharsets.UTF_8);
            byte[] rcvBytes = transport.sendRequest(subreq);
            return JsonUtils.parseMap(new String(rcvBytes, StandardCharsets.UTF_8));
        } catch (Exception throwables) {
            throw new EncdbException("get mek auth entry failed", throwables);
        }
    }

    /**
     * Sends a quote with its user and enclave data for server-side verification. Unlike
     * getMekAuthEntry, a failure here is printed and returns null, so callers of verifyQuote must
     * handle a null map.
     */
    JsonMap attestQuote(String quote_base64, String user_data, String enclave_data) throws RuntimeException {
        JsonMap req = new JsonMap();
        req.put("request_type", MessageTypes.VERIFY_QUOTE);
        req.put("username", ksConnection.getUsername());
        req.put("quote", quote_base64);
        req.put("user_data", user_data);
        req.put("enclave_data", enclave_data);

        try {
            byte[] subreq = req.toJson().getBytes(StandardCharsets.UTF_8);
            byte[] rcvBytes = transport.sendRequest(subreq);
            return JsonUtils.parseMap(new String(rcvBytes, StandardCharsets.UTF_8));
        } catch (Exception throwables) {
            throwables.printStackTrace();
            return null;
        }
    }

    @Override
    public void registerCertificate(String privateKeyPemString, String publicKeyPemString) throws RuntimeException {
        CipherSuite cipherSuite = this.serverInfo.getCipherSuite();
        String pukid = Utils.bytesTobase64(HashUtil.hash(cipherSuite.getHashAlgo(),
                publicKeyPemString.getBytes(StandardCharsets.UTF_8)));

        byte[] toBeSignedBytes = null;
        ByteBuffer bb = ByteBuffer.allocate(8 + pukid.getBytes(StandardCharsets.UTF_8).length)
                .order(ByteOrder.LITTLE_ENDIAN);
        // The MEK id read here and the one put in the request come from the same backend call, so
        // they match as long as the backend's MEK does not change in between.
        bb.putLong(cryptoTee.getMekId());
        bb.put(pukid.getBytes(StandardCharsets.UTF_8));
        toBeSignedBytes = bb.array();

        byte[] privateSig = SignUtil.sign(cipherSuite.getSignAlgo(), privateKeyPemString, toBeSignedBytes);

        byte[] mekSig = SignUtil.signWith(cipherSuite.getHashAlgo(), cryptoTee.getCryptoHandler().getMek(),
                toBeSignedBytes);
        JsonMap requestJson = new JsonMap();
        requestJson.put("request_type", MessageTypes.REGISTER_CERTIFICATE);
        requestJson.put("mekid", cryptoTee.getMekId());
        requestJson.put("pukid", pukid);
        requestJson.put("public_key", publicKeyPemString);
        requestJson.put("private_sig", Utils.bytesTobase64(privateSig));
        requestJson.put("mek_sig", Utils.bytesTobase64(mekSig));

        try {
            byte[] subreq = requestJson.toJson().getBytes(StandardCharsets.UTF_8);
            transport.sendRequest(subreq);
        } catch (Exception e) {
            e.printStackTrace();
            throw new EncdbException("issue BCL failed \n" + requestJson.toJson(), e);
        }
    }

    /**
     * Checks one BCL blob from the server and returns its embedded body string. The checks run in
     * order: serial number agreement, body version 1, and the four pukid fields against the
     * requested pair with the local MEK as issuer or subject. Then each public key is checked
     * against its stated id. Finally at least one signature over the body must be present and
     * valid. Any failed check throws EncdbException.
     */
    private String verifyBcl(JsonMap bclBlobJson, String issuer_pukid, String subject_pukid) {
        JsonMap bclBodyJson = JsonUtils.parseMap(bclBlobJson.getString("bcl"));

        // The blob's serial number must equal the one inside the signed body, so an outer field
        // cannot be swapped without the signature covering it.
        if (!bclBlobJson.getString("serial_num").equals(bclBodyJson.getString("serial_num"))) {
            throw new EncdbException("serialNumber not match");
        }
        if (bclBodyJson.getInt("version") != 1) {
            throw new EncdbException("version not match");
        }
        // Both the outer blob and the signed body must name the requested issuer and subject ids.
        // The current MEK id only has to match one side, so a BCL is accepted whether this client
        // is the issuer or the subject.
        if (!(issuer_pukid.equals(bclBlobJson.getString("issuer_pukid"))
                && issuer_pukid.equals(bclBodyJson.getString("issuer_pukid"))
                && subject_pukid.equals(bclBlobJson.getString("subject_pukid"))
                && subject_pukid.equals(bclBodyJson.getString("subject_pukid"))
                && ((cryptoTee.getMekId() == bclBlobJson.getLong("issuer_mekid"))
                || (cryptoTee.getMekId() == bclBlobJson.getLong("subject_mekid"))))) {
            throw new EncdbException("IDs not match");
        }

        HashAlgo hashAlg = this.serverInfo.getCipherSuite().getHashAlgo();
        // Hashes the public key strings from the blob and compares them with the stated ids, so a
        // key that does not hash to its id is rejected before any signature is checked.
        if (!(HashUtil.hash(hashAlg, bclBlobJson.getString("issuer_puk")).equals(bclBlobJson.getString("issuer_pukid"))
                && HashUtil.hash(hashAlg, bclBlobJson.getString("subject_puk")).equals(bclBlobJson.getString("subject_pukid")))) {
            throw new EncdbException("public key id not match with that computed from public key");
        }
        boolean signed = false;
        // Signatures are verified over the exact UTF-8 bytes of the "bcl" string, which is why
        // issueBCL signs the same serialized string it sends. A missing or empty signature field
        // is skipped, not treated as a failure.
        if (bclBlobJson.hasKey("issuer_sig") && !bclBlobJson.getString("issuer_sig").isEmpty()) {
            boolean verify_res = SignUtil.verify(bclBlobJson.getString("issuer_puk"),
                    Utils.base64ToBytes(bclBlobJson.getString("issuer_sig")),
                    bclBlobJson.getString("bcl").getBytes(StandardCharsets.UTF_8));
            if (!verify_res)
                throw new EncdbException("verify issuer signature failed");
            signed = true;
        }
        if (bclBlobJson.hasKey("subject_sig") && !bclBlobJson.getString("subject_sig").isEmpty()) {
            boolean verify_res = SignUtil.verify(bclBlobJson.getString("subject_puk"),
                    Utils.base64ToBytes(bclBlobJson.getString("subject_sig")),
                    bclBlobJson.getString("bcl").getBytes(StandardCharsets.UTF_8));
            if (!verify_res)
                throw new EncdbException("verify subject signature failed");
            signed = true;
        }
        // Reached when neither signature field was present and non-empty. A BCL with no signature
        // at all is rejected even though every other check passed.
        if (!signed) {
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
            byte[] subreq = requestJson.toJson().getBytes(StandardCharsets.UTF_8);
            byte[] rcvBytes = transport.sendRequest(subreq);
            JsonArray bclBlobJsonArray = JsonUtils.parseArray(new String(rcvBytes, StandardCharsets.UTF_8));
            List<String> bclBodyJsonStringList = new ArrayList<>();
            bclBlobJsonArray.forEach(entry -> bclBodyJsonStringList.add(verifyBcl(JsonUtils.toMap(entry),
                    issuer_pukid, subject_pukid)));
            return bclBodyJsonStringList;
        } catch (Exception e) {
            e.printStackTrace();
            throw new EncdbException("get BCL blob info failed \n" + requestJson.toJson(), e);
        }
    }

    @Override
    public String issueBCL(String bclBodyJsonString, String publicKeyPemString, String privateKeyPemString,
                           boolean isIssuer) {
        JsonMap bclBodyJson = JsonUtils.parseMap(bclBodyJsonString);
        if (!bclBodyJson.hasKey("version"))
            bclBodyJson.put("version", 1);
        if (!bclBodyJson.hasKey("serial_num") || bclBodyJson.getString("serial_num").isEmpty())
            bclBodyJson.put("serial_num", UUID.randomUUID().toString());
        // The body is re-serialized after the defaults are added. The signature, the "bcl" field
        // and the returned value are all this one string, and verifyBcl checks signatures against
        // exactly these bytes.
        bclBodyJsonString = bclBodyJson.toJson();

        JsonMap requestJson = new JsonMap();
        requestJson.put("request_type", MessageTypes.ISSUE_BCL);
        requestJson.put("version", bclBodyJson.getString("version"));
        requestJson.put("serial_num", bclBodyJson.getString("serial_num"));
        requestJson.put("issuer_pukid", bclBodyJson.getString("issuer_pukid"));
        requestJson.put("subject_pukid", bclBodyJson.getString("subject_pukid"));
        requestJson.put("bcl", bclBodyJsonString);

        byte[] sig = SignUtil.sign(this.serverInfo.getCipherSuite().getSignAlgo(), privateKeyPemString,
                bclBodyJsonString.getBytes(StandardCharsets.UTF_8));
        String pukid = HashUtil.hash(this.serverInfo.getCipherSuite().getHashAlgo(), publicKeyPemString);
        if (isIssuer) {
            if (pukid.equals(bclBodyJson.getString("issuer_pukid")))
                requestJson.put("issuer_sig", Utils.bytesTobase64(sig));
            else
                throw new EncdbException("issuer public key id not match with that computed from public key");
        } else {
            if (pukid.equals(bclBodyJson.getString("subject_pukid")))
                requestJson.put("subject_sig", Utils.bytesTobase64(sig));
            else
                throw new EncdbException("subject public key id not match with that computed from public key");
        }

        try {
            byte[] subreq = requestJson.toJson().getBytes(StandardCharsets.UTF_8);
            transport.sendRequest(subreq);
        } catch (Exception e) {
            e.printStackTrace();
            throw new EncdbException("issue BCL failed \n" + requestJson.toJson(), e);
        }

        return  bclBodyJsonString;
    }

    @Override
    public String revokeBCL(String brlBodyJsonString, String publicKeyPemString, String privateKeyPemString) {
        JsonMap brlBodyJson = JsonUtils.parseMap(brlBodyJsonString);
        if (!brlBodyJson.hasKey("version"))
            brlBodyJson.put("version", 1);
        brlBodyJsonString = brlBodyJson.toJson();

        JsonMap requestJson = new JsonMap();
        requestJson.put("request_type", MessageTypes.REVOKE_BCL);
        requestJson.put("serial_num", UUID.randomUUID().toString());
        requestJson.put("pukid", HashUtil.hash(this.serverInfo.getCipherSuite().getHashAlgo(), publicKeyPemString));
        requestJson.put("brl", brlBodyJsonString);

        byte[] sig = SignUtil.sign(this.serverInfo.getCipherSuite().getSignAlgo(), privateKeyPemString,
                brlBodyJsonString.getBytes(StandardCharsets.UTF_8));
        requestJson.put("private_sig", Utils.bytesTobase64(sig));

        try {
            byte[] subreq = requestJson.toJson().getBytes(StandardCharsets.UTF_8);
            transport.sendRequest(subreq);
        } catch (Exception e) {
            e.printStackTrace();
            throw new EncdbException("revoke BCL failed \n" + requestJson.toJson(), e);
        }

        return brlBodyJsonString;
    }


    public void updateAclList(byte[] aclJsonBytes) throws RuntimeException {
        throw new NotImplementedException();
    }

    /**
     * Builds a JSON object with only the non-null key fields, always including expire. The object
     * is sealed with the server's public key under the current cipher suite and returned as
     * base64. The MEK, old MEK and ACL list are base64 strings in the JSON, while kmsMek is passed
     * to the map as the raw byte array.
     */
    public String buildEnvelope(Long mekId, byte[] mek, int expire,
                                byte[] oldMek, byte[] kmsMek, byte[] aclList)
            throws CryptoException, DataFormatException, IOException {
        JsonMap envObj = new JsonMap();
        if (mek != null) {
            envObj.put("mek", Utils.bytesTobase64(mek));
        }
        if (oldMek != null) {
            envObj.put("old_mek", Utils.bytesTobase64(oldMek));
        }
        if (kmsMek != null) {
            envObj.put("kms_mek", kmsMek);
        }
        if (aclList != null) {
            envObj.put("acl_list", Utils.bytesTobase64(aclList));
        }
        envObj.put("expire", expire);

        byte[] rawData = envObj.toJson().getBytes(StandardCharsets.UTF_8);
        Envelope env = new Envelope(rawData);
        env.setCipherSuite(cipherSuite);

        return Utils.bytesTobase64(env.seal(serverInfo.getPublicKey()).getBytes());
    }

    @Deprecated
    public boolean uploadSealedMek(byte[] data) {
        JsonMap req = new JsonMap();
        req.put("request_type", MessageTypes.PROVISION_MEK);
        req.put("cipher_suite", serverInfo.getCipherSuite().toString());
        try {
            req.put("envelope", buildEnvelope(null, getMek(),
                    1, null, null, data));
            req.put("public_key_hash", serverInfo.getPublicKeyHash());
            transport.sendRequest(req.toJson().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            throw new EncdbException("", e);
        }
        return true;
    }

    @Override
    public boolean provisionOrUpdateMek(Long mekId, byte[] mek, byte[] oldMek, boolean bUpdate,
                                        Constants.Stateless expire, boolean encrypted) throws Exception {
        if (!encrypted && 16 != mek.length)
            throw new RuntimeCryptoException("master encryption key(mek) should be 16-bytes long");

        if (encrypted){
            if (bUpdate)
                throw new RuntimeCryptoException("not support update with encryption");

            if (mekId == null)
                throw new RuntimeCryptoException("import encryption mek must with mekId");
        }

        if (bUpdate && encrypted)
            throw new RuntimeCryptoException("master encryption key(mek) not support update with encryption");

        JsonMap req = buildMekRequest(mekId, mek, oldMek, bUpdate, expire.getVal(), encrypted, null, null);
        transport.sendRequest(req.toJson().getBytes(StandardCharsets.UTF_8));
        // The plaintext MEK becomes this client's MEK only after the request was sent without
        // error, and only when no explicit mekId was given. Importing under a named id or as
        // ciphertext leaves the local MEK unchanged.
        if (mekId == null && !encrypted)
            this.mek = mek;
        return true;
    }

    /**
     * An update requires oldMek, checked only by the assert, and uses the update request type.
     * When encrypted, the mek bytes are already a sealed envelope and are only base64-encoded.
     * Otherwise a fresh envelope is sealed with the server public key. The mekid field is added
     * only when one is given, so the server's default MEK is targeted otherwise.
     */
    public JsonMap buildMekRequest(Long mekid, byte[] mek, byte[] oldMek, boolean bUpdate,
                                   int expire, boolean encrypted, byte[] kmsMek,
                                   byte[] aclList) throws CryptoException, DataFormatException, IOException {
        JsonMap req = new JsonMap();
        if (bUpdate) {
            req.put("request_type", MessageTypes.UPDATE_MEK);
            assert (oldMek != null);
        } else
            req.put("request_type", MessageTypes.PROVISION_MEK);
        req.put("username", ksConnection.getUsername());
        req.put("cipher_suite", serverInfo.getCipherSuite().toString());
        if (encrypted)
            req.put("envelope", Utils.bytesTobase64(mek));
        else {
            req.put("envelope", buildEnvelope(null, mek, expire, oldMek, kmsMek, aclList));
        }
        req.put("public_key_hash", serverInfo.getPublicKeyHash());

        if (mekid != null) {
            req.put("mekid", mekid);
        }

        return req;
    }

    /**
     * Sends the current MEK together with data placed in the envelope's kms_mek field, using an
     * expire value of 1. Any failure is rethrown as EncdbException.
     */
    public boolean setMek(byte[] data) {
        JsonMap req = new JsonMap();
        req.put("request_type", MessageTypes.IMPORT_KMS_MEK);
        req.put("username", ksConnection.getUsername());
        req.put("cipher_suite", serverInfo.getCipherSuite().toString());
        try {
            req.put("envelope", buildEnvelope(null, getMek(),
                    1, null, data, null));
            req.put("public_key_hash", serverInfo.getPublicKeyHash());
            transport.sendRequest(req.toJson().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            throw new EncdbException("", e);
        }
        return true;
    }

    @Override
    public TeeType getTeeType() {
        return cipherSuite.getTeeType();
    }

    @Override
    public JsonMap getEnclavePublicKey(String requestId, String userData) {
        JsonMap pukObj = new JsonMap();

        TeeType backendTeeType = cipherSuite.getTeeType();
        if (!(backendTeeType == TeeType.IntelSGX2 || backendTeeType == TeeType.MOCK
                || backendTeeType == TeeType.FPGA_SMX || backendTeeType == TeeType.HSM_MEK)) {
            throw new EncdbException(String.format("backend teeType=%s not supported", backendTeeType.name()));
        }

        JsonMap quoteInfo = getMekAuthEntry(userData);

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

        return pukObj;
    }

    @Override
    public JsonMap verifyQuote(String quote_base64, String user_data, String enclave_data) {
        TeeType backendTeeType = cipherSuite.getTeeType();
        if (!(backendTeeType == TeeType.IntelSGX2 || backendTeeType == TeeType.MOCK)) {
            throw new EncdbException(String.format("backend teeType=%s not supported", backendTeeType.name()));
        }

        return attestQuote(quote_base64, user_data, enclave_data);
    }

    @Override
    public JsonArray getOrGenerateTableDataKey(String tblName, boolean decryptDek) throws EncdbException {
        return getOrGenerateTableDataKey(null, tblName, decryptDek);
    }

    @Override
    public JsonArray getOrGenerateTableDataKey(String schemaName, String tblName, boolean decryptDek) throws EncdbException {
        throw new NotImplementedException("KeyManagerImpl.getOrGenerateTableDataKey is not implemented");
    }

    @Override
    public String keynameGenerate(String username, String dbname, String schemaName,
                                  String tblName, String colName) throws EncdbException {
        JsonMap formatKeynameReq = new JsonMap();
        formatKeynameReq.put("request_type", MessageTypes.GENERATE_KEYNAME);
        formatKeynameReq.put("username", ksConnection.getUsername());
        formatKeynameReq.put("user", username);
        formatKeynameReq.put("database", dbname);
        formatKeynameReq.put("schema", schemaName);
        formatKeynameReq.put("table", tblName);
        formatKeynameReq.put("column", colName);

        try {
            byte[] subreq = formatKeynameReq.toJson().getBytes(StandardCharsets.UTF_8);
            byte[] rcvBytes = transport.sendRequest(subreq);
            return new String(rcvBytes, StandardCharsets.UTF_8);
        } catch (Exception throwables) {
            throwables.printStackTrace();
        }
        throw new EncdbException("getFormatKeyname failed");
    }

    @Override
    public String keynameSearch(String username, String dbname, String schemaName,
                                String tblName, String colName, boolean recursiveSearch) {
        JsonMap searchKeynameReq = new JsonMap();
        searchKeynameReq.put("request_type", MessageTypes.SEARCH_KEYNAME);
        searchKeynameReq.put("user", username);
        searchKeynameReq.put("database", dbname);
        searchKeynameReq.put("schema", schemaName);
        searchKeynameReq.put("table", tblName);
        searchKeynameReq.put("column", colName);
        searchKeynameReq.put("recursive_search", recursiveSearch);

        try {
            byte[] subreq = searchKeynameReq.toJson().getBytes(StandardCharsets.UTF_8);
            byte[] rcvBytes = transport.sendRequest(subreq);
            return new String(rcvBytes, StandardCharsets.UTF_8);
        } catch (Exception throwables) {
            throwables.printStackTrace();
        }
        throw new EncdbException("searchKeyname failed");
    }

    @Override
    public String keynameSearch(String username, String dbname, String tblName, String colName) {
        JsonMap searchKeynameReq = new JsonMap();
        searchKeynameReq.put("request_type", MessageTypes.SEARCH_KEYNAME);
        searchKeynameReq.put("username", username);
        searchKeynameReq.put("database", dbname);
        searchKeynameReq.put("table", tblName);
        searchKeynameReq.put("column", colName);

        try {
            byte[] subreq = searchKeynameReq.toJson().getBytes(StandardCharsets.UTF_8);
            byte[] rcvBytes = transport.sendRequest(subreq);
            return new String(rcvBytes, StandardCharsets.UTF_8);
        } catch (Exception throwables) {
            throwables.printStackTrace();
        }
        throw new EncdbException("searchKeyname failed");
    }

    @Override
    public String dekCopyKeyname(String destKeyname, String srcKeyname) throws EncdbException {
        JsonMap dekCopyKeynameReq = new JsonMap();
        dekCopyKeynameReq.put("request_type", MessageTypes.COPY_DEK_TO_KEYNAME);
        dekCopyKeynameReq.put("username", ksConnection.getUsername());
        dekCopyKeynameReq.put("dest_keyname", destKeyname);
        dekCopyKeynameReq.put("src_keyname", srcKeyname);

        try {
            byte[] subreq = dekCopyKeynameReq.toJson().getBytes(StandardCharsets.UTF_8);
            byte[] rcvBytes = transport.sendRequest(subreq);
            return new String(rcvBytes, StandardCharsets.UTF_8);
        } catch (Exception throwables) {
            throwables.printStackTrace();
        }
        throw new EncdbException("dekCopyKeyname failed");
    }

    @Override
    public JsonArray getOrGenerateDekByKNameAndSpecifyMekId(String userName, String dbName, String tblName,
                                                            String colName, long mekId, Constants.EncAlgo encAlgo,
                                                            Policy policy,
                                                            CCFlags ccFlags) throws EncdbException {
        JsonArray entryJsonArray = new JsonArray();
        String keyName = keynameSearch(userName, dbName, tblName, colName);
        CipherContext cc = new CipherContext();
        // A false result covers both a missing key and a failed request, so a request error also
        // leads to a creation attempt.
        if (!getCipherCtxByKName(keyName, cc, false)) {
            cc.flags = ccFlags;
            cc.alg = encAlgo;
            cc.policy = policy;
            if (!createKeyWithMekId(keyName, mekId, cc)) {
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
        return importMasterEncryptionKey(data, encrypted, Constants.Stateless.SessionExpire);
    }

    @Override
    public boolean importMasterEncryptionKey(byte[] data, boolean encrypted, Constants.Stateless expire) throws EncdbException {
        return importMasterEncryptionKey(null, data, encrypted, expire);
    }

    @Override
    public boolean importMasterEncryptionKey(Long mekid, byte[] data, boolean encrypted,
                                             Constants.Stateless expire) throws EncdbException {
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
        return provisionOrUpdateMek(mekid, newRootKey, oldMek, true, cryptoTee.getStatelessMode(), false);
    }

    @Override
    public String importTableDataKey(String schemaName, String tblName, String colName, byte[] key) {
        throw new NotImplementedException("KeyManagerImpl.importTableDataKey is not implemented");
    }

    @Override
    public String getTableDataKey(String tblName, String colName) {
        return getTableDataKey(tblName, colName, true);
    }

    @Override
    public String getTableDataKey(String tblName, String colName, boolean decryptDek) {
        throw new NotImplementedException("KeyManagerImpl.getTableDataKey is not implemented");
    }

    @Override
    public long importForeignTableDataKey(String username, String tblName, String colName, String ccStr) {
        throw new NotImplementedException("KeyManagerImpl.importForeignTableDataKey is not implemented");
    }

    @Override
    public boolean importTableDataKeyArray(JsonArray dataKey) throws DataFormatException, NoSuchAlgorithmException {
        Iterator<JsonElement> iterator = dataKey.iterator();

        while(iterator.hasNext()) {
            JsonElement e = iterator.next();
            JsonMap obj = JsonUtils.toMap(e);
            CipherContext cc = new CipherContext();
            if (!this.fillCipherCtx(cc, obj, true)) {
                throw new EncdbException("import data key failed");
            }

            String kName = obj.getString("keyname");
            // The split key name is read as user, database, then schema at indexes 0, 1 and 2.
            // Offline mode relies on that order.
            String[] nameArray = Utils.splitKeyname(kName);
            if (cryptoTee.getSdkMode() == Constants.SDKMode.Offline) {
                String schemaName;
                // The first entry decides the user and database when either is unset. Later
                // entries are only compared by assert, so a mismatch passes silently when
                // assertions are disabled.
                if (cryptoTee.getUsername() == null || cryptoTee.getDbname() == null) {
                    cryptoTee.setUsername(nameArray[0]);
                    cryptoTee.setDbname(nameArray[1]);
                } else {
                    assert cryptoTee.getUsername().equals(nameArray[0]);
                    assert cryptoTee.getDbname().equals(nameArray[1]);
                }

                // The TEE type is set from the first entry that sees it unset, and a matching
                // cipher suite is built from it. This is how cipherSuite gets a value in offline
                // mode when no server info was available at construction.
                if (cryptoTee.getTeeType() == null) {
                    cryptoTee.setTeeType(OrdinalEnum.parseEnum(TeeType.class, obj.getString("tee_type")));
                    this.setCipherSuite(new CipherSuite(cryptoTee.getTeeType()));
                } else {
                    assert cryptoTee.getTeeType().name().equals(obj.getString("tee_type"));
                }

                EncType type = OrdinalEnum.parseEnum(EncType.class, obj.getString("columnType"));
                // An empty or missing schema part of the key name is stored as a null schema, not
                // an empty string.
                if (nameArray[2] != null && !nameArray[2].isEmpty()) {
                    schemaName = nameArray[2];
                } else {
                    schemaName = null;
                }

                cryptoTee.getSchemaCache().addColumnKey(schemaName, obj.getString("tableName"),
                        obj.getString("columnName"), type);
            }

            // Every successfully filled context is cached under its full key name, in both online
            // and offline mode.
            cryptoTee.getCipherContextCache().put(kName, cc);
        }

        return true;
    }

}
