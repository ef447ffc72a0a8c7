/*
 * Encrypts typed values for a table and column under a cipher context (algorithm, flags, dek and
 * context id), and decrypts them back. Each typed encrypt overload checks the EncType and turns
 * the value into little-endian bytes or UTF-8 text. It then calls encryptBytes, which resolves the
 * context through getCipherContext in three steps: the shared ccCache, then the key manager, then
 * loadCipherContext, which makes a new one. Decryption reads the type and context id stored in the
 * ciphertext, fetches that context by id, and decodes the plaintext bytes with the same layout the
 * encrypt side used. Construction may provision the MEK and preload a default key into the cache.
 */
package com.alibaba.encdb.crypto.keymanager;

import com.alibaba.encdb.Cryptor;
import com.alibaba.encdb.EncdbSDK;
import com.alibaba.encdb.KeyManager;
import com.alibaba.encdb.cipher.Cipher;
import com.alibaba.encdb.cipher.CipherContext;
import com.alibaba.encdb.cipher.Policy;
import com.alibaba.encdb.cipher.CipherSuite;
import com.alibaba.encdb.common.Constants;
import com.alibaba.encdb.common.EncType;
import com.alibaba.encdb.common.KsConnection;
import com.alibaba.encdb.common.Utils;
import com.alibaba.encdb.crypto.CryptoBase;
import com.alibaba.encdb.crypto.EncdbSDKBuilder;
import com.alibaba.encdb.exception.EncdbException;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.sql.Timestamp;
import java.util.zip.DataFormatException;

import org.bouncycastle.crypto.CryptoException;

/**
 * @desc: Cryptor and KeyManager backed by a keystore connection
 */
public class KeystoreSdk extends CryptoBase implements Cryptor, EncdbSDK {
    /**
     * May be null when the builder has none. The constructor then skips the mek id, username and
     * dbname setup and any provisioning.
     */
    private final KsConnection ksConnection;

    /**
     * The MEK length is checked before anything else is set up. The key manager gets this object
     * as a back reference and the connection's username, or null when there is no connection.
     */
    public KeystoreSdk(EncdbSDKBuilder builder) {
        super(builder.getEncAlgo(), builder.getDekGenMode(), builder.getEncScheme(), builder.getSdkMode());
        if (builder.getMek() != null) {
            checkMekLength(builder.getMek());
        }
        this.ksConnection = builder.getKsConnection();
        byte[] mek = builder.getMek();
        this.statelessMode = builder.getStatelessMode();
        this.serverInfo = builder.getServerInfo();
        this.keyStore = new KeyManagerImpl(this.ksConnection, mek, this, this.ksConnection == null ? null : this.ksConnection.getUsername());
        if (ksConnection != null) {
            this.mekId = serverInfo.getMekId();
            this.username = this.ksConnection.getUsername();
            this.dbname = this.ksConnection.getDbname();
            if(null != mek){
                try {
                    // Provisioning and the default-key preload run only when both a connection and
                    // a MEK are given. A failure fails construction.
                    this.keyStore.provisionOrUpdateMek(Long.valueOf(mekId), mek, null, false, builder.getStatelessMode(), false);
                    loadDefaultKey('?');
                }catch (Exception e){
                    throw new EncdbException("provision MEK or load default key failed", e);
                }
            }
        }
        // This runs after the connection block, so in these two modes the builder's username and
        // dbname replace the ones taken from the connection. The key manager's cipher suite is
        // built from the builder's TEE type.
        if (sdkMode == Constants.SDKMode.Offline
                || sdkMode == Constants.SDKMode.SimpleDek) {
            this.username = builder.getUsername();
            this.dbname = builder.getDbname();
            this.teeType = builder.getTeeType();
            this.keyStore.initCipherSuite(new CipherSuite(this.teeType));
        }
    }

