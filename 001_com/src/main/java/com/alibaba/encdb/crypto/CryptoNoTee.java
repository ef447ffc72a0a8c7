/*
 * Encrypts and decrypts column values on the client, with keys generated locally and stored
 * through a key store on the database connection, and no trusted execution backend. The typed
 * encrypt overloads narrow to three paths. Integers become 8 little-endian bytes for ore_int8,
 * floats become 8 little-endian double bytes for ore_float8, and strings become UTF-8 bytes. A
 * missing type is read from the schema cache, and a missing schema becomes the connection's
 * current schema. encryptInternal then finds the column's cipher context by key name, creating a
 * random key on first use, and decryption loads the context by the cipher id found in the
 * ciphertext.
 */
package com.alibaba.encdb.crypto;

import com.alibaba.encdb.Cryptor;
import com.alibaba.encdb.EncdbSDK;
import com.alibaba.encdb.KeyManager;
import com.alibaba.encdb.cipher.Cipher;
import com.alibaba.encdb.cipher.CipherContext;
import com.alibaba.encdb.common.Constants;
import com.alibaba.encdb.common.EncType;
import com.alibaba.encdb.common.Utils;
import com.alibaba.encdb.exception.EncdbException;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.sql.Connection;
import java.util.zip.DataFormatException;

import org.bouncycastle.crypto.CryptoException;

public class CryptoNoTee extends CryptoBase implements EncdbSDK, Cryptor {

    /**
     * The builder path passes no user name; with a connection the name is read from the key store
     * instead.
     */
    public CryptoNoTee(EncdbSDKBuilder builder) {
        this(null, builder.mek, builder.dbConnection, builder.encAlgo, builder);
    }

    /**
     * Always LOCAL key generation, RND scheme and Default SDK mode, whatever the builder holds.
     * Without a connection only the key store is built, so mekId stays 0 and username, database
     * and schema stay unset.
     */
    public CryptoNoTee(String username, byte[] mek, Connection dbConnection, Constants.EncAlgo algo, EncdbSDKBuilder builder) throws EncdbException {
        super(algo, Constants.DekGenMode.LOCAL, Constants.EncScheme.RND, Constants.SDKMode.Default);
        if (mek != null) {
            this.checkMekLength(mek);
        }

        // Server info comes from the builder when there is one, is otherwise requested over the
        // connection, and stays null when there is neither.
        this.serverInfo = builder != null ? builder.serverInfo : dbConnection == null ? null : ServerInfo.requestServerInfo(dbConnection);
        this.dbConnection = dbConnection;
        this.statelessMode = builder != null ? builder.statelessMode : Constants.Stateless.NeverExpire;
        // Built before the connection steps below, because getCurrentUsername is called on it
        // there.
        keyStore = new KeyManagerImpl(dbConnection, mek, this);

        if (dbConnection != null) {
            // Order matters: the FPGA check and mekId need serverInfo, and getCurrentDbConnection
            // then sets the dbname and currentSchemaName used by the schema-less overloads.
            checkFPGASetting(serverInfo, algo);
            this.mekId = serverInfo.getMekId();
            this.username = keyStore.getCurrentUsername();
            this.getCurrentDbConnection(dbConnection);
        }
    }

    /**
     * Overloads without a schema use currentSchemaName, which is set only when a connection was
     * given.
     */
    public byte[] encrypt(String tblName, String colName, EncType type, int val) {
        return this.encrypt(this.currentSchemaName, tblName, colName, type, val);
    }

    public byte[] encrypt(String schemaName, String tblName, String colName, EncType type, int val) {
        // Ints are widened to long, so ore_int8 is the only type they can be encrypted as.
        return this.encrypt(schemaName, tblName, colName, type, (long)val);
    }

    public byte[] encrypt(String tblName, String colName, int val) {
        return this.encrypt(this.currentSchemaName, tblName, colName, val);
    }

