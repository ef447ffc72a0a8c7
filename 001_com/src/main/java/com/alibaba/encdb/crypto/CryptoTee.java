/*
 * Turns typed Java values into bytes, encrypts them under a per-column cipher context, and
 * reverses the process on read. Each typed encrypt checks that the EncType fits the Java type,
 * writes the value little-endian (or as UTF-8 text for strings and decimals), and calls
 * encryptInternal. The forms without a schema use currentSchemaName, and the forms without an
 * EncType ask schemaCache for the column's type. Every typed decrypt goes through decrypt(byte[]),
 * which finds the key from the context id carried in the ciphertext and reads the plaintext back
 * in the same byte layout. When there is a database connection and a MEK, the constructor sets up
 * keyStore and loads the user's default contexts into ccCache before any other call.
 */
package com.alibaba.encdb.crypto;

import com.alibaba.encdb.Cryptor;
import com.alibaba.encdb.EncdbSDK;
import com.alibaba.encdb.KeyManager;
import com.alibaba.encdb.cipher.Cipher;
import com.alibaba.encdb.cipher.CipherContext;
import com.alibaba.encdb.cipher.CipherSuite;
import com.alibaba.encdb.cipher.Policy;
import com.alibaba.encdb.common.Constants;
import com.alibaba.encdb.common.EncType;
import com.alibaba.encdb.common.Utils;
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

class CryptoTee extends CryptoBase implements EncdbSDK, Cryptor {
    protected final String publicKey;

    CryptoTee(EncdbSDKBuilder builder) {
        super(builder.encAlgo, builder.dekGenMode, builder.encScheme, builder.sdkMode);
        // The MEK length is checked before keyStore is built from it.
        if (builder.mek != null) {
            checkMekLength(builder.mek);
        }
        publicKey = builder.publicKey;
        dbConnection = builder.dbConnection;
        byte[] mek = builder.mek;
        statelessMode = builder.statelessMode;
        serverInfo = builder.serverInfo;
        // keyStore is built even when there is no connection or MEK, and getKeyManager returns it.
        keyStore = new KeyManagerImpl(dbConnection, builder.mek, this);

        // With a connection, the settings are checked against the server, and mekId and username
        // are taken from the server side.
        if (dbConnection != null) {
            //online mode
            checkFPGASetting(serverInfo, algo);
            mekId = serverInfo.getMekId();
            username = keyStore.getCurrentUsername();
            getCurrentDbConnection(dbConnection);

            if (null != mek) {
                try {
                    //with a mek, load the default cipher contexts of "username-default" and "username|default"
                    keyStore.provisionOrUpdateMek(null, mek, null, false, builder.statelessMode, false);
                    getDefaultCipherCtx('-');
                    getDefaultCipherCtx('|');
                } catch (Exception e) {
                    throw new EncdbException("provision MEK or load default cipher contexts failed", e);
                }
            }
        }


        // In Offline and SimpleDek modes, the builder's username and dbname replace any name read
        // from the connection, so key names are built from what the caller set.
        if ((sdkMode == Constants.SDKMode.Offline) || (sdkMode == Constants.SDKMode.SimpleDek)) {
            //username and dbname are used to form the key name to find the dek
            username = builder.username;
            dbname = builder.dbname;
            teeType = builder.teeType;
            keyStore.setCipherSuite(new CipherSuite(teeType));
        }
    }

    @Override
    public byte[] encrypt(String tblName, String colName, EncType type, int val) {
        return encrypt(currentSchemaName, tblName, colName, type, val);
    }

    @Override
    public byte[] encrypt(String schemaName, String tblName, String colName, EncType type, int val) {
        if (type != EncType.enc_int4 && type != EncType.enc_int8 && type != EncType.ore_int8)
            throw new EncdbException("invalid data type for " + type);

        // enc_int4 takes 4 bytes, and the 8-byte types take the int sign-extended to a long. For
        // example, 1 as enc_int4 becomes 01 00 00 00, and -1 as enc_int8 becomes eight FF bytes.
        ByteBuffer bb = ByteBuffer.allocate(type == EncType.enc_int4 ? 4 : 8).order(ByteOrder.LITTLE_ENDIAN);
        byte[] bytes = type == EncType.enc_int4 ? bb.putInt(val).array() : bb.putLong(val).array();
        return encryptInternal(schemaName, tblName, colName, type, bytes);
    }

    @Override
    public byte[] encrypt(String tblName, String colName, int val) {
        return encrypt(currentSchemaName, tblName, colName, val);
    }

    @Override
    public byte[] encrypt(String schemaName, String tblName, String colName, int val) {
        // The column's EncType comes from schemaCache, which is given dbConnection for the lookup.
        EncType type = schemaCache.getEncType(schemaName, tblName, colName, dbConnection);
        return encrypt(schemaName, tblName, colName, type, val);
    }

