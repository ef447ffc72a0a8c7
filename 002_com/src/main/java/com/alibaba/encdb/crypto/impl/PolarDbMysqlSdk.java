/*
 * Client SDK that decrypts ciphertexts with a data key derived from a master encryption key, and
 * provisions that key to the server when it is built. The constructor validates the key and takes
 * server info and cipher suite from the builder. It then creates a MekProvisioner over the
 * builder's database connection and sends the provisioning or update request at once. Construction
 * fails if the key is null or provisioning throws. Byte-array decrypt, getType and isValidCipher
 * all parse CipherMessage values, and decrypt caches one derived data key per nonce in lastNonce
 * and dataKey. The typed encrypt and decrypt overloads and loadCipherContext throw
 * NotImplementedException.
 */
package com.alibaba.encdb.crypto.impl;

import com.alibaba.encdb.Cryptor;
import com.alibaba.encdb.EncdbSDK;
import com.alibaba.encdb.KeyManager;
import com.alibaba.encdb.cipher.CipherContext;
import com.alibaba.encdb.cipher.CipherMessage;
import com.alibaba.encdb.cipher.CipherSuite;
import com.alibaba.encdb.cipher.HashAlgo;
import com.alibaba.encdb.cipher.KeyLength;
import com.alibaba.encdb.common.Constants;
import com.alibaba.encdb.common.EncType;
import com.alibaba.encdb.common.KeyDerivation;
import com.alibaba.encdb.crypto.CryptoBase;
import com.alibaba.encdb.crypto.EncdbSDKBuilder;
import com.alibaba.encdb.exception.EncdbException;
import com.alibaba.encdb.exception.NotImplementedException;

import java.math.BigDecimal;
import java.security.InvalidParameterException;
import java.sql.Timestamp;