    public byte[] encrypt(String schemaName, String tblName, String colName, int val) {
        EncType type = this.schemaCache.getEncType(schemaName, tblName, colName, this.dbConnection);
        return this.encrypt(schemaName, tblName, colName, type, val);
    }

    public byte[] encrypt(String tblName, String colName, EncType type, long val) {
        return this.encrypt(this.currentSchemaName, tblName, colName, type, val);
    }

    /**
     * Only ore_int8 passes. The value is written as 8 little-endian bytes, so 258 becomes 02 01 00
     * 00 00 00 00 00, which decryptLong reads back.
     */
    public byte[] encrypt(String schemaName, String tblName, String colName, EncType type, long val) {
        if (type != EncType.ore_int8) {
            throw new EncdbException("invalid data type for " + type);
        }

        ByteBuffer bb = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
        return this.encryptInternal(schemaName, tblName, colName, type, bb.putLong(val).array());
    }

    public byte[] encrypt(String tblName, String colName, long val) {
        return this.encrypt(this.currentSchemaName, tblName, colName, val);
    }

    public byte[] encrypt(String schemaName, String tblName, String colName, long val) {
        EncType type = this.schemaCache.getEncType(schemaName, tblName, colName, this.dbConnection);
        return this.encrypt(schemaName, tblName, colName, type, val);
    }


    public byte[] encrypt(String tblName, String colName, EncType type, float val) {
        return this.encrypt(this.currentSchemaName, tblName, colName, type, val);
    }

    public byte[] encrypt(String schemaName, String tblName, String colName, EncType type, float val) {
        // Widening float to double is exact, so 1.5f gives 1.5; only ore_float8 then passes the
        // check.
        return this.encrypt(schemaName, tblName, colName, type, (double)val);
    }

    public byte[] encrypt(String tblName, String colName, float val) {
        return this.encrypt(this.currentSchemaName, tblName, colName, val);
    }

    public byte[] encrypt(String schemaName, String tblName, String colName, float val) {
        EncType type = this.schemaCache.getEncType(schemaName , tblName, colName, this.dbConnection);
        return this.encrypt(schemaName, tblName, colName, type, val);
    }

    public byte[] encrypt(String tblName, String colName, EncType type, double val) {
        return this.encrypt(this.currentSchemaName, tblName, colName, type, val);
    }

    /**
     * Only ore_float8 passes; the double is stored as its 8 IEEE 754 bytes in little-endian order,
     * matching decryptDouble.
     */
    public byte[] encrypt(String schemaName, String tblName, String colName, EncType type, double val) {
        if (type != EncType.ore_float8) {
            throw new EncdbException("invalid data type for " + type);
        }

        ByteBuffer bb = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
        return this.encryptInternal(schemaName, tblName, colName, type, bb.putDouble(val).array());
    }

    public byte[] encrypt(String tblName, String colName, double val) {
        return this.encrypt(this.currentSchemaName, tblName, colName, val);
    }

    public byte[] encrypt(String schemaName, String tblName, String colName, double val) {
        EncType type = this.schemaCache.getEncType(schemaName, tblName, colName, this.dbConnection);
        return this.encrypt(schemaName, tblName, colName, type, val);
    }

    public byte[] encrypt(String tblName, String colName, String val) {
        return this.encrypt(this.currentSchemaName, tblName, colName, val);
    }

