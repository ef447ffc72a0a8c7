/*
 * Client-side column encryption for a PostgreSQL database. Values are turned into bytes, encrypted
 * under a per-column data key (DEK), and later decrypted from raw or hex-text ciphertext. The
 * typed encrypt overloads narrow down to the long, double and String versions, which all end in
 * encryptBytes. encryptBytes gets its key through resolveKeyState: first the in-memory ccCache,
 * then the RemoteKeyManager, and last a freshly generated random DEK. The catalog, schema and
 * username captured when the connection is set up are part of every key name. Decryption parses
 * the ciphertext to get its type and context id, then looks up the matching key.
 */
package com.alibaba.encdb.crypto.remote;

import com.alibaba.encdb.Cryptor;
import com.alibaba.encdb.EncdbSDK;
import com.alibaba.encdb.KeyManager;
import com.alibaba.encdb.cipher.Cipher;
import com.alibaba.encdb.cipher.CipherContext;
import com.alibaba.encdb.common.Constants;
import com.alibaba.encdb.common.EncType;
import com.alibaba.encdb.common.Utils;
import com.alibaba.encdb.crypto.EncdbSDKBuilder;
import com.alibaba.encdb.crypto.CryptoBase;
import com.alibaba.encdb.exception.EncdbException;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.zip.DataFormatException;

import org.bouncycastle.crypto.CryptoException;

/**
 * Acts both as the Cryptor and as the EncdbSDK entry point: getCryptor returns the instance itself
 * and getKeyManager returns its RemoteKeyManager.
 */
public class CryptoSdk extends CryptoBase implements Cryptor, EncdbSDK {
    /**
     * Passed to Utils.buildKeyname and schemaCache.resolve on every call. The constructor sets it
     * from the builder, and initConnection may set it again.
     */
    private Connection dbConnection;

    /**
     * Passes a null username. When a connection is present, the username actually used is read
     * from the key manager.
     */
    public CryptoSdk(EncdbSDKBuilder builder) {
        this(null, builder.getMek(), builder.getDbConnection(), builder.getEncAlgo(), builder);
    }

    public CryptoSdk(String username, byte[] mek, Connection dbConnection, Constants.EncAlgo algo, EncdbSDKBuilder builder) throws EncdbException {
        super(algo, Constants.DekGenMode.LOCAL, Constants.EncScheme.RND, Constants.SDKMode.Default);
        // A null MEK skips the length check and is handed to RemoteKeyManager unchanged.
        if (mek != null) {
            checkMekLength(mek);
        }
        this.serverInfo = builder.getServerInfo();
        this.dbConnection = builder.getDbConnection();
        this.statelessMode = builder.getStatelessMode();
        // Must be created before the connection block, because the username is read from this key
        // store.
        this.keyStore = new RemoteKeyManager(dbConnection, mek, this);
        // With no connection, the TEE algorithm check, the MEK id, the username and the connection
        // metadata are all skipped, so key names are built from whatever the base class holds for
        // those fields.
        if (dbConnection != null)  {
            validateTeeAlgorithm(serverInfo, algo);
            this.mekId = this.serverInfo.getMekId();
            this.username = keyStore.getCurrentUsername();
            initConnection(dbConnection);
        }
    }

    private void initConnection(Connection dbConnection) {
        if(dbConnection != null) {
            this.dbConnection = dbConnection;
            try {
                // dbname becomes part of every key name, and currentSchemaName is the schema the
                // schema-less overloads fall back to.
                this.dbname = dbConnection.getCatalog();
                this.currentSchemaName = dbConnection.getSchema();
                this.databaseProductName = dbConnection.getMetaData().getDatabaseProductName();
                // A non-PostgreSQL connection fails construction, and so does an SQLException
                // from the metadata calls (thrown as EncdbException with the cause).
                if (!databaseProductName.equals("PostgreSQL")) {
                    throw new EncdbException("only support postgres, but the dbconnection is for: " + databaseProductName);
                }
            } catch (SQLException throwables) {
                throw new EncdbException("read connection metadata failed", throwables);
            }
        }
    }

    /**
     * resolve the key to be used for the given schemaName, tblName, colName.
     * first to check the local cache, then to ask the key manager, and otherwise to generate a new key locally
     */
    public CipherContext resolveKeyState(String schemaName, String tblName, String colName, EncType type) {
        // lookup local cache to find cipher context
        String kName = Utils.buildKeyname(dbConnection, username, dbname, schemaName, tblName, colName);
        // When both table and column are "default" (in any case), the schema is replaced by "" and
        // the table and column by null. Every such schema then maps to one database-wide key name.
        if (tblName.equalsIgnoreCase("default") && colName.equalsIgnoreCase("default")) {
            kName = Utils.buildKeyname(dbConnection, username, dbname, "", null, null);
        }
        // A cache hit skips the key manager entirely, so later changes to the stored key are not
        // seen until the cache entry is replaced.
        CipherContext cachedCC = ccCache.get(kName);
        if(cachedCC != null) {
            return cachedCC;
        }

        // ask the key manager for a stored key
        CipherContext cc = new CipherContext();
        // A key found in the key manager is cached under the same name, so the next lookup is
        // served from ccCache.
        if(keyStore.getCipherCtxByKName(kName, cc, true)) {
            ccCache.put(kName, cc);
            // Only checked when assertions are enabled with -ea; otherwise a rotated context is
            // returned unchecked.
            assert cc.rotated == 0;
            return cc;
        }

        // otherwise generate a new key locally
        return loadCipherContext(type, kName);
    }

