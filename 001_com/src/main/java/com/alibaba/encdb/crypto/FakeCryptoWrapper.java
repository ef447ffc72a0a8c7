/*
 * Implements CryptoWrapper without any cipher: each encrypt overload calls the matching encryptHex
 * overload and returns the bytes of the readable text it builds. That text looks like a call
 * naming the value type, table, column, value and target type. The single isDefaultEncryption
 * flag, set through setDefaultEncryption before encrypting, makes most encryptHex overloads
 * replace the table and column names with "default". The decrypt methods ignore their input and
 * return fixed values, so encrypted output never maps back to the original value. isDetEncryption
 * reports false for any connection.
 */
package com.alibaba.encdb.crypto;

import com.alibaba.encdb.type.TargetType;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;

public class FakeCryptoWrapper implements CryptoWrapper {

    /**
     * Read by every encryptHex overload except the two Integer ones. It starts false, so table and
     * column names pass through unchanged until setDefaultEncryption(true) is called; a later call
     * changes the output of all later encryptions on this instance.
     */
    boolean isDefaultEncryption = false;

    public void setDefaultEncryption(boolean defaultEnc) {
        isDefaultEncryption = defaultEnc;
    }

    /**
     * Every encrypt overload has this shape: it builds the text with the matching encryptHex
     * overload and encodes it with String.getBytes(). That uses the platform default charset, so
     * non-ASCII names or values may encode differently across platforms.
     */
    public byte[] encrypt(String tableName, String columnName, Integer data) {
        String hexData = encryptHex(tableName, columnName, data);
        return hexData.getBytes();
    }

    /**
     * The TargetType overloads put the caller's target type into the text in place of a fixed type
     * tag.
     */
    public byte[] encrypt(String tableName, String columnName, TargetType targetType, Integer data) {
        String hexData = encryptHex(tableName, columnName, targetType, data);
        return hexData.getBytes();
    }

    public byte[] encrypt(String tableName, String columnName, Long data) {
        String hexData = encryptHex(tableName, columnName, data);
        return hexData.getBytes();
    }

    public byte[] encrypt(String tableName, String columnName, TargetType targetType, Long data) {
        String hexData = encryptHex(tableName, columnName, targetType, data);
        return hexData.getBytes();
    }

    public byte[] encrypt(String tableName, String columnName, Float data) {
        String hexData = encryptHex(tableName, columnName, data);
        return hexData.getBytes();
    }

    public byte[] encrypt(String tableName, String columnName, TargetType targetType, Float data) {
        String hexData = encryptHex(tableName, columnName, targetType, data);
        return hexData.getBytes();
    }

    public byte[] encrypt(String tableName, String columnName, Double data) {
        String hexData = encryptHex(tableName, columnName, data);
        return hexData.getBytes();
    }

    public byte[] encrypt(String tableName, String columnName, TargetType targetType, Double data) {
        String hexData = encryptHex(tableName, columnName, targetType, data);
        return hexData.getBytes();
    }

    public byte[] encrypt(String tableName, String columnName, String data) {
        String hexData = encryptHex(tableName, columnName, data);
        return hexData.getBytes();
    }

    public byte[] encrypt(String tableName, String columnName, TargetType targetType, String data) {
        String hexData = encryptHex(tableName, columnName, targetType, data);
        return hexData.getBytes();
    }

    public byte[] encrypt(String tableName, String columnName, BigDecimal data) {
        String hexData = encryptHex(tableName, columnName, data);
        return hexData.getBytes();
    }

    public byte[] encrypt(String tableName, String columnName, TargetType targetType, BigDecimal data) {
        String hexData = encryptHex(tableName, columnName, targetType, data);
        return hexData.getBytes();
    }

    public byte[] encrypt(String tableName, String columnName, Timestamp data) {
        String hexData = encryptHex(tableName, columnName, data);
        return hexData.getBytes();
    }

    public byte[] encrypt(String tableName, String columnName, TargetType targetType,
        Timestamp data) {
        String hexData = encryptHex(tableName, columnName, targetType, data);
        return hexData.getBytes();
    }

    /**
     * Both Integer overloads never check isDefaultEncryption and always keep the given names. This
     * one also has no target type, e.g. (t, c, 7) gives "encryptInteger(t, c, 7)".
     */
    public String encryptHex(String tableName, String columnName, Integer data) {
        return "encryptInteger(" + tableName + ", " + columnName + ", " + data + ")";
    }

    /**
     * The target type is appended last by string concatenation, so a null targetType or data shows
     * as the word null instead of failing.
     */
    public String encryptHex(String tableName, String columnName, TargetType targetType, Integer data) {
        return "encryptInteger(" + tableName + ", " + columnName + ", "  + data + ", " + targetType + ")";
    }

    /**
     * Example: with the flag false, (orders, amount, 5L) yields "encryptLong(orders, amount, 5,
     * TARGET_ENC_LONG)"; with it true the same call yields "encryptLong(default, default, 5,
     * TARGET_ENC_LONG)". Only the local parameters are reassigned, so the caller's strings are
     * untouched.
     */
    public String encryptHex(String tableName, String columnName, Long data) {
        if (isDefaultEncryption) {
            tableName = "default";
            columnName = "default";
        }
        return "encryptLong(" + tableName + ", " + columnName + ", "  + data + ", TARGET_ENC_LONG)";
    }