    @Override
    public byte[] encrypt(String tblName, String colName, EncType type, long val) {
        return encrypt(currentSchemaName, tblName, colName, type, val);
    }

    @Override
    public byte[] encrypt(String schemaName, String tblName, String colName, EncType type, long val) {
        // A long only fits the 8-byte integer types, so enc_int4 is refused instead of being
        // truncated.
        if (type != EncType.enc_int8 && type != EncType.ore_int8)
            throw new EncdbException("invalid data type for " + type);

        ByteBuffer bb = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
        return encryptInternal(schemaName, tblName, colName, type, bb.putLong(val).array());
    }

    @Override
    public byte[] encrypt(String tblName, String colName, long val) {
        return encrypt(currentSchemaName, tblName, colName, val);
    }

    @Override
    public byte[] encrypt(String schemaName, String tblName, String colName, long val) {
        EncType type = schemaCache.getEncType(schemaName, tblName, colName, dbConnection);
        return encrypt(schemaName, tblName, colName, type, val);
    }

    @Override
    public byte[] encrypt(String tblName, String colName, EncType type, float val) {
        return encrypt(currentSchemaName, tblName, colName, type, val);
    }

    @Override
    public byte[] encrypt(String schemaName, String tblName, String colName, EncType type, float val) {
        if (type != EncType.enc_float4 && type != EncType.enc_float8 && type != EncType.ore_float8)
            throw new EncdbException("invalid data type for " + type);

        // enc_float4 stores the float's own 4 bytes; the 8-byte types store it widened to a
        // double, which decryptDouble reads back.
        boolean isFloatType = type == EncType.enc_float4;
        ByteBuffer bb = ByteBuffer.allocate(isFloatType ? 4 : 8).order(ByteOrder.LITTLE_ENDIAN);
        byte[] bytes = isFloatType ? bb.putFloat(val).array() : bb.putDouble(val).array();
        return encryptInternal(schemaName, tblName, colName, type, bytes);
    }

    @Override
    public byte[] encrypt(String tblName, String colName, float val) {
        return encrypt(currentSchemaName, tblName, colName, val);
    }

    @Override
    public byte[] encrypt(String schemaName, String tblName, String colName, float val) {
        EncType type = schemaCache.getEncType(schemaName, tblName, colName, dbConnection);
        return encrypt(schemaName, tblName, colName, type, val);
    }

    @Override
    public byte[] encrypt(String tblName, String colName, EncType type, double val) {
        return encrypt(currentSchemaName, tblName, colName, type, val);
    }

    @Override
    public byte[] encrypt(String schemaName, String tblName, String colName, EncType type, double val) {
        // A double is never narrowed, so enc_float4 is refused here.
        if (type != EncType.enc_float8 && type != EncType.ore_float8)
            throw new EncdbException("invalid data type for " + type);

        ByteBuffer bb = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
        return encryptInternal(schemaName, tblName, colName, type, bb.putDouble(val).array());
    }

    @Override
    public byte[] encrypt(String tblName, String colName, double val) {
        return encrypt(currentSchemaName, tblName, colName, val);
    }

    @Override
    public byte[] encrypt(String schemaName, String tblName, String colName, double val) {
        EncType type = schemaCache.getEncType(schemaName, tblName, colName, dbConnection);
        return encrypt(schemaName, tblName, colName, type, val);
    }


    @Override
    public byte[] encrypt(String tblName, String colName, EncType type, String val) {
        return encrypt(currentSchemaName, tblName, colName, type, val);
    }

