/*
 * Encrypts, decrypts and imports data keys using a local cache of cipher contexts, where each key
 * is supplied by the caller instead of being generated. The typed encrypt and decrypt helpers of
 * CryptoTee all funnel into encryptInternal and decrypt(byte[]). This class overrides those two so
 * that lookups go straight to ccCache and fail with an EncdbException when no context matches. A
 * column's key has to be added through importTableDataKey before that column can be encrypted or
 * decrypted, because importTableDataKey is what fills ccCache. When the builder carried a MEK,
 * each imported key is also stored wrapped with that MEK.
 */
package com.alibaba.encdb.crypto;

import com.alibaba.encdb.Cryptor;
import com.alibaba.encdb.EncdbSDK;
import com.alibaba.encdb.KeyManager;
import com.alibaba.encdb.cipher.CCFlags;
import com.alibaba.encdb.cipher.Cipher;
import com.alibaba.encdb.cipher.CipherContext;
import com.alibaba.encdb.cipher.CipherDek;
import com.alibaba.encdb.cipher.CipherSuite;
import com.alibaba.encdb.cipher.Policy;
import com.alibaba.encdb.common.Constants;
import com.alibaba.encdb.common.EncType;
import com.alibaba.encdb.common.Utils;
import com.alibaba.encdb.exception.EncdbException;

import java.security.NoSuchAlgorithmException;
import java.util.zip.DataFormatException;

import org.bouncycastle.crypto.CryptoException;

public class CryptoSimpleDek extends CryptoTee implements EncdbSDK, Cryptor, KeyManager {
    /**
     * Set when the builder carried a MEK; decides whether importTableDataKey also stores a
     * MEK-wrapped copy of each imported key.
     */
    private final boolean withMek;


    public CryptoSimpleDek(EncdbSDKBuilder builder) {
        super(builder);
        withMek = builder.mek != null;
        if (withMek) {
            // The cipher suite is only used to wrap imported keys, so it is only built when a MEK
            // exists.
            cipherSuite = new CipherSuite(builder.teeType);
        }
    }