    public String encryptHex(String tableName, String columnName, TargetType targetType, Long data) {
        if (isDefaultEncryption) {
            tableName = "default";
            columnName = "default";
        }
        return "encryptLong(" + tableName + ", " + columnName + ", "  + data + ", " + targetType + ")";
    }

    /**
     * Float values print in Float's string form, so 1.5f appears as 1.5 and NaN as NaN.
     */
    public String encryptHex(String tableName, String columnName, Float data) {
        if (isDefaultEncryption) {
            tableName = "default";
            columnName = "default";
        }
        return "encryptFloat(" + tableName + ", " + columnName + ", "  + data + ", TARGET_ENC_FLOAT)";
    }

    public String encryptHex(String tableName, String columnName, TargetType targetType, Float data) {
        if (isDefaultEncryption) {
            tableName = "default";
            columnName = "default";
        }
        return "encryptFloat(" + tableName + ", " + columnName + ", "  + data + ", " + targetType + ")";
    }

    public String encryptHex(String tableName, String columnName, Double data) {
        if (isDefaultEncryption) {
            tableName = "default";
            columnName = "default";
        }
        return "encryptDouble(" + tableName + ", " + columnName + ", " + data + ", TARGET_ENC_DOUBLE)";
    }

    public String encryptHex(String tableName, String columnName, TargetType targetType, Double data) {
        if (isDefaultEncryption) {
            tableName = "default";
            columnName = "default";
        }
        return "encryptDouble(" + tableName + ", " + columnName + ", " + data + ", " + targetType + ")";
    }

    /**
     * The string value is inserted as given, with no quotes around it.
     */
    public String encryptHex(String tableName, String columnName, String data) {
        if (isDefaultEncryption) {
            tableName = "default";
            columnName = "default";
        }
        return "encryptString(" + tableName + ", " + columnName + ", " + data + ", TARGET_ENC_STRING)";
    }

    public String encryptHex(String tableName, String columnName, TargetType targetType, String data) {
        if (isDefaultEncryption) {
            tableName = "default";
            columnName = "default";
        }
        return "encryptString(" + tableName + ", " + columnName + ", " + data + ", " + targetType + ")";
    }

    public String encryptHex(String tableName, String columnName, BigDecimal data) {
        if (isDefaultEncryption) {
            tableName = "default";
            columnName = "default";
        }
        // The fixed tag here is TARGET_BIT_DECIMAL. BigDecimal prints through toString, so a value
        // such as 1E+3 appears in exponent form.
        return "encryptBigDecimal(" + tableName + ", " + columnName + ", " + data + ", TARGET_BIT_DECIMAL)";
    }

    public String encryptHex(String tableName, String columnName, TargetType targetType, BigDecimal data) {
        if (isDefaultEncryption) {
            tableName = "default";
            columnName = "default";
        }
        return "encryptBigDecimal(" + tableName + ", " + columnName + ", " + data + ", " + targetType + ")";
    }

    /**
     * Timestamp prints through its toString, in JDBC timestamp escape format with fractional
     * seconds.
     */
    public String encryptHex(String tableName, String columnName, Timestamp data) {
        if (isDefaultEncryption) {
            tableName = "default";
            columnName = "default";
        }
        return "encryptTimestamp(" + tableName + ", " + columnName + ", " + data + ", TARGET_ENC_TIMESTAMP)";
    }

    public String encryptHex(String tableName, String columnName, TargetType targetType,
                             Timestamp data) {
        if (isDefaultEncryption) {
            tableName = "default";
            columnName = "default";
        }
        return "encryptTimestamp(" + tableName + ", " + columnName + ", " + data + ", " + targetType + ")";
    }

    /**
     * Ignores encData and always returns the bytes of "fake", so the result never depends on what
     * encrypt produced.
     */
    public byte[] decrypt(byte[] encData) throws SQLException {
        return "fake".getBytes();
    }

    /**
     * decryptInt, decryptLong, decryptFloat and decryptDouble all ignore encData and return zero
     * of their type, never throwing the declared SQLException.
     */
    public int decryptInt(byte[] encData) throws SQLException {
        return 0;
    }

    public long decryptLong(byte[] encData) throws SQLException {
        return 0;
    }

    public float decryptFloat(byte[] encData) throws SQLException {
        return 0;
    }

    public double decryptDouble(byte[] encData) throws SQLException {
        return 0;
    }

    public BigDecimal decryptDecimal(byte[] encData) throws SQLException {
        return new BigDecimal(0);
    }

    /**
     * Returns the current clock time, not anything from encData, so two calls can give different
     * results that cannot be compared to a fixed value.
     */
    public Timestamp decryptTimestamp(byte[] encData) throws SQLException {
        return new Timestamp(System.currentTimeMillis());
    }

    /**
     * Never uses conn, so any connection, including null, gets the answer that encryption is not
     * deterministic.
     */
    @Override
    public boolean isDetEncryption(Connection conn) {
        return false;
    }
}