    /**
     * The key name is built from the connection's username and dbname plus the table and column. A
     * table and column both equal to "default", ignoring case, fall back to the name with empty
     * table and column. Lookup order is cache, then key manager (a hit is cached), then
     * loadCipherContext, which creates a new context.
     */
    public CipherContext getCipherContext( String schemaName, String tblName, String colName, EncType type) {
        String kName = this.keyStore.keynameSearch(this.ksConnection.getUsername(), this.ksConnection.getDbname(), tblName, colName);
        if (tblName.equalsIgnoreCase("default") && colName.equalsIgnoreCase("default")) {
            kName = this.keyStore.keynameSearch(this.ksConnection.getUsername(), this.ksConnection.getDbname(), "", "");
        }
        CipherContext cachedCC = this.ccCache.get(kName);
        if (cachedCC != null) {
            return cachedCC;
        }
        // load from the key manager into the cache
        CipherContext cc = new CipherContext();
        // The key manager fills cc in place and returns true only when it holds an entry for
        // kName.
        if (this.keyStore.getCipherCtxByKName(kName, cc, true)) {
            ccCache.put(kName, cc);
            // Checked only when assertions are enabled. A freshly loaded context is expected to be
            // unrotated.
            assert cc.rotated == 0;
            return cc;
        }
        return loadCipherContext(type, kName);
    }

    @Override
    public byte[] encrypt(String tblName, String colName, EncType type, int val) {
        return encrypt(currentSchemaName, tblName, colName, type, val);
    }

    @Override
    public byte[] encrypt(String schemaName, String tblName, String columnName, EncType type, int val) {
        // Check the type
        if (type != EncType.enc_int4 && type != EncType.enc_int8 && type != EncType.ore_int8) {
            throw new EncdbException("invalid data type for " + type);
        }

        // enc_int4 gives a 4-byte buffer; the 8-byte types widen the int with sign extension
        // through putLong. Example: val 1 with enc_int4 gives 01 00 00 00, and val -1 with
        // enc_int8 gives eight 0xFF bytes.
        int bbLen = ((type == EncType.enc_int4) ? 4 : 8);
        ByteBuffer bb = ByteBuffer.allocate(bbLen).order(ByteOrder.LITTLE_ENDIAN);
        byte[] bytes = ((type == EncType.enc_int4) ?
                bb.putInt(val).array() : bb.putLong(val).array());

        return encryptBytes(schemaName, tblName, columnName, type, bytes);
    }

    @Override
    public byte[] encrypt(String tableName, String columnName, int val) {
        return encrypt(currentSchemaName, tableName, columnName, val);
    }

    @Override
    public byte[] encrypt(String schemaName, String tableName, String columnName, int val) {
        EncType type = EncType.enc_bytea;
        return encrypt(schemaName, tableName, columnName, type, val);
    }

    @Override
    public byte[] encrypt(String tblName, String colName, EncType type, long val) {
        return encrypt(currentSchemaName, tblName, colName, type, val);
    }

    @Override
    public byte[] encrypt(String schemaName, String tblName, String columnName, EncType type, long val) {
        // Check the type
        if (type != EncType.enc_int8 && type != EncType.ore_int8) {
            throw new EncdbException("invalid data type for " + type);
        }

        int bufLen = 8;
        ByteBuffer bb = ByteBuffer.allocate(bufLen).order(ByteOrder.LITTLE_ENDIAN);
        return encryptBytes(schemaName, tblName, columnName, type, bb.putLong(val).array());
    }

    @Override
    public byte[] encrypt(String tableName, String columnName, long val) {
        return encrypt(currentSchemaName, tableName, columnName, val);
    }

    @Override
    public byte[] encrypt(String schemaName, String tableName, String columnName, long val) {
        EncType type = EncType.enc_bytea;
        return encrypt(schemaName, tableName, columnName, type, val);
    }

    @Override
    public byte[] encrypt(String tblName, String colName, EncType type, float val) {
        return encrypt(currentSchemaName, tblName, colName, type, val);
    }

    @Override
    public byte[] encrypt(String schemaName, String tblName, String columnName, EncType type, float val) {
        if (type != EncType.enc_float4 && type != EncType.enc_float8 && type != EncType.ore_float8) {
            throw new EncdbException("invalid data type for " + type);
        }

        // With enc_float8 or ore_float8 the float is widened to a double before encoding. Example:
        // 1.5f becomes the 8-byte double 1.5, which decryptDouble reads back.
        boolean isFloatType = (type == EncType.enc_float4);
        int bufLen = isFloatType ? 4 : 8;
        ByteBuffer bb = ByteBuffer.allocate(bufLen).order(ByteOrder.LITTLE_ENDIAN);
        byte[] bytes = isFloatType ? bb.putFloat(val).array() : bb.putDouble(val).array();
        return encryptBytes(schemaName, tblName, columnName, type, bytes);
    }

