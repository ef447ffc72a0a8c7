/*
 * Adapts the Cryptor to the CryptoWrapper interface that the rewriter calls. Each Java value type
 * has a pair of encrypt overloads. The one without a TargetType fixes the default target for that
 * type and delegates to the one with it, which maps the target through encType and calls the
 * Cryptor. Each encryptHex overload wraps the matching encrypt result with hex. Decryption passes
 * the ciphertext straight to the Cryptor's typed decryptors.
 */
package com.alibaba.encdb.encjdbc;

import com.alibaba.encdb.Cryptor;
import com.alibaba.encdb.common.Constants;
import com.alibaba.encdb.common.EncType;
import com.alibaba.encdb.crypto.CryptoBase;
import com.alibaba.encdb.crypto.CryptoWrapper;
import com.alibaba.encdb.type.TargetType;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Timestamp;
import java.util.HexFormat;

/**
 * The rewriter's crypto on the SDK: each value goes to the Cryptor as the EncType of its
 * TargetType, or without one as the enc_* type of its Java type. encryptHex gives the ciphertext
 * as PostgreSQL bytea hex text ("\x..."), which the server's encrypted types take as a literal.
 */
public class CryptoSDKWrapper implements CryptoWrapper {
    /**
     * The only state, set once in the constructor and used by every encrypt and decrypt call;
     * which key serves a table and column is decided inside the Cryptor.
     */
    private final Cryptor cryptor;

    public CryptoSDKWrapper(Cryptor cryptor) {
        this.cryptor = cryptor;
    }

    /**
     * Maps the rewriter's target to the server column type handed to the Cryptor; for example,
     * TARGET_ENC_LONG gives enc_int8 and TARGET_DET_TYPE gives det_type.
     */
    static EncType encType(TargetType targetType) {
        switch (targetType) {
            case TARGET_DET_TYPE: return EncType.det_type;
            case TARGET_RND_TYPE: return EncType.rnd_type;
            case TARGET_ENC_INTEGER: return EncType.enc_int4;
            case TARGET_ENC_LONG: return EncType.enc_int8;
            case TARGET_ENC_FLOAT: return EncType.enc_float4;
            case TARGET_ENC_DOUBLE: return EncType.enc_float8;
            case TARGET_ENC_STRING: return EncType.enc_text;
            case TARGET_ENC_DECIMAL: return EncType.enc_decimal;
            case TARGET_ENC_TIMESTAMP: return EncType.enc_timestamp;
            // Any target not listed above, including any constant later added to TargetType, fails
            // here before the Cryptor is called.
            default: throw new IllegalArgumentException("no encryption for target type " + targetType);
        }
    }

    static String hex(byte[] cipher) {
        // Lowercase hex after the two characters backslash and x: the bytes 0x0A 0xFF become
        // \x0aff, and an empty array gives just \x.
        return "\\x" + HexFormat.of().formatHex(cipher);
    }

    /**
     * Default-target overloads: each Java type has one fixed target, so an Integer always becomes
     * enc_int4 here; use the TargetType overload for DET or RND columns.
     */
    public byte[] encrypt(String table, String column, Integer data) {
        return encrypt(table, column, TargetType.TARGET_ENC_INTEGER, data);
    }

    /**
     * The Java type and the target are not checked against each other: an Integer sent with
     * TARGET_DET_TYPE goes to the Cryptor as det_type, and how it is serialised is up to the
     * Cryptor's Integer overload.
     */
    public byte[] encrypt(String table, String column, TargetType targetType, Integer data) {
        return cryptor.encrypt(table, column, encType(targetType), data);
    }

    public byte[] encrypt(String table, String column, Long data) {
        return encrypt(table, column, TargetType.TARGET_ENC_LONG, data);
    }

    public byte[] encrypt(String table, String column, TargetType targetType, Long data) {
        return cryptor.encrypt(table, column, encType(targetType), data);
    }

    public byte[] encrypt(String table, String column, Float data) {
        return encrypt(table, column, TargetType.TARGET_ENC_FLOAT, data);
    }

    public byte[] encrypt(String table, String column, TargetType targetType, Float data) {
        return cryptor.encrypt(table, column, encType(targetType), data);
    }

