package com.alibaba.encdb.cipher;

import com.alibaba.encdb.common.Constants;
import com.alibaba.encdb.json.JsonMap;

import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.zip.DataFormatException;

import org.bouncycastle.crypto.CryptoException;

/**
 * One data key and its attributes, as the server keeps it under a context id (cid). The server
 * entry is {ctxid, mekid, dekid, encrypted_dek, groupid, group_auth, algorithm, policy, flags,
 * rotated}; rotated is 0 for the current context of a key name.
 */
public class CipherContext {
    public long cid;
    public Constants.EncAlgo alg;
    public CCFlags flags;
    public Policy policy;
    /**
     * Null until decryptAndStoreDek succeeds, and toJsonObject includes it only when set.
     */
    public byte[] dek;
    public long dekId;
    public long mekId;
    public String encryptedDek;
    public String grpId;
    public String gAuth;
    public long rotated;

    /**
     * Unwraps encryptedDek with the MEK, checking that it is bound to dekId.
     */
    public void decryptAndStoreDek(CipherSuite cipherSuite, byte[] mek) throws DataFormatException, NoSuchAlgorithmException {
        try {
            // A bad base64 string throws IllegalArgumentException. Both that and an unwrap failure
            // become DataFormatException naming the context.
            this.dek = CipherDek.decryptWithDekId(cipherSuite.getSymmAlgo(), mek, Base64.getDecoder().decode(encryptedDek), dekId);
        } catch (CryptoException | IllegalArgumentException e) {
            throw new DataFormatException("cannot unwrap the data key of context " + cid + ": " + e.getMessage());
        }
    }

    /**
     * The server entry's fields present in ccEntry replace this context's.
     */
    public void update(JsonMap ccEntry) {
        // An absent key leaves the field as it is, so a partial entry patches this context. An
        // unknown flags value throws IllegalArgumentException from CCFlags.from.
        if (ccEntry.hasKey("ctxid")) cid = ccEntry.getLong("ctxid");
        if (ccEntry.hasKey("algorithm")) alg = Constants.EncAlgo.from(ccEntry.getInt("algorithm"));
        if (ccEntry.hasKey("flags")) flags = CCFlags.from(ccEntry.getInt("flags"));
        if (ccEntry.hasKey("policy")) policy = Policy.from(ccEntry.getInt("policy"));
        if (ccEntry.hasKey("dekid")) dekId = ccEntry.getLong("dekid");
        if (ccEntry.hasKey("mekid")) mekId = ccEntry.getLong("mekid");
        if (ccEntry.hasKey("encrypted_dek")) encryptedDek = ccEntry.getString("encrypted_dek");
        if (ccEntry.hasKey("groupid")) grpId = ccEntry.getString("groupid");
        if (ccEntry.hasKey("group_auth")) gAuth = ccEntry.getString("group_auth");
        if (ccEntry.hasKey("rotated")) rotated = ccEntry.getLong("rotated");
    }

    /**
     * The server entry.
     */
    public JsonMap toJsonObjectInternal() {
        // Never includes the plaintext data key.
        JsonMap obj = new JsonMap();
        obj.putNumber("ctxid", cid);
        obj.putNumber("mekid", mekId);
        obj.putNumber("dekid", dekId);
        obj.putString("encrypted_dek", encryptedDek);
        obj.putString("groupid", grpId);
        obj.putString("group_auth", gAuth);
        // An unset enum is written as a null number.
        obj.putNumber("algorithm", alg == null ? null : alg.getVal());
        obj.putNumber("policy", policy == null ? null : policy.getVal());
        obj.putNumber("flags", flags == null ? null : flags.getVal());
        obj.putNumber("rotated", rotated);
        return obj;
    }

    /**
     * The server entry, with the plaintext data key ("dek", base64) when it is held.
     */
    public JsonMap toJsonObject() {
        JsonMap obj = toJsonObjectInternal();
        if (dek != null) {
            obj.putString("dek", Base64.getEncoder().encodeToString(dek));
        }
        return obj;
    }
}