    @Override
    public byte[] encrypt(String tableName, String columnName, float val) {
        return encrypt(currentSchemaName, tableName, columnName, val);
    }

    @Override
    public byte[] encrypt(String schemaName, String tableName, String columnName, float val) {
        EncType type = EncType.enc_bytea;
        return encrypt(schemaName, tableName, columnName, type, val);
    }

    @Override
    public byte[] encrypt(String tblName, String colName, EncType type, double val) {
        return encrypt(currentSchemaName, tblName, colName, type, val);
    }

    @Override
    public byte[] encrypt(String schemaName, String tblName, String columnName, EncType type, double val) {
        if (type != EncType.enc_float8 && type != EncType.ore_float8) {
            throw new EncdbException("invalid data type for " + type);
        }
        int bufLen = 8;
        ByteBuffer bb = ByteBuffer.allocate(bufLen).order(ByteOrder.LITTLE_ENDIAN);
        return encryptBytes(schemaName, tblName, columnName, type, bb.putDouble(val).array());
    }

    @Override
    public byte[] encrypt(String tableName, String columnName, double val) {
        return encrypt(currentSchemaName, tableName, columnName, val);
    }

    @Override
    public byte[] encrypt(String schemaName, String tableName, String columnName, double val) {
        EncType type = EncType.enc_bytea;
        return encrypt(schemaName, tableName, columnName, type, val);
    }

    @Override
    public byte[] encrypt(String tblName, String colName, EncType type, String val) {
        return encrypt(currentSchemaName, tblName, colName, type, val);
    }