    public byte[] encrypt(String table, String column, Double data) {
        return encrypt(table, column, TargetType.TARGET_ENC_DOUBLE, data);
    }

    public byte[] encrypt(String table, String column, TargetType targetType, Double data) {
        return cryptor.encrypt(table, column, encType(targetType), data);
    }

    public byte[] encrypt(String table, String column, String data) {
        return encrypt(table, column, TargetType.TARGET_ENC_STRING, data);
    }

    public byte[] encrypt(String table, String column, TargetType targetType, String data) {
        return cryptor.encrypt(table, column, encType(targetType), data);
    }

    public byte[] encrypt(String table, String column, BigDecimal data) {
        return encrypt(table, column, TargetType.TARGET_ENC_DECIMAL, data);
    }

    public byte[] encrypt(String table, String column, TargetType targetType, BigDecimal data) {
        return cryptor.encrypt(table, column, encType(targetType), data);
    }

    public byte[] encrypt(String table, String column, Timestamp data) {
        return encrypt(table, column, TargetType.TARGET_ENC_TIMESTAMP, data);
    }

    public byte[] encrypt(String table, String column, TargetType targetType, Timestamp data) {
        return cryptor.encrypt(table, column, encType(targetType), data);
    }

    /**
     * The encryptHex overloads mirror the encrypt ones and only add the text form, so a change to
     * the type mapping belongs in encType.
     */
    public String encryptHex(String table, String column, Integer data) {
        return hex(encrypt(table, column, data));
    }

    public String encryptHex(String table, String column, TargetType targetType, Integer data) {
        return hex(encrypt(table, column, targetType, data));
    }

    public String encryptHex(String table, String column, Long data) {
        return hex(encrypt(table, column, data));
    }

    public String encryptHex(String table, String column, TargetType targetType, Long data) {
        return hex(encrypt(table, column, targetType, data));
    }

    public String encryptHex(String table, String column, Float data) {
        return hex(encrypt(table, column, data));
    }

    public String encryptHex(String table, String column, TargetType targetType, Float data) {
        return hex(encrypt(table, column, targetType, data));
    }

    public String encryptHex(String table, String column, Double data) {
        return hex(encrypt(table, column, data));
    }

    public String encryptHex(String table, String column, TargetType targetType, Double data) {
        return hex(encrypt(table, column, targetType, data));
    }

    public String encryptHex(String table, String column, String data) {
        return hex(encrypt(table, column, data));
    }

    public String encryptHex(String table, String column, TargetType targetType, String data) {
        return hex(encrypt(table, column, targetType, data));
    }

    public String encryptHex(String table, String column, BigDecimal data) {
        return hex(encrypt(table, column, data));
    }

    public String encryptHex(String table, String column, TargetType targetType, BigDecimal data) {
        return hex(encrypt(table, column, targetType, data));
    }

    public String encryptHex(String table, String column, Timestamp data) {
        return hex(encrypt(table, column, data));
    }

    public String encryptHex(String table, String column, TargetType targetType, Timestamp data) {
        return hex(encrypt(table, column, targetType, data));
    }

    /**
     * Takes only the ciphertext, so whatever key and type information decryption needs must come
     * from the ciphertext or from the Cryptor's own state.
     */
    public byte[] decrypt(byte[] data) {
        return cryptor.decrypt(data);
    }

    public int decryptInt(byte[] data) {
        return cryptor.decryptInt(data);
    }

    public long decryptLong(byte[] data) {
        return cryptor.decryptLong(data);
    }

    public float decryptFloat(byte[] data) {
        return cryptor.decryptFloat(data);
    }

    public double decryptDouble(byte[] data) {
        return cryptor.decryptDouble(data);
    }

    public BigDecimal decryptDecimal(byte[] data) {
        return cryptor.decryptDecimal(data);
    }

    public Timestamp decryptTimestamp(byte[] data) {
        return cryptor.decryptTimestamp(data);
    }

    /** True when the SDK encrypts with the DET scheme; the SDK is the connection's own. */
    public boolean isDetEncryption(Connection conn) {
        // A Cryptor that is not a CryptoBase counts as non-DET, so callers get false rather than a
        // ClassCastException.
        return cryptor instanceof CryptoBase && ((CryptoBase) cryptor).getEncScheme() == Constants.EncScheme.DET;
    }
}