    @Override
    public byte[] encrypt(String schemaName, String tblName, String colName, EncType type, String val) {
        // Strings are encrypted as UTF-8 bytes, and decryptString decodes them with the same
        // charset.
        if (type != EncType.det_type && type != EncType.rnd_type && type != EncType.enc_text)
            throw new EncdbException("valid enc type is det_type, rnd_type, enc_text for this instance");

        return encryptInternal(schemaName, tblName, colName, type, val.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public byte[] encrypt(String tblName, String colName, String val) {
        return encrypt(currentSchemaName, tblName, colName, val);
    }

    @Override
    public byte[] encrypt(String schemaName, String tblName, String colName, String val) {
        EncType type = schemaCache.getEncType(schemaName, tblName, colName, dbConnection);
        return encrypt(schemaName, tblName, colName, type, val);
    }

    @Override
    public byte[] encrypt(String tblName, String colName, EncType type, Timestamp val) {
        return encrypt(currentSchemaName, tblName, colName, type, val);
    }

    @Override
    public byte[] encrypt(String schemaName, String tblName, String colName, EncType type, Timestamp val) {
        // Only enc_timestamp is accepted; its bytes come from parseEncryptTimestamp and are turned
        // back by parseDecryptTimestamp.
        if (type != EncType.enc_timestamp)
            throw new EncdbException(String.format("enc type %s is not supported in this interface", type.name()));
        return encryptInternal(schemaName, tblName, colName, type, parseEncryptTimestamp(val));
    }

    @Override
    public byte[] encrypt(String tblName, String colName, Timestamp val) {
        return encrypt(currentSchemaName, tblName, colName, val);
    }

    @Override
    public byte[] encrypt(String schemaName, String tblName, String colName, Timestamp val) {
        EncType type = schemaCache.getEncType(schemaName, tblName, colName, dbConnection);
        return encrypt(schemaName, tblName, colName, type, val);
    }

    @Override
    public byte[] encrypt(String tblName, String colName, EncType type, BigDecimal val) {
        return encrypt(currentSchemaName, tblName, colName, type, val);
    }

    @Override
    public byte[] encrypt(String schemaName, String tblName, String colName, EncType type, BigDecimal val) {
        if (type != EncType.enc_decimal)
            throw new EncdbException("valid enc type is enc_decimal");
        // Decimals are stored as their toString text, which can use exponent form such as 1E+3;
        // the BigDecimal string constructor in decryptDecimal accepts that form.
        return encryptInternal(schemaName, tblName, colName, type, val.toString().getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public byte[] encrypt(String tblName, String colName, BigDecimal val) {
        return encrypt(currentSchemaName, tblName, colName, val);
    }

    @Override
    public byte[] encrypt(String schemaName, String tblName, String colName, BigDecimal val) {
        EncType type = schemaCache.getEncType(schemaName, tblName, colName, dbConnection);
        return encrypt(schemaName, tblName, colName, type, val);
    }

    @Override
    public BigDecimal decryptDecimal(byte[] val) {
        byte[] plainData = decrypt(val);
        if (plainData == null)
            throw new EncdbException("decrypt failed");
        // The bytes are decoded with the platform charset, which reads the ASCII digits, sign,
        // point and exponent that BigDecimal.toString writes.
        return new BigDecimal(new String(plainData));
    }


    protected byte[] encryptInternal(String schemaName, String tblName, String colName, EncType type, byte[] bytes) {
        // enc_unknown is refused before any key lookup, so no context is looked up or made for it.
        if (type == EncType.enc_unknown)
            throw new EncdbException("unsupported encType " + type.name());

        // The context is found from schema, table, column and type. getDefaultCipher is given its
        // id, which decrypt later reads back from the ciphertext to find the same key.
        CipherContext cc = getCipherContextByKeyName(schemaName, tblName, colName, type);

        try {
            Cipher c = Cipher.getDefaultCipher(type, cc.cid);
            return c.encrypt(cc.alg, cc.flags, cc.dek, bytes);
        } catch (Exception e) {
            // Any failure inside the try, checked or not, is wrapped in an EncdbException that
            // keeps the cause.
            throw new EncdbException("encrypt failed", e);
        }
    }

    @Override
    public byte[] encrypt(String tblName, String colName, EncType type, byte[] val) {
        return encrypt(currentSchemaName, tblName, colName, type, val);
    }

    @Override
    public byte[] encrypt(String schemaName, String tblName, String colName, EncType type, byte[] val) {
        // Raw bytes skip every type check and are encrypted exactly as given.
        return encryptInternal(schemaName, tblName, colName, type, val);
    }

    @Override
    public byte[] encrypt(String tblName, String colName, byte[] bytes) {
        return encrypt(currentSchemaName, tblName, colName, bytes);
    }

    @Override
    public byte[] encrypt(String schemaName, String tblName, String colName, byte[] bytes) {
        EncType t = schemaCache.getEncType(schemaName, tblName, colName, dbConnection);
        return encryptInternal(schemaName, tblName, colName, t, bytes);
    }

    @Override
    public int decryptInt(byte[] val) {
        byte[] plainData = decrypt(val);
        if (plainData == null)
            throw new EncdbException("decrypt failed");
        // Reads the first 4 bytes little-endian; a plaintext shorter than that throws
        // BufferUnderflowException.
        return ByteBuffer.wrap(plainData).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    @Override
    public long decryptLong(byte[] val) {
        byte[] plainData = decrypt(val);

        if (plainData == null)
            throw new EncdbException("decrypt failed");
        return ByteBuffer.wrap(plainData).order(ByteOrder.LITTLE_ENDIAN).getLong();
    }

    @Override
    public Timestamp decryptTimestamp(byte[] val) {
        byte[] plainData = decrypt(val);

        if (plainData == null)
            throw new EncdbException("decrypt failed");
        return parseDecryptTimestamp(plainData);
    }

    @Override
    public byte[] decrypt(byte[] val) {
        // Hex text starting with backslash-x, the form a database returns for bytea, is decoded to
        // raw bytes first.
        if (val.length >= 2 && val[0] == '\\' && val[1] == 'x') {
            val = Utils.pgHexStringToBytes(val);
        }

        Cipher c = Cipher.buildCipherFromData(val);
        EncType t = c.getEncType();
        // The context id stored in the ciphertext selects the key, so no table or column name is
        // needed.
        long cid = c.getCtxId();

        if (null == t || EncType.enc_unknown == t) {
            throw new EncdbException("invalid cipher text");
        }

        CipherContext cc = getCipherContextByCid(cid);

        try {
            return c.decrypt(cc.alg, cc.dek, val);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (DataFormatException e) {
            e.printStackTrace();
        } catch (CryptoException e) {
            e.printStackTrace();
        }
        // Checked cipher errors are printed and then reported as a single EncdbException.
        throw new EncdbException("decrypt failed");
    }

    @Override
    public float decryptFloat(byte[] val) {
        byte[] plainData = decrypt(val);
        if (plainData == null)
            throw new EncdbException("decrypt failed");
        return ByteBuffer.wrap(plainData).order(ByteOrder.LITTLE_ENDIAN).getFloat();
    }

    @Override
    public double decryptDouble(byte[] val) {
        byte[] plainData = decrypt(val);

        if (plainData == null)
            throw new EncdbException("decrypt failed");
        return ByteBuffer.wrap(plainData).order(ByteOrder.LITTLE_ENDIAN).getDouble();
    }

    public void getDefaultCipherCtx(char separator) {
        // For a user named u1, the '-' separator looks up u1-default and the '|' separator looks
        // up u1|default.
        String defaultKeyName = username + separator + "default";

        CipherContext cc = new CipherContext();
        if (keyStore.getCipherCtxByKName(defaultKeyName, cc, true)) {
            // A context found under the '-' name is cached under the '|' name, so both calls fill
            // the same cache entry. The constructor makes the '|' call second, so that call's
            // context wins when both names exist.
            if (separator == '-') {
                defaultKeyName = username + "|default";
            }
            ccCache.put(defaultKeyName, cc);
            // This check only runs when assertions are enabled, and it expects a freshly loaded
            // default context to have a rotated count of 0.
            assert (cc.rotated == 0);
        }
    }

    @Override
    CipherContext getOrGenerateCipherCtx(EncType type, String kName) {
        //rnd/det and ore types, or LOCAL mode, use a locally generated dek
        //other types use a dek generated in the enclave
        if (type == EncType.rnd_type || type == EncType.det_type ||
                type == EncType.ore_int8 || type == EncType.ore_float8 || dekMode == Constants.DekGenMode.LOCAL) {
            byte[] dekBytes = new byte[type == EncType.ore_int8 || type == EncType.ore_float8 ? 32 : 16];
            new SecureRandom().nextBytes(dekBytes);
            return insertCipherContext(type, kName, dekBytes);
        }

        // Every other case needs ENCLAVE mode. keyStore.genDekEntry fills the context, and the
        // context is cached only if that call succeeds.
        if (dekMode != Constants.DekGenMode.ENCLAVE)
            throw new EncdbException("invalid mode");

        CipherContext cc = new CipherContext();
        cc.flags = Utils.getCCFlag(type, encScheme);
        cc.alg = algo;
        cc.policy = Policy.DEFAULT;

        if (!keyStore.genDekEntry(kName, mekId, cc, true)) {
            throw new EncdbException("not able to generate cipher context");
        }

        ccCache.put(kName, cc);
        return cc;
    }

    @Override
    public String decryptString(byte[] val) {
        byte[] plainData = decrypt(val);
        if (plainData == null)
            throw new EncdbException("decrypt failed");
        return new String(plainData, StandardCharsets.UTF_8);
    }

    @Override
    public Cryptor getCryptor() {
        // NoMekBypass mode offers no Cryptor; every other mode returns this object.
        if (sdkMode == Constants.SDKMode.NoMekBypass) {
            throw new EncdbException("Cryptor is not available in mode " + sdkMode.name());
        }
        return this;
    }


    @Override
    public KeyManager getKeyManager() {
        // Returns the keyStore built in the constructor, not this object.
        return keyStore;
    }

    @Override
    public byte[] convertCipherCtxId(byte[] cipherData, long ctxId) {
        // Relabels the ciphertext under a new context id without decrypting it. The EncType and
        // the raw cipher bytes are kept, and getDefaultCipher builds the new header for the given
        // id.
        Cipher oldCipher = Cipher.buildCipherFromData(cipherData);
        EncType encType = oldCipher.getEncType();
        byte[] rawBytes = oldCipher.getRawCipherBytes(cipherData);
        Cipher newCipher = Cipher.getDefaultCipher(encType, ctxId);
        return newCipher.setRawBytes(rawBytes);
    }
}