    @Override
    public byte[] encrypt(String schemaName, String tblName, String columnName, EncType type, String val) {
        // Strings are accepted only for det_type, rnd_type and enc_text, and they are encrypted as
        // their UTF-8 bytes. decryptString decodes them with the same charset.
        if (type != EncType.det_type && type != EncType.rnd_type && type != EncType.enc_text) {
            throw new EncdbException("valid enc type is det_type, rnd_type, enc_text for this instance");
        }
        return encryptBytes(schemaName, tblName, columnName, type, val.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public byte[] encrypt(String tableName, String columnName, String val) {
        return encrypt(currentSchemaName, tableName, columnName, val);
    }

    @Override
    public byte[] encrypt(String schemaName, String tableName, String columnName, String val) {
        EncType type = EncType.enc_bytea;
        return encrypt(schemaName, tableName, columnName, type, val);
    }

    @Override
    public byte[] encrypt(String tblName, String colName, EncType type, Timestamp val) {
        return encrypt(currentSchemaName, tblName, colName, type, val);
    }

    @Override
    public byte[] encrypt(String schemaName, String tblName, String columnName, EncType type, Timestamp val) {
        if (type != EncType.enc_timestamp) {
            throw new EncdbException(String.format("enc type %s is not supported in this interface", type.name()));
        }
        // timestampToBytes comes from the base class, and decryptTimestamp reverses it with
        // bytesToTimestamp.
        return encryptBytes(schemaName, tblName, columnName, type, timestampToBytes(val));
    }

    @Override
    public byte[] encrypt(String tableName, String columnName, Timestamp val) {
        return encrypt(currentSchemaName, tableName, columnName, val);
    }

    @Override
    public byte[] encrypt(String schemaName, String tableName, String columnName, Timestamp val) {
        EncType type = EncType.enc_bytea;
        return encrypt(schemaName, tableName, columnName, type, val);
    }

    @Override
    public byte[] encrypt(String tblName, String colName, EncType type, BigDecimal val) {
        return encrypt(currentSchemaName, tblName, colName, type, val);
    }

    @Override
    public byte[] encrypt(String schemaName, String tblName, String columnName, EncType type, BigDecimal val) {
        if (type != EncType.enc_decimal) {
            throw new EncdbException("valid enc type is enc_decimal");
        }
        // Decimals are stored as their toString text, which keeps scale and may use an exponent.
        // Example: 1.50 is stored as "1.50". decryptDecimal parses the text back with the
        // BigDecimal string constructor.
        return encryptBytes(schemaName, tblName, columnName, type, val.toString().getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public byte[] encrypt(String tableName, String columnName, BigDecimal val) {
        return encrypt(currentSchemaName, tableName, columnName, val);
    }

    @Override
    public byte[] encrypt(String schemaName, String tableName, String columnName, BigDecimal val) {
        EncType type = EncType.enc_bytea;
        return encrypt(schemaName, tableName, columnName, type, val);
    }

    @Override
    public BigDecimal decryptDecimal(byte[] val) {
        byte[] plainData = decrypt(val);
        if (plainData == null) {
            throw new EncdbException("decrypt failed");
        }
        return new BigDecimal(new String(plainData));
    }

    /**
     * enc_unknown is rejected before any key lookup. Exceptions from getCipherContext are thrown
     * outside the try block and so reach the caller unwrapped.
     */
    protected byte[] encryptBytes(String schemaName, String tblName, String columnName, EncType type,  byte[] bytes) {
        if (type == EncType.enc_unknown) {
            throw new EncdbException("unsupported encType " + type.name());
        }

        CipherContext cc = getCipherContext(schemaName, tblName, columnName, type);
        try {
            // The cipher is chosen by type and the context's mek, and it encrypts with the
            // context's algorithm, flag and dek. If anything throws, it is rethrown as an
            // EncdbException with its cause.
            Cipher c = Cipher.getDefaultCipher(type, cc.cid);
            return c.encrypt(cc.alg, cc.flags, cc.dek, bytes);
        }catch (Exception e){
            throw new EncdbException("encrypt failed", e);
        }
    }

    @Override
    public byte[] encrypt(String tblName, String colName, EncType type, byte[] val) {
        return encrypt(currentSchemaName, tblName, colName, type, val);
    }

    @Override
    public byte[] encrypt(String schemaName, String tblName, String columnName, EncType type, byte[] val) {
        return encryptBytes(schemaName, tblName, columnName, type, val);
    }

    @Override
    public byte[] encrypt(String tableName, String columnName, byte[] bytes) {
        return encrypt(currentSchemaName, tableName, columnName, bytes);
    }

    @Override
    public byte[] encrypt(String schemaName, String tableName, String columnName, byte[] bytes) {
        EncType type = EncType.enc_bytea;
        return encryptBytes(schemaName, tableName, columnName, type, bytes);
    }

    @Override
    public int decryptInt(byte[] val) {
        byte[] plainData = decrypt(val);
        if (plainData == null) {
            throw new EncdbException("decrypt failed");
        }
        // getInt reads only the first 4 little-endian bytes. Example: a long 5 encrypted as
        // enc_int8 decrypts to 05 00 00 00 00 00 00 00, and this returns 5.
        return ByteBuffer.wrap(plainData).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    @Override
    public long decryptLong(byte[] val) {
        byte[] plainData = decrypt(val);
        if (plainData == null) {
            throw new EncdbException("decrypt failed");
        }
        // Needs at least 8 plaintext bytes; a shorter buffer makes getLong throw
        // BufferUnderflowException.
        return ByteBuffer.wrap(plainData).order(ByteOrder.LITTLE_ENDIAN).getLong();
    }

    @Override
    public Timestamp decryptTimestamp(byte[] val) {
        byte[] plainData = decrypt(val);
        if (plainData == null) {
            throw new EncdbException("decrypt failed");
        }
        return bytesToTimestamp(plainData);
    }

    @Override
    public byte[] decrypt(byte[] val) {
        // Ciphertext given in the hex text form that starts with a backslash and 'x' is first
        // turned back into raw bytes. The length check keeps inputs shorter than 2 bytes from
        // being indexed out of range.
        if (val.length >= 2 && val[0] == '\\' && val[1] == 'x') {
            // pg hex string to byte[]
            val = Utils.pgHexStringToBytes(val);
        }

        // The ciphertext itself carries its EncType and context id. The id selects the key through
        // the base class's getCipherContextById, so decryption needs no table or column.
        Cipher c = Cipher.buildCipherFromData(val);
        EncType t = c.getEncType();
        long cid = c.getCtxId();
        if (null == t || EncType.enc_unknown == t) {
            throw new EncdbException("invalid cipher text");
        }
        CipherContext cc = this.getCipherContextById(cid);
        // Only the three checked exceptions are caught. Their stack traces are printed, and the
        // method ends with the generic failure below. Runtime exceptions from the cipher propagate
        // unchanged.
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

    @Override
    public float decryptFloat(byte[] val) {
        byte[] plainData = decrypt(val);
        if (plainData == null) {
            throw new EncdbException("decrypt failed");
        }
        return ByteBuffer.wrap(plainData).order(ByteOrder.LITTLE_ENDIAN).getFloat();
    }

    @Override
    public double decryptDouble(byte[] val) {
        byte[] plainData = decrypt(val);
        if (plainData == null) {
            throw new EncdbException("decrypt failed");
        }
        // This is the reader for floats that were widened to 8 bytes under enc_float8 or
        // ore_float8.
        return ByteBuffer.wrap(plainData).order(ByteOrder.LITTLE_ENDIAN).getDouble();
    }

    /**
     * The default key name is built from the username alone, with empty dbname, table and column.
     * The context is cached only when the key manager has it; otherwise the cache stays as it was
     * and no error is raised.
     */
    public void loadDefaultKey(char cryptoType) {
        String defaultKeyName = this.keyStore.keynameSearch(this.ksConnection.getUsername(), "", "", "");
        CipherContext cc = new CipherContext();
        if (this.keyStore.getCipherCtxByKName(defaultKeyName, cc, true)) {
            this.ccCache.put(defaultKeyName, cc);
            assert cc.rotated == 0;
        }
    }

    /**
     * The first branch is checked first, so rnd, det and ORE types always get a random dek made in
     * this process, whatever the dek mode. Other types get one only in LOCAL mode; in ENCLAVE mode
     * they ask the key manager to generate the entry under mekId. Example: ore_int8 in ENCLAVE
     * mode still gets a local 32-byte key, while enc_int4 in ENCLAVE mode goes to genDekEntry. Any
     * other dek mode throws.
     */
    @Override
    public CipherContext loadCipherContext(EncType type, String kName) {
        boolean isNoTeeType = (type == EncType.rnd_type || type == EncType.det_type);
        boolean isOreType = (type == EncType.ore_int8 || type == EncType.ore_float8);
        if (isNoTeeType || isOreType || dekMode == Constants.DekGenMode.LOCAL) {
            // 256 bit key for ore types, 128 bit otherwise
            int keySize = isOreType ? 32 : 16;
            byte[] dekBytes = new byte[keySize];
            new SecureRandom().nextBytes(dekBytes);
            // createCipherContext comes from the base class and builds the context from this
            // random dek.
            return createCipherContext(type, kName, dekBytes);
        } else if (dekMode == Constants.DekGenMode.ENCLAVE) {
            CipherContext cc = new CipherContext();
            // Flags come from the value type and the encryption scheme, and the algorithm is the
            // one given at construction.
            cc.flags = Utils.getCCFlag(type, encScheme);
            cc.alg = algo;
            cc.policy = Policy.DEFAULT;
            if (!this.keyStore.genDekEntry(kName, mekId, cc, true)) {
                throw new EncdbException("not able to generate cipher context");
            }
            // Only this branch caches here; caching for the local-dek branch is left to
            // createCipherContext.
            this.ccCache.put(kName, cc);
            return cc;
        }

        throw new EncdbException("invalid mode");
    }

    @Override
    public String decryptString(byte[] val) {
        byte[] plainData = decrypt(val);
        if (plainData == null) {
            throw new EncdbException("decrypt failed");
        }
        return new String(plainData, StandardCharsets.UTF_8);
    }

    @Override
    public Cryptor getCryptor() {
        // NoMekBypass mode is the only mode refused; every other mode returns this same instance.
        if (this.sdkMode == Constants.SDKMode.NoMekBypass) {
            throw new EncdbException("Cryptor is not available in mode " + this.sdkMode.name());
        }
        return this;
    }

    @Override
    public KeyManager getKeyManager() {
        return this.keyStore;
    }


    /**
     * Re-tags a ciphertext with another context id without decrypting it. The raw cipher bytes are
     * lifted out and put into a default cipher of the same EncType under ctxId, so the encrypted
     * payload itself is kept as it is.
     */
    @Override
    public byte[] convertCipherCtxId(byte[] cipherData, long ctxId) {
        Cipher oldCipher = Cipher.buildCipherFromData(cipherData);
        EncType encType = oldCipher.getEncType();
        byte[] rawBytes = oldCipher.getRawCipherBytes(cipherData);
        Cipher newCipher = Cipher.getDefaultCipher(encType, ctxId);
        return newCipher.setRawBytes(rawBytes);
    }

}