    /**
     * A null string encrypts to null rather than throwing, and decryptString maps null back to
     * null.
     */
    public byte[] encrypt(String schemaName, String tblName, String colName, String val) {
        if (null == val) {
            return null;
        }
        EncType type = this.schemaCache.getEncType(schemaName, tblName, colName, this.dbConnection);
        // encode explicitly as UTF-8 so the bytes match a utf-8 encoded PG database
        return this.encryptInternal(schemaName, tblName, colName, type, val.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Accepts only the four listed types, and anything else fails before a key is looked up or
     * created. The context comes from getCipherContextByKeyName, so the first encrypt of a column
     * may insert a new key.
     */
    protected byte[] encryptInternal(String schemaName, String tblName, String colName, EncType type, byte[] bytes) {
        if (type != EncType.det_type && type != EncType.rnd_type && type != EncType.ore_int8 && type != EncType.ore_float8) {
            throw new EncdbException("unknown enc type for given tblName=" + tblName + ", colName=" + colName + " type=" + type.toString());
        }
        CipherContext cc = getCipherContextByKeyName(schemaName, tblName, colName, type);
        try {
            // The cipher carries the context id, which decrypt later reads back from the
            // ciphertext to find the key.
            Cipher c = Cipher.getDefaultCipher(type, cc.cid);
            return c.encrypt(cc.alg, cc.flags, cc.dek, bytes);
        } catch (Exception e) {
            throw new EncdbException("encrypt failed", e);
        }
    }

    /**
     * Overrides the base fallback. Under LOCAL mode it makes a fresh random key of 32 bytes for
     * ORE types and 16 bytes otherwise, then inserts and caches it through insertCipherContext.
     */
    @Override
    CipherContext getOrGenerateCipherCtx(EncType type, String kName) {
        if (this.dekMode == Constants.DekGenMode.LOCAL) {
            int keySize;

            if (type == EncType.ore_int8 || type == EncType.ore_float8) {
                keySize = 32;
            } else {
                keySize = 16;
            }

            byte[] dekBytes = new byte[keySize];
            SecureRandom random = new SecureRandom();
            random.nextBytes(dekBytes);
            return this.insertCipherContext(type, kName, dekBytes);
        } else {
            throw new EncdbException("invalid dekGenMode " + this.dekMode.name());
        }
    }

    public byte[] decrypt(byte[] val) {
        if(val.length >=2 && val[0] == 0x5C && val[1] == 0x78) { // the byte[] that has \x(hex) format
            val = Utils.pgHexStringToBytes(val);
        }

        Cipher c = Cipher.buildCipherFromData(val);
        EncType t = c.getEncType();
        long cid = c.getCtxId();
        // A header without a known type is rejected before any key lookup.
        if (null == t || EncType.enc_unknown == t) {
            throw new EncdbException("invalid cipher text");
        }

        // The id alone picks the key through the cache or key store, so decrypting needs no
        // schema, table or column name.
        CipherContext cc = this.getCipherContextByCid(cid);
        try {
            return c.decrypt(cc.alg, cc.dek, val);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (DataFormatException e) {
            e.printStackTrace();
        } catch (CryptoException e) {
            e.printStackTrace();
        }
        // Each checked failure above ends in this one unchecked error.
        throw new EncdbException("not able to decrypt");
    }

    /**
     * Reverses the ore_int8 encoding by reading the first 8 plaintext bytes little-endian.
     */
    public long decryptLong(byte[] val) {
        byte[] plainData = decrypt(val);
        if (plainData == null) {
            throw new EncdbException("decrypt failed");
        }
        return ByteBuffer.wrap(plainData).order(ByteOrder.LITTLE_ENDIAN).getLong();
    }

    /**
     * Reverses the ore_float8 encoding the same way, as a little-endian double.
     */
    public double decryptDouble(byte[] val) {
        byte[] plainData = decrypt(val);
        if (plainData == null) {
            throw new EncdbException("decrypt failed");
        }
        return ByteBuffer.wrap(plainData).order(ByteOrder.LITTLE_ENDIAN).getDouble();
    }

    public String decryptString(byte[] val) {
        if (null == val) {
            return null;
        }
        byte[] plainData = decrypt(val);
        if (plainData == null) {
            throw new EncdbException("decrypt failed");
        }
        // plaintext strings are stored as UTF-8 bytes
        return new String(plainData, StandardCharsets.UTF_8);
    }

    @Override
    public Cryptor getCryptor() {
        return this;
    }

    /**
     * Returns the key store built in the constructor rather than this object, unlike
     * CryptoConstantDek.
     */
    @Override
    public KeyManager getKeyManager() {
        return this.keyStore;
    }

}
