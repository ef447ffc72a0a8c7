/*
 * Encrypts and decrypts typed column values for a PostgreSQL database through per-column cipher
 * contexts, and serves as both the Cryptor and the source of its key manager. The constructor
 * reads the builder and creates a RemoteKeyManager. When a connection is present, it also checks
 * that the database is PostgreSQL and, if a MEK is given, provisions it and caches the default
 * keys. Each typed encrypt overload turns its value into a fixed little-endian or UTF-8 byte
 * layout and passes it to encryptBytes. encryptBytes finds a context by key name in ccCache, then
 * in the key store, and otherwise generates one. decrypt finds the context from the id carried in
 * the cipher text, and the typed decrypt methods reverse the byte layouts.
 */
package com.alibaba.encdb.crypto.remote;

import com.alibaba.encdb.Cryptor;
import com.alibaba.encdb.EncdbSDK;
import com.alibaba.encdb.KeyManager;
import com.alibaba.encdb.cipher.CipherContext;
import com.alibaba.encdb.cipher.Policy;
import com.alibaba.encdb.cipher.CipherSuite;
import com.alibaba.encdb.cipher.Cipher;
import com.alibaba.encdb.common.Constants;
import com.alibaba.encdb.common.EncType;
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
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.zip.DataFormatException;

import org.bouncycastle.crypto.CryptoException;

/**
 * PostgreSQL crypto implementation
 * each db connection with different Mek will get you a different instance
 */
public class PostgresEncdbSdk extends CryptoBase implements Cryptor, EncdbSDK {

    /**
     * May be null; then the constructor skips TEE validation, MEK provisioning and metadata
     * reading, and dbname and currentSchemaName are not read from a connection.
     */
    protected Connection dbConnection;

    /**
     * Order matters: the MEK length is checked first, and the key store is built before the
     * connection block because that block calls keyStore.getCurrentUsername and
     * provisionOrUpdateMek. The Offline and SimpleDek settings come last, so they override the
     * username taken from the key store.
     */
    public PostgresEncdbSdk(EncdbSDKBuilder builder) {
        super(builder.getEncAlgo(), builder.getDekGenMode(), builder.getEncScheme(), builder.getSdkMode());
        if (builder.getMek() != null)
            checkMekLength(builder.getMek());

        this.dbConnection = builder.getDbConnection();
        byte[] mek = builder.getMek();
        this.statelessMode = builder.getStatelessMode();
        this.serverInfo = builder.getServerInfo();
        // Built even when the connection is null, so getKeyManager always has an object to return.
        this.keyStore = new RemoteKeyManager(this.dbConnection, builder.getMek(), this);

        if(this.dbConnection != null) {
            // Runs before mekId is read from serverInfo, so an unsupported algorithm stops
            // construction before any key work.
            validateTeeAlgorithm(serverInfo, algo);
            this.mekId = this.serverInfo.getMekId();
            this.username = this.keyStore.getCurrentUsername();
            this.initConnection(dbConnection);
            if (null != mek) {
                try {
                    // A provisioning or default-key failure fails construction.
                    keyStore.provisionOrUpdateMek(null, mek, null, false, builder.getStatelessMode(), false);
                    // Both separator forms are looked up, but ensureDefaultKey stores each hit
                    // under the username followed by "|default". Because '-' runs first, a '|'
                    // entry found afterwards replaces it in the cache.
                    ensureDefaultKey('-');
                    ensureDefaultKey('|');
                } catch (Exception e) {
                    throw new EncdbException("provision MEK or load default key failed", e);
                }
            }
        }

        // In these modes the username, database name and TEE type come from the builder even if a
        // connection was given, and the key store gets a cipher suite built from that TEE type.
        if  (this.sdkMode == Constants.SDKMode.Offline ||
                this.sdkMode == Constants.SDKMode.SimpleDek) {
            this.username = builder.getUsername();
            this.dbname = builder.getDbname();
            this.teeType = builder.getTeeType();
            this.keyStore.setCipherSuite(new CipherSuite(this.teeType));
        }
    }

    /**
     * Reads the catalog as dbname and the schema as currentSchemaName, which the overloads without
     * a schema argument use.
     */
    private void initConnection(Connection dbConnection) {
        if (dbConnection != null) {
            this.dbConnection = dbConnection;
            try {
                this.dbname = dbConnection.getCatalog();
                this.currentSchemaName = dbConnection.getSchema();
                this.databaseProductName = dbConnection.getMetaData().getDatabaseProductName();

                // Only PostgreSQL connections are accepted. An SQLException while reading metadata
                // is thrown as EncdbException with the cause.
                if (!this.databaseProductName.equals("PostgreSQL")) {
                    throw new EncdbException("only support postgres, but the dbconnection is for: " + this.databaseProductName);
                }
            } catch (SQLException throwables) {
                throw new EncdbException("read connection metadata failed", throwables);
            }
        }
    }

