/*
 * Deprecated SDK variant that skips key management by seeding the cache with fixed contexts built
 * from a constant key. Encryption ignores the schema, table and column and always uses the context
 * cached under its single key name. Decryption reads the cipher id from the ciphertext and looks
 * only in the cache, so any id not seeded by the constructor fails. The class acts as its own
 * Cryptor and KeyManager.
 */
package com.alibaba.encdb.crypto;

import com.alibaba.encdb.Cryptor;
import com.alibaba.encdb.EncdbSDK;
import com.alibaba.encdb.KeyManager;
import com.alibaba.encdb.cipher.CCFlags;
import com.alibaba.encdb.cipher.Cipher;
import com.alibaba.encdb.cipher.CipherContext;
import com.alibaba.encdb.common.Constants;
import com.alibaba.encdb.common.EncType;
import com.alibaba.encdb.common.Utils;
import com.alibaba.encdb.exception.EncdbException;

import java.security.NoSuchAlgorithmException;
import java.util.zip.DataFormatException;

import org.bouncycastle.crypto.CryptoException;

@Deprecated
public class CryptoConstantDek extends CryptoTee implements EncdbSDK, Cryptor, KeyManager {
    // placeholder key
    static final byte[] ConstDEK = new byte[]{
            (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
            (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
            (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
            (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00};

    static final byte[] ConstIV = new byte[]{
            (byte)0xAA, (byte)0xAA, (byte)0xAA, (byte)0xAA,
            (byte)0xAA, (byte)0xAA, (byte)0xAA, (byte)0xAA,
            (byte)0xAA, (byte)0xAA, (byte)0xAA, (byte)0xAA,
            (byte)0xAA, (byte)0xAA, (byte)0xAA, (byte)0xAA};

    static final long ConstMekId = 0L;

    static final long ConstDekId = 0L;
    static final long ConstDetCtxId = 0L;
    static final long ConstRndCtxId = 1L;

    /**
     * The one key name under which both seeded contexts are cached.
     */
    static final String kName = "CryptoConstantDek";

    public CryptoConstantDek(EncdbSDKBuilder builder) {
        super(builder);

        /* ContextMgr */
        CipherContext cc = new CipherContext();
        // Under RND the main context gets id 1 and the second one id 0; under DET both have id 0.
        cc.cid = (encScheme == Constants.EncScheme.RND) ? ConstRndCtxId : ConstDetCtxId;
        cc.alg = algo;
        cc.dek = ConstDEK;
        cc.flags = (encScheme == Constants.EncScheme.RND) ? CCFlags.RND : CCFlags.DET;
        this.ccCache.put(kName, cc);

        CipherContext detCc = new CipherContext();
        detCc.cid = ConstDetCtxId;
        detCc.alg = algo;
        detCc.dek = ConstDEK;
        // Its flags follow the scheme exactly as the first context's do.
        detCc.flags = (encScheme == Constants.EncScheme.RND) ? CCFlags.RND : CCFlags.DET;
        this.ccCache.put(kName, detCc);
    }

    /**
     * Unlike CryptoNoTee there is no key-store fallback: an id missing from the cache throws, and
     * checked decrypt failures end in "decrypt failed".
     */
    public byte[] decrypt(byte[] val) {
        if(val.length >=2 && val[0] == 0x5C && val[1] == 0x78) { // the byte[] that has \x(hex) format
            val = Utils.pgHexStringToBytes(val);
        }

        Cipher c = Cipher.buildCipherFromData(val);
        EncType t = c.getEncType();
        long cid = c.getCtxId();
        if (null == t || EncType.enc_unknown == t) {
            throw new EncdbException("invalid cipher text");
        }

        CipherContext cc = this.ccCache.getCipherContextByCid(cid);
        if (cc == null) {
            throw new EncdbException("Cipher Context not found for cipherCtxId " + cid);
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

    protected byte[] encryptInternal(String schemaName, String tblName, String colName, EncType type, byte[] bytes) {
        // Schema, table and column are not used; every column shares the context cached under
        // kName.
        CipherContext cc = this.ccCache.getCipherContextByKeyName(kName);
        if (cc == null) {
            throw new EncdbException("Cipher Context not found for name " + kName);
        }
        try {
            Cipher c = Cipher.getDefaultCipher(type, cc.cid);
            return c.encrypt(cc.alg, cc.flags, cc.dek, bytes);
        } catch (Exception e) {
            throw new EncdbException("encrypt failed", e);
        }
    }

    /**
     * One object fills the SDK, Cryptor and KeyManager roles.
     */
    @Override
    public Cryptor getCryptor() {
        return this;
    }

    @Override
    public KeyManager getKeyManager() {
        return this;
    }
}