import org.bouncycastle.util.Arrays;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PolarDbMysqlSdk extends CryptoBase implements Cryptor, EncdbSDK {
    private static Logger logger = LoggerFactory.getLogger(PolarDbMysqlSdk.class);

    /**
     * Set to 0 in the constructor and never changed in this class.
     */
    final protected long mekVersion;

    private final byte[] mek;
    /**
     * Used only for the provisioning call in the constructor, where a non-null value turns it into
     * an update.
     */
    private final byte[] oldMek;

    /**
     * Cache for decrypt: dataKey is the key derived from mek and lastNonce, and it is reused while
     * consecutive ciphertexts carry the same nonce.
     */
    private byte[] lastNonce;
    private byte[] dataKey;
    /**
     * Copied from serverInfo at construction; its hash algorithm decides how decrypt derives the
     * data key.
     */
    private CipherSuite cipherSuite;

    public PolarDbMysqlSdk(EncdbSDKBuilder builder) {
        super(builder.getEncAlgo(), builder.getDekGenMode(), builder.getEncScheme(), builder.getSdkMode());

        // The length check runs only for a non-null key; a null key gets through to the explicit
        // rejection at the end of the constructor.
        if (builder.getMek() != null) {
            checkMekLength(builder.getMek());
        }
        mek = builder.getMek();
        oldMek = builder.getOldMek();

        lastNonce = null;
        dataKey = null;

        this.statelessMode = builder.getStatelessMode();

        // Must be set before the MekProvisioner is created, because that constructor reads the
        // server info and cipher suite back from this object.
        this.serverInfo = builder.getServerInfo();
        mekVersion = 0L;
        this.cipherSuite = serverInfo.getCipherSuite();
        keyStore = new MekProvisioner(builder.getDbConnection(), builder.getMek(), this);
        mekId = 0l;

        // Queries the connection for the current user again through the provisioner and stores the
        // result in the inherited username field.
        this.username = keyStore.getCurrentUsername();
        if(null != mek) {
            try {
                // Sends the raw key with no id and encrypted false, so the provisioner also keeps
                // it locally; oldMek != null makes this an update instead of a fresh provisioning.
                keyStore.provisionOrUpdateMek(
                        null,
                        mek,
                        oldMek,
                        oldMek != null,
                        builder.getStatelessMode(),
                        false);
            } catch (Exception e) {
                // Any failure, including the provisioner's 16-byte length check, becomes a
                // RuntimeException that carries only the cause's message.
                throw new RuntimeException("failed in mek provision: you might have an incorrect mek setting. Detail:" + e.getMessage() );
            }
        }else {
            throw new RuntimeException("mek cannot be null");
        }
    }


    @Override
    public byte[] encrypt(String tblName, String colName, EncType type, int val) {
        throw new NotImplementedException();
    }

    @Override
    public byte[] encrypt(String schemaName, String tblName, String colName, EncType type, int val) {
        throw new NotImplementedException();
    }

    @Override
    public byte[] encrypt(String tblName, String colName, int val) {
        throw new NotImplementedException();
    }

    @Override
    public byte[] encrypt(String schemaName, String tblName, String colName, int val) {
        throw new NotImplementedException();
    }

    @Override
    public byte[] encrypt(String tblName, String colName, EncType type, long val) {
        throw new NotImplementedException();
    }

    @Override
    public byte[] encrypt(String schemaName, String tblName, String colName, EncType type, long val) {
        throw new NotImplementedException();
    }

    @Override
    public byte[] encrypt(String tblName, String colName, long val) {
        throw new NotImplementedException();
    }

    @Override
    public byte[] encrypt(String schemaName, String tblName, String colName, long val) {
        throw new NotImplementedException();
    }

    @Override
    public byte[] encrypt(String tblName, String colName, EncType type, float val) {
        throw new NotImplementedException();
    }

    @Override
    public byte[] encrypt(String schemaName, String tblName, String colName, EncType type, float val) {
        throw new NotImplementedException();
    }

    @Override
    public byte[] encrypt(String tblName, String colName, float val) {
        throw new NotImplementedException();
    }

    @Override
    public byte[] encrypt(String schemaName, String tblName, String colName, float val) {
        throw new NotImplementedException();
    }

    @Override
    public byte[] encrypt(String tblName, String colName, EncType type, double val) {
        // Delegates with currentSchemaName to the schema-qualified overload, which throws
        // NotImplementedException, so this call throws it too.
        return encrypt(currentSchemaName, tblName, colName, type, val);
    }

    @Override
    public byte[] encrypt(String schemaName, String tblName, String colName, EncType type, double val) {
        throw new NotImplementedException();
    }

    @Override
    public byte[] encrypt(String tblName, String colName, double val) {
        throw new NotImplementedException();
    }

    @Override
    public byte[] encrypt(String schemaName, String tblName, String colName, double val) {
        throw new NotImplementedException();
    }

    @Override
    public byte[] encrypt(String tblName, String colName, EncType type, String val) {
        throw new NotImplementedException();
    }

    @Override
    public byte[] encrypt(String schemaName, String tblName, String colName, EncType type, String val) {
        throw new NotImplementedException();
    }

    @Override
    public byte[] encrypt(String tblName, String colName, String val) {
        throw new NotImplementedException();
    }

    @Override
    public byte[] encrypt(String schemaName, String tblName, String colName, String val) {
        throw new NotImplementedException();
    }

    @Override
    public byte[] encrypt(String tblName, String colName, EncType type, Timestamp val) {
        throw new NotImplementedException();
    }

    @Override
    public byte[] encrypt(String schemaName, String tblName, String colName, EncType type, Timestamp val) {
        throw new NotImplementedException();
    }

    @Override
    public byte[] encrypt(String tblName, String colName, Timestamp val) {
        throw new NotImplementedException();
    }

    @Override
    public byte[] encrypt(String schemaName, String tblName, String colName, Timestamp val) {
        throw new NotImplementedException();
    }

    @Override
    public byte[] encrypt(String tblName, String colName, EncType type, BigDecimal val) {
        throw new NotImplementedException();
    }

    @Override
    public byte[] encrypt(String schemaName, String tblName, String colName, EncType type, BigDecimal val) {
        throw new NotImplementedException();
    }

    @Override
    public byte[] encrypt(String tblName, String colName, BigDecimal val) {
        throw new NotImplementedException();
    }

    @Override
    public byte[] encrypt(String schemaName, String tblName, String colName, BigDecimal val) {
        throw new NotImplementedException();
    }

    @Override
    public BigDecimal decryptDecimal(byte[] val) {
        throw new NotImplementedException();
    }

    @Override
    public byte[] encrypt(String tblName, String colName, EncType type, byte[] val) {
        throw new NotImplementedException();
    }

    @Override
    public byte[] encrypt(String schemaName, String tblName, String colName, EncType type, byte[] val) {
        throw new NotImplementedException();
    }

    @Override
    public byte[] encrypt(String tblName, String colName, byte[] bytes) {
        throw new NotImplementedException();
    }

    @Override
    public byte[] encrypt(String schemaName, String tblName, String colName, byte[] bytes) {
        throw new NotImplementedException();
    }

    @Override
    public int decryptInt(byte[] val) {
        throw new NotImplementedException();
    }

    @Override
    public long decryptLong(byte[] val) {
        throw new NotImplementedException();
    }

    @Override
    public Timestamp decryptTimestamp(byte[] val) {
        throw new NotImplementedException();
    }

    @Override
    public byte[] decrypt(byte[] val) {
        CipherMessage c = CipherMessage.parse(val);

        byte[] nonce = c.getNonce();
        // Derivation runs on the first call and whenever the nonce differs from the previous
        // call's. Example: nonces A, A, B, A derive three times, since only the most recent key is
        // kept.
        if (this.dataKey == null || !Arrays.areEqual(nonce, lastNonce)) {
            this.lastNonce = nonce;
            // SM3 derives an SM4-128-sized key and SHA256 an AES-128-sized key, both from mek and
            // the ciphertext nonce with no extra context; any other hash algorithm is rejected.
            if (cipherSuite.getHashAlgo() == HashAlgo.SM3) {
                this.dataKey = KeyDerivation.deriveSm3(KeyLength.Size.SM4_128_KEY_SIZE.getVal(), mek, nonce, null);
            } else if (cipherSuite.getHashAlgo() == HashAlgo.SHA256) {
                this.dataKey = KeyDerivation.deriveSha256(KeyLength.Size.AES_128_KEY_SIZE.getVal(), mek, nonce, null);
            } else {
                throw new InvalidParameterException("Invalid Hash Alg");
            }
        }

        try {
            return c.decrypt(this.dataKey);
        } catch (Exception e) {
            logger.error("decrypt failed", e);
            throw new EncdbException("decrypt failed");
        }
    }

    @Override
    public int getType(byte[] val) {
        // Parse failures propagate to the caller here, unlike in isValidCipher.
        CipherMessage c = CipherMessage.parse(val);
        return c.getType();
    }

    @Override
    public boolean isValidCipher(byte[] data) {
        try{
            CipherMessage c = CipherMessage.parse(data);
            return c.isValid();
        }catch (Exception e){
            return false;
        }
    }

    @Override
    public float decryptFloat(byte[] val) {
        throw new NotImplementedException();
    }

    @Override
    public double decryptDouble(byte[] val) {
        throw new NotImplementedException();
    }

    @Override
    public CipherContext loadCipherContext(EncType type, String kName) {
        throw new NotImplementedException();
    }

    @Override
    public String decryptString(byte[] val) {
        throw new NotImplementedException();
    }

    // =============== interface ================

    @Override
    public Cryptor getCryptor() {
        // In NoMekBypass mode no cryptor is offered; otherwise this object serves as its own
        // cryptor.
        if(sdkMode == Constants.SDKMode.NoMekBypass){
            throw new EncdbException("Cryptor is not available in mode " + sdkMode.name());
        }
        return this;
    }

    @Override
    public KeyManager getKeyManager() {
        // Returns the MekProvisioner created in the constructor.
        return keyStore;
    }
}