    @Override
    public byte[] decrypt(byte[] val) {
        // Values read back from the database may come as hex text starting with backslash-x; they
        // are turned into raw bytes before the ciphertext header is parsed.
        if (val.length >= 2 && val[0] == '\\' && val[1] == 'x') {
            val = Utils.pgHexStringToBytes(val);
        }

        // The context id is read from the ciphertext itself, so this form needs no table or column
        // name to find the key.
        Cipher c = Cipher.buildCipherFromData(val);
        EncType t = c.getEncType();
        long cid = c.getCtxId();

        if (null == t || EncType.enc_unknown == t) {
            throw new EncdbException("invalid cipher text");
        }

        CipherContext cc = ccCache.getCipherContextByCid(cid);

        if (cc == null)
            throw new EncdbException("Cipher Context not found for cipherCtxId " + cid);

        try {
            return c.decrypt(cc.alg, cc.dek, val);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (DataFormatException e) {
            e.printStackTrace();
        } catch (CryptoException e) {
            e.printStackTrace();
        }
        // The three checked cipher exceptions are printed and then end here, so callers only see
        // EncdbException.
        throw new EncdbException("decrypt failed");
    }

    @Override
    protected byte[] encryptInternal(String schemaName, String tblName, String colName, EncType type, byte[] bytes) {
        String kName = null;
        // Only when both username and dbname are null are they replaced by "default"; if just one
        // is null, it is passed to buildKeyname as it is.
        if (username == null && dbname == null) {
            kName = Utils.buildKeyname(null, "default", "default", schemaName, tblName, colName);
        } else {
            kName = Utils.buildKeyname(null, username, dbname, schemaName, tblName, colName);
        }

        CipherContext cc = ccCache.getCipherContextByKeyName(kName);

        if (cc == null)
            throw new EncdbException("Cipher Context not found for name " + kName);

        try {
            Cipher c = Cipher.getDefaultCipher(type, cc.cid);
            return c.encrypt(cc.alg, cc.flags, cc.dek, bytes);
        } catch (Exception e) {
            throw new EncdbException("encrypt failed", e);
        }
    }

    @Override
    public Cryptor getCryptor() {
        return this;
    }

    @Override
    public KeyManager getKeyManager() {
        return this;
    }

    @Override
    public boolean importTableDataKey(String tblName, String colName, long ctxId, byte[] dek) {
        // The short form stores the key with user, database and schema all set to "default".
        return importTableDataKey("default", "default", "default", tblName, colName, ctxId, dek);
    }

    @Override
    public boolean importTableDataKey(String username, String dbname, String schemaName,
                                      String tblName, String colName,
                                      long ctxId, byte[] dek) {
        String kName = Utils.buildKeyname(null, username, dbname, schemaName, tblName, colName);

        // A key name that is already cached, or a context id that is already cached, is refused,
        // so one id never maps to two keys.
        if (ccCache.getCipherContextByKeyName(kName) != null || ccCache.getCipherContextByCid(ctxId) != null) {
            throw new EncdbException("cipherContext already exists for " + kName);
        }

        CipherContext cc = new CipherContext();
        cc.cid = ctxId;
        cc.alg = algo;
        cc.dek = dek;
        // Any scheme other than RND gets the DET flag.
        cc.flags = encScheme == Constants.EncScheme.RND ? CCFlags.RND : CCFlags.DET;
        cc.policy = Policy.DEFAULT;
        try {
            if (withMek) {
                // Keys wrapped here always use dek id 0, and the wrapped bytes are kept as base64
                // text in encryptedDek.
                long dekId = 0;
                cc.encryptedDek = Utils.bytesTobase64(CipherDek.encryptWithDekId(cipherSuite.getSymmAlgo(), keyStore.getMek(), dek, dekId));
            }
        } catch (CryptoException e) {
            throw new EncdbException("wrap imported data key failed", e);
        } catch (NoSuchAlgorithmException e) {
            throw new EncdbException("wrap imported data key failed", e);
        }
        // The context is cached only after wrapping succeeded, so a failed wrap leaves the cache
        // unchanged.
        ccCache.put(kName, cc);

        return true;
    }

    @Override
    public String getTableDataKey(String tblName, String colName) {
        // The key name is built with a null schema; the matching context is returned as JSON text,
        // or null when none is cached.
        String kName = Utils.buildKeyname(null, username, dbname, null, tblName, colName);
        CipherContext cachedCC = ccCache.getCipherContextByKeyName(kName);
        if (cachedCC != null) {
            return cachedCC.toJsonObject().toJSONString();
        }
        return null;
    }

    @Override
    public byte[] decrypt(String tblName, String colName, byte[] val) {
        // Passing neither name falls back to the context id carried in the ciphertext.
        if (tblName == null && colName == null) {
            return decrypt(val);
        }

        if (val.length >= 2 && val[0] == '\\' && val[1] == 'x') {
            val = Utils.pgHexStringToBytes(val);
        }


        String kName = Utils.buildKeyname(null, username, dbname, null, tblName, colName);
        CipherContext cc = ccCache.getCipherContextByKeyName(kName);

        if (cc == null)
            throw new EncdbException("Cipher Context not found for name " + kName);

        // Here the key comes from the table and column names, not from the id inside the
        // ciphertext; the header is still parsed to check that its type is valid.
        Cipher c = Cipher.buildCipherFromData(val);
        EncType t = c.getEncType();
        if (null == t || EncType.enc_unknown == t) {
            throw new EncdbException("invalid cipher text");
        }

        try {
            return c.decrypt(cc.alg, cc.dek, val);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (DataFormatException e) {
            e.printStackTrace();
        } catch (CryptoException e) {
            e.printStackTrace();
        }
        throw new EncdbException("decrypt failed");
    }

}