    @Override
    public byte[] encrypt(String tblName, String colName, EncType type, int val) {
        // currentSchemaName holds the connection's current schema, so overloads without a schema use it
        // as the default.
        return encrypt(this.currentSchemaName, tblName, colName, type, val);
    }

    @Override
    public byte[] encrypt(String schemaName, String tblName, String colName, EncType type, int val) {
        // The int is widened to long and encrypted as 8 bytes. For example, 5 becomes the
        // little-endian bytes 05 00 00 00 00 00 00 00.
        return encrypt(schemaName, tblName, colName, type, (long)val);
    }

    @Override
    public byte[] encrypt(String tblName, String colName, int val) {
        return encrypt(this.currentSchemaName, tblName, colName, val);
    }

    @Override
    public byte[] encrypt(String schemaName, String tblName, String colName, int val) {
        // The column's type is looked up on every call and then checked by the typed overload. Int
        // and long values are therefore accepted only for ore_int8 columns; any other resolved
        // type throws "invalid data type".
        EncType type = schemaCache.resolve(schemaName, tblName, colName, this.dbConnection);
        return encrypt(schemaName, tblName, colName, type, val);
    }

    @Override
    public byte[] encrypt(String tblName, String colName, EncType type, long val) {
        return encrypt(this.currentSchemaName, tblName, colName, type, val);
    }

    @Override
    public byte[] encrypt(String schemaName, String tblName, String colName, EncType type, long val) {
        if (type != EncType.ore_int8)
            throw new EncdbException("invalid data type for " + type);
        int bufLen = 8; //sizeof int8 type
        // Little-endian byte order; decryptLong reads the bytes back with the same order.
        ByteBuffer bb = ByteBuffer.allocate(bufLen).order(ByteOrder.LITTLE_ENDIAN);
        return encryptBytes(schemaName, tblName, colName, type, bb.putLong(val).array());
    }

    @Override
    public byte[] encrypt(String tblName, String colName, long val) {
        return encrypt(this.currentSchemaName, tblName, colName, val);
    }

    @Override
    public byte[] encrypt(String schemaName, String tblName, String colName, long val) {
        EncType type = schemaCache.resolve(schemaName, tblName, colName, this.dbConnection);
        return encrypt(schemaName, tblName, colName, type, val);
    }

    @Override
    public byte[] encrypt(String tblName, String colName, EncType type, float val) {
        return encrypt(this.currentSchemaName, tblName, colName, type, val);
    }

    @Override
    public byte[] encrypt(String schemaName, String tblName, String colName, EncType type, float val) {
        // Widening is exact, but the float's rounding error carries over. For example, 0.1f
        // becomes 0.10000000149011612, and decryptDouble returns that value, not 0.1.
        return encrypt(schemaName, tblName, colName, type, (double)val);
    }

    @Override
    public byte[] encrypt(String tblName, String colName, float val) {
        return encrypt(this.currentSchemaName, tblName, colName, val);
    }

    @Override
    public byte[] encrypt(String schemaName, String tblName, String colName, float val) {
        EncType type = schemaCache.resolve(schemaName, tblName, colName, this.dbConnection);
        return encrypt(schemaName, tblName, colName, type, val);
    }

    @Override
    public byte[] encrypt(String tblName, String colName, EncType type, double val) {
        return encrypt(this.currentSchemaName, tblName, colName, type, val);
    }

    @Override
    public byte[] encrypt(String schemaName, String tblName, String colName, EncType type, double val) {
        if (type != EncType.ore_float8)
            throw new EncdbException("invalid data type for " + type);
        int bufLen = 8; //sizeof double type
        ByteBuffer bb = ByteBuffer.allocate(bufLen).order(ByteOrder.LITTLE_ENDIAN);
        return encryptBytes(schemaName, tblName, colName, type, bb.putDouble(val).array());
    }

    @Override
    public byte[] encrypt(String tblName, String colName, double val) {
        return encrypt(this.currentSchemaName, tblName, colName, val);
    }

    @Override
    public byte[] encrypt(String schemaName, String tblName, String colName, double val) {
        EncType type = schemaCache.resolve(schemaName, tblName, colName, this.dbConnection);
        return encrypt(schemaName, tblName, colName, type, val);
    }

    @Override
    public byte[] encrypt(String tblName, String colName, String val) {
        return encrypt(this.currentSchemaName, tblName, colName, val);
    }