    /**
     * Lookup order is ccCache, then the key store, then loadCipherContext, so a key name gets a
     * new DEK only when neither holds it. tblName and colName must be non-null because
     * equalsIgnoreCase is called on them. A table and column both named "default" map to the
     * database-wide key name built with an empty schema.
     */
    public CipherContext getCipherContext(String schemaName, String tblName, String colName, EncType type) {
        String kName = Utils.buildKeyname(dbConnection, username, dbname, schemaName, tblName, colName);
        if (tblName.equalsIgnoreCase("default") && colName.equalsIgnoreCase("default")) {
            kName = Utils.buildKeyname(dbConnection, username, dbname, "", null, null);
        }

        CipherContext cachedCC = ccCache.get(kName);
        if (null != cachedCC)
            return cachedCC;

        CipherContext cc = new CipherContext();
        // A context found in the store is cached under the same key name, so later calls for this
        // column stop at the ccCache lookup. The assert only runs when assertions are enabled.
        if (keyStore.getCipherCtxByKName(kName, cc, true)) {
            ccCache.put(kName, cc);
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
    public byte[] encrypt(String schemaName, String tblName, String colName, EncType type, int val) {
        // An int is accepted for enc_int4, enc_int8 and ore_int8. enc_int4 writes 4 bytes, and the
        // 8-byte types sign-extend to a long: for example, 1 becomes 01 00 00 00 for enc_int4, and
        // -1 becomes eight ff bytes for enc_int8.
        if (type != EncType.enc_int4 && type != EncType.enc_int8 && type != EncType.ore_int8) {
            throw new EncdbException("invalid data type for " + type);
        }

        int bbLen = (type == EncType.enc_int4) ? 4 : 8;
        ByteBuffer bb = ByteBuffer.allocate(bbLen).order(ByteOrder.LITTLE_ENDIAN);
        byte[] bytes = (type == EncType.enc_int4) ? bb.putInt(val).array() : bb.putLong(val).array();
        return encryptBytes(schemaName, tblName, colName, type, bytes);
    }

    @Override
    public byte[] encrypt(String tblName, String colName, int val) {
        return encrypt(currentSchemaName, tblName, colName, val);
    }

    /**
     * The column type comes from the schema cache, so a column whose type is not one of the int
     * types is rejected by the typed overload called next.
     */
    @Override
    public byte[] encrypt(String schemaName, String tblName, String colName, int val) {
        EncType type = schemaCache.getColumnEncType(schemaName, tblName, colName, dbConnection);
        return encrypt(schemaName, tblName, colName, type, val);
    }

    @Override
    public byte[] encrypt(String tblName, String colName, EncType type, long val) {
        return encrypt(currentSchemaName, tblName, colName, type, val);
    }

    @Override
    public byte[] encrypt(String schemaName, String tblName, String colName, EncType type, long val) {
        // enc_int4 is rejected here because a long is always written as 8 bytes.
        if (type != EncType.enc_int8 && type != EncType.ore_int8) {
            throw new EncdbException("invalid data type for " + type);
        }

        int bufLen = 8;
        ByteBuffer bb = ByteBuffer.allocate(bufLen).order(ByteOrder.LITTLE_ENDIAN);
        return encryptBytes(schemaName, tblName, colName, type, bb.putLong(val).array());
    }

    @Override
    public byte[] encrypt(String tblName, String colName, long val) {
        return encrypt(currentSchemaName, tblName, colName, val);
    }

    @Override
    public byte[] encrypt(String schemaName, String tblName, String colName, long val) {
        EncType type = schemaCache.getColumnEncType(schemaName, tblName, colName, dbConnection);
        return encrypt(schemaName, tblName, colName, type, val);
    }

    @Override
    public byte[] encrypt(String tblName, String colName, EncType type, float val) {
        return encrypt(currentSchemaName, tblName, colName, type, val);
    }

    @Override
    public byte[] encrypt(String schemaName, String tblName, String colName, EncType type, float val) {
        if (type != EncType.enc_float4 && type != EncType.enc_float8 && type != EncType.ore_float8) {
            throw new EncdbException("invalid data type for " + type);
        }

        // enc_float4 writes a 4-byte float; enc_float8 and ore_float8 widen it to an 8-byte
        // double, for example 1.5f becomes the double 1.5.
        boolean isFloatType = (type == EncType.enc_float4);
        int bufLen = isFloatType ?  4 : 8;
        ByteBuffer bb = ByteBuffer.allocate(bufLen).order(ByteOrder.LITTLE_ENDIAN);
        byte[] bytes = isFloatType ? bb.putFloat(val).array() : bb.putDouble(val).array();
        return encryptBytes(schemaName, tblName, colName, type, bytes);
    }

    @Override
    public byte[] encrypt(String tblName, String colName, float val) {
        return encrypt(currentSchemaName, tblName, colName, val);
    }

    @Override
    public byte[] encrypt(String schemaName, String tblName, String colName, float val) {
        EncType type = schemaCache.getColumnEncType(schemaName, tblName, colName, dbConnection);
        return encrypt(schemaName, tblName, colName, type, val);
    }

    @Override
    public byte[] encrypt(String tblName, String colName, EncType type, double val) {
        return encrypt(currentSchemaName, tblName, colName, type, val);
    }

    @Override
    public byte[] encrypt(String schemaName, String tblName, String colName, EncType type, double val) {
        // Only the 8-byte float types accept a double, since it is never narrowed to 4 bytes.
        if (type != EncType.enc_float8 && type != EncType.ore_float8) {
            throw new EncdbException("invalid data type for " + type);
        }

        int bufLen = 8;
        ByteBuffer bb = ByteBuffer.allocate(bufLen).order(ByteOrder.LITTLE_ENDIAN);
        return encryptBytes(schemaName, tblName, colName, type, bb.putDouble(val).array());
    }

    @Override
    public byte[] encrypt(String tblName, String colName, double val) {
        return encrypt(currentSchemaName, tblName, colName, val);
    }

    @Override
    public byte[] encrypt(String schemaName, String tblName, String colName, double val) {
        EncType type = schemaCache.getColumnEncType(schemaName, tblName, colName, dbConnection);
        return encrypt(schemaName, tblName, colName, type, val);
    }

    @Override
    public byte[] encrypt(String tblName, String colName, EncType type, String val) {
        return encrypt(currentSchemaName, tblName, colName, type, val);
    }

    @Override
    public byte[] encrypt(String schemaName, String tblName, String colName, EncType type, String val) {
        // The string is stored as its UTF-8 bytes, with no length prefix or terminator added.
        if (type != EncType.det_type && type != EncType.rnd_type && type != EncType.enc_text) {
            throw new EncdbException("valid enc type is det_type, rnd_type, enc_text for this instance");
        }
        return encryptBytes(schemaName, tblName, colName, type, val.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public byte[] encrypt(String tblName, String colName, String val) {
        return encrypt(currentSchemaName, tblName, colName, val);
    }

    @Override
    public byte[] encrypt(String schemaName, String tblName, String colName, String val) {
        EncType type = schemaCache.getColumnEncType(schemaName, tblName, colName, dbConnection);
        return encrypt(schemaName, tblName, colName, type, val);
    }

    @Override
    public byte[] encrypt(String tblName, String colName, EncType type, Timestamp val) {
        return encrypt(currentSchemaName, tblName, colName, type, val);
    }

    @Override
    public byte[] encrypt(String schemaName, String tblName, String colName, EncType type, Timestamp val) {
        // The byte layout comes from timestampToBytes, and decryptTimestamp reverses it with
        // bytesToTimestamp.
        if (type != EncType.enc_timestamp) {
            throw new EncdbException(String.format("enc type %s is not supported in this interface", type.name()));
        }
        return encryptBytes(schemaName, tblName, colName, type, timestampToBytes(val));
    }

    @Override
    public byte[] encrypt(String tblName, String colName, Timestamp val) {
        return encrypt(currentSchemaName, tblName, colName, val);
    }

    @Override
    public byte[] encrypt(String schemaName, String tblName, String colName, Timestamp val) {
        EncType type = schemaCache.getColumnEncType(schemaName, tblName, colName, dbConnection);
        return encrypt(schemaName, tblName, colName, type, val);
    }

    @Override
    public byte[] encrypt(String tblName, String colName, EncType type, BigDecimal val) {
        return encrypt(currentSchemaName, tblName, colName, type, val);
    }

    @Override
    public byte[] encrypt(String schemaName, String tblName, String colName, EncType type, BigDecimal val) {
        if (type != EncType.enc_decimal) {
            throw new EncdbException("valid enc type is enc_decimal");
        }
        // The value is stored as the UTF-8 text of toString, which can use exponent notation, e.g.
        // 1E+3. decryptDecimal parses that text back with the BigDecimal string constructor.
        return encryptBytes(schemaName, tblName, colName, type, val.toString().getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public byte[] encrypt(String tblName, String colName, BigDecimal val) {
        return encrypt(currentSchemaName, tblName, colName, val);
    }

    @Override
    public byte[] encrypt(String schemaName, String tblName, String colName, BigDecimal val) {
        EncType type = schemaCache.getColumnEncType(schemaName, tblName, colName, dbConnection);
        return encrypt(schemaName, tblName, colName, type, val);
    }

    @Override
    public BigDecimal decryptDecimal(byte[] val) {
        byte[] plainData = decrypt(val);
        if (plainData == null) {
            throw new EncdbException("decrypt failed");
        }
        // The text holds only ASCII digits, signs, points and exponents, so decoding with the
        // default charset gives the same string.
        return new BigDecimal(new String(plainData));
    }

    /**
     * enc_unknown is rejected before any key lookup, so no cipher context is created for it.
     * getCipherContext sits outside the try, so its own EncdbException reaches the caller
     * unwrapped.
     */
    protected byte[] encryptBytes(String schemaName, String tblName, String colName, EncType type, byte[] bytes) {
        if (type == EncType.enc_unknown)
            throw new EncdbException("unsupported encType " + type.name());

        CipherContext cc = getCipherContext(schemaName, tblName, colName, type);

        // Any cipher failure is thrown as an EncdbException with its cause.
        try {
            // The cipher layout is chosen by the enc type and is tagged with the context id, which
            // decrypt later reads back to find the key.
            Cipher c = Cipher.getDefaultCipher(type, cc.cid);
            return c.encrypt(cc.alg, cc.flags, cc.dek, bytes);
        } catch (Exception e) {
            throw new EncdbException("encrypt failed", e);
        }
    }

    @Override
    public byte[] encrypt(String tblName, String colName, EncType type, byte[] val) {
        return encrypt(currentSchemaName, tblName, colName, type, val);
    }

    /**
     * Raw bytes are passed through without the per-type checks of the typed overloads; only
     * enc_unknown is refused.
     */
    @Override
    public byte[] encrypt(String schemaName, String tblName, String colName, EncType type, byte[] val) {
        return encryptBytes(schemaName, tblName, colName, type, val);
    }

    @Override
    public byte[] encrypt(String tblName, String colName, byte[] bytes) {
        return encrypt(currentSchemaName, tblName, colName, bytes);
    }

    @Override
    public byte[] encrypt(String schemaName, String tblName, String colName, byte[] bytes) {
        EncType type = schemaCache.getColumnEncType(schemaName, tblName, colName, dbConnection);
        return encryptBytes(schemaName, tblName, colName, type, bytes);
    }

    @Override
    public int decryptInt(byte[] val) {
        byte[] plainData = decrypt(val);
        if (plainData == null) {
            throw new EncdbException("decrypt failed");
        }
        // Reads the first 4 little-endian bytes. A value encrypted as enc_int8 from the int 5
        // decrypts to 05 followed by seven zero bytes and still yields 5, because only the low 32
        // bits are read.
        return ByteBuffer.wrap(plainData).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    @Override
    public long decryptLong(byte[] val) {
        byte[] plainData = decrypt(val);
        if (plainData == null) {
            throw new EncdbException("decrypt failed");
        }
        // Needs at least 8 plaintext bytes; a 4-byte enc_int4 plaintext makes getLong throw a
        // BufferUnderflowException.
        return ByteBuffer.wrap(plainData).order(ByteOrder.LITTLE_ENDIAN).getLong();
    }

    @Override
    public Timestamp decryptTimestamp(byte[] val){
        byte[] plainData = decrypt(val);
        if (plainData == null) {
            throw new EncdbException("decrypt failed");
        }
        return bytesToTimestamp(plainData);
    }

    @Override
    public byte[] decrypt(byte[] val) {
        // cipher text given as a postgres hex string ("\x...")
        if (val.length >= 2 && val[0] == '\\' && val[1] == 'x') {
            val = Utils.pgHexStringToBytes(val);
        }

        Cipher c = Cipher.buildCipherFromData(val);
        EncType t = c.getEncType();
        long cid = c.getCtxId();
        if (null == t || EncType.enc_unknown == t) {
            throw new EncdbException("invalid cipher text");
        }
        // The key is chosen by the context id inside the cipher text, not by table or column, so
        // the caller needs no column information.
        CipherContext cc = getCipherContextById(cid);
        try {
            // Only the three checked cipher exceptions are caught and printed. Any other exception
            // escapes unchanged, while these three fall through to the generic failure below.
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
        // Reads 4 bytes, matching the enc_float4 layout; an 8-byte double plaintext would be read
        // as its first 4 bytes.
        return ByteBuffer.wrap(plainData).order(ByteOrder.LITTLE_ENDIAN).getFloat();
    }

    @Override
    public double decryptDouble(byte[] val) {
        byte[] plainData = decrypt(val);
        if (plainData == null) {
            throw new EncdbException("decrypt failed");
        }
        return ByteBuffer.wrap(plainData).order(ByteOrder.LITTLE_ENDIAN).getDouble();
    }

    /**
     * Looks up the username followed by the separator and "default". A context found with '-' is
     * cached under the "|default" form, so both spellings land on one cache entry, and nothing is
     * cached when the store has no such key.
     */
    public void ensureDefaultKey(char separator) {
        String defaultKeyName = this.username + separator + "default";
        CipherContext cc = new CipherContext();
        if (keyStore.getCipherCtxByKName(defaultKeyName, cc, true)) {
            if (separator == '-') {
                defaultKeyName = this.username + "|default";
            }
            ccCache.put(defaultKeyName, cc);
            assert cc.rotated == 0;
        }
    }

    @Override
    public CipherContext loadCipherContext(EncType type, String kName) {
        // Random, deterministic and ORE types always get a locally generated DEK, whatever the DEK
        // mode. For example, ore_int8 in ENCLAVE mode still gets a local 32-byte key, while
        // enc_int4 in ENCLAVE mode asks the key store.
        boolean isNoTeeType = ( type == EncType.rnd_type || type == EncType.det_type);
        boolean isOreType = (type == EncType.ore_int8 || type == EncType.ore_float8);
        if (isNoTeeType || isOreType || dekMode == Constants.DekGenMode.LOCAL) {
            // ORE keys are 32 bytes and the others are 16.
            int keySize = isOreType ? 32 : 16;
            byte[] dekBytes = new byte[keySize];
            new SecureRandom().nextBytes(dekBytes);
            return createCipherContext(type, kName, dekBytes);
        } else if (dekMode == Constants.DekGenMode.ENCLAVE) {
            CipherContext cc = new CipherContext();
            // For enclave generation only the flags, algorithm and default policy are set here;
            // genDekEntry fills in the rest for this mekId before the context is cached.
            cc.flags = Utils.getCCFlag(type, encScheme);
            cc.alg = algo;
            cc.policy = Policy.DEFAULT;
            if (keyStore.genDekEntry(kName,mekId, cc, true)) {
                ccCache.put(kName, cc);
                return cc;
            } else {
                throw new EncdbException("not able to generate cipher context");
            }
        } else {
            // Reached for any other DEK mode when the type is not a random, deterministic or ORE
            // type.
            throw new EncdbException("invalid mode");
        }
    }

    @Override
    public String decryptString(byte[] val) {
        byte[] plainData = decrypt(val);
        if (plainData == null) {
            throw new EncdbException("decrypt failed");
        }
        // Decodes as UTF-8, matching the string and text encrypt path.
        return new String(plainData, StandardCharsets.UTF_8);
    }

    @Override
    public Cryptor getCryptor() {
        // Only the NoMekBypass mode refuses; the key manager stays available in that mode.
        if (this.sdkMode == Constants.SDKMode.NoMekBypass)
            throw new EncdbException("Cryptor is not available in mode " + this.sdkMode.name());
        return this;
    }

    @Override
    public KeyManager getKeyManager() {
        return keyStore;
    }

    @Override
    public byte[] convertCipherCtxId(byte[] cipherData, long ctxId) {
        // The enc type is read from the old cipher text and kept.
        Cipher oldCipher = Cipher.buildCipherFromData(cipherData);
        EncType encType = oldCipher.getEncType();
        // The encrypted payload is moved as is, with no decryption or re-encryption. Only the
        // context id attached to it changes, so decrypt will look up the key under ctxId
        // afterwards.
        byte[] rawBytes = oldCipher.getRawCipherBytes(cipherData);
        Cipher newCipher = Cipher.getDefaultCipher(encType, ctxId);
        return newCipher.setRawBytes(rawBytes);
    }

    /**
     * Returns the builder's connection, which may be null.
     */
    public Connection getDbConnection() { return dbConnection; }
}