    @Override
    public byte[] encrypt(String schemaName, String tblName, String colName, String val) {
        // A null string returns null before any type lookup or key resolution, so no key is
        // created for it.
        if (val == null)
            return null;
        EncType type = schemaCache.resolve(schemaName, tblName, colName, this.dbConnection);
        // Strings are encrypted as their UTF-8 bytes, and decryptString decodes them with the same
        // charset.
        return encryptBytes(schemaName, tblName, colName, type, val.getBytes(StandardCharsets.UTF_8));
    }

    protected byte[] encryptBytes(String schemaName, String tblName, String colName, EncType type, byte[] bytes) {
        // Only det_type, rnd_type, ore_int8 and ore_float8 pass this check, so raw UTF-8 bytes can
        // also reach the ORE types through the String path.
        if (type != EncType.det_type && type != EncType.rnd_type && type != EncType.ore_int8
                && type != EncType.ore_float8) {
            throw new EncdbException("unknown enc type for given tblName=" + tblName + ", colName=" + colName + " type="
                    + type.toString());
        }
        // This can create and register a new DEK as a side effect when neither the cache nor the
        // key manager has one.
        CipherContext cc = resolveKeyState(schemaName, tblName, colName, type);
        // Any failure inside the cipher is thrown as an EncdbException with its cause.
        try {
            // The context id is passed to the cipher. decrypt later finds the key through the
            // context id it parses from the ciphertext.
            Cipher c = Cipher.getDefaultCipher(type, cc.cid);
            return c.encrypt(cc.alg, cc.flags, cc.dek, bytes);
        } catch (Exception e) {
            throw new EncdbException("encrypt failed", e);
        }
    }

    /**
     * create a new cipher context with a locally generated DEK
     */
    @Override
    public CipherContext loadCipherContext(EncType type, String kName) {
        if (dekMode == Constants.DekGenMode.LOCAL) {
            // Generate DEK locally
            int keySize;
            // ORE types get a 32-byte DEK; det_type and rnd_type get a 16-byte DEK.
            if (type == EncType.ore_int8 || type == EncType.ore_float8) {
                keySize = 32;
            }
            else {
                keySize = 16;
            }
            byte[] dekBytes = new byte[keySize];
            // Each call creates a new SecureRandom, and the DEK is drawn from it.
            new SecureRandom().nextBytes(dekBytes);

            // build the cipher context for kName from the new DEK
            return createCipherContext(type, kName, dekBytes);
        }
        else {
            throw new EncdbException("invalid dekGenMode " + dekMode.name());
        }
    }


    @Override
    public byte[] decrypt(byte[] val) {
        // for hextext input
        if (val.length >= 2 && val[0] == 0x5C && val[1] == 0x78) { // magic string for PG as: \xdeadbeaf
            // After conversion, hex-text input goes through the same parsing as raw binary
            // ciphertext.
            val = Utils.pgHexStringToBytes(val);
        }

        // parse the sql encValue to ciphertext and metadata
        Cipher c = Cipher.buildCipherFromData(val);
        EncType t = c.getEncType();

        // check enctype is valid
        long cid = c.getCtxId();
        // A null or enc_unknown type means the bytes could not be parsed as ciphertext, and the
        // key is not looked up.
        if (null != t && EncType.enc_unknown != t) {
            CipherContext cc = getCipherContextById(cid);
            try {
                return c.decrypt(cc.alg, cc.dek, val);
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (DataFormatException e) {
                e.printStackTrace();
            } catch (CryptoException e) {
                e.printStackTrace();
            }
            throw new EncdbException("not able to decrypt");
        } else {
            throw new EncdbException("invalid cipher text");
        }
    }

    @Override
    public long decryptLong(byte[] val) {
        byte[] plainData = decrypt(val);
        if (plainData == null) {
            throw new EncdbException("decrypt failed");
        }
        // Reads the first 8 plaintext bytes as a little-endian long, mirroring encrypt. A
        // plaintext shorter than 8 bytes throws BufferUnderflowException.
        return ByteBuffer.wrap(plainData).order(ByteOrder.LITTLE_ENDIAN).getLong();
    }

    @Override
    public double decryptDouble(byte[] val) {
        byte[] plainData = decrypt(val);
        if (plainData == null) {
            throw new EncdbException("decrypt failed");
        }
        // Same 8-byte little-endian layout as the double encrypt. Float inputs come back as their
        // widened double value.
        return ByteBuffer.wrap(plainData).order(ByteOrder.LITTLE_ENDIAN).getDouble();
    }

    @Override
    public String decryptString(byte[] val) {
        // Null in gives null out, matching encrypt(String), which returns null for a null value.
        if (val == null) {
            return null;
        }
        byte[] plainData = decrypt(val);
        if (plainData == null) {
            throw new EncdbException("decrypt failed");
        }
        return new String(plainData, StandardCharsets.UTF_8);
    }

    @Override
    public Cryptor getCryptor() {
        // Returns the instance itself, so the SDK and the cryptor share one key cache and one
        // connection.
        return this;
    }

    @Override
    public KeyManager getKeyManager() {
        // Returns the RemoteKeyManager built in the constructor, which also backs resolveKeyState.
        return this.keyStore;
    }

}
