package com.alibaba.encdb.crypto;

import com.alibaba.encdb.type.TargetType;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * Performs no encryption. encryptHex builds readable text naming the call, for example
 * encryptHex("t", "c", 5) gives "encryptInteger(t, c, 5)", and the decrypt methods ignore their
 * input.
 */
public class FakeCryptoWrapper implements CryptoWrapper {
    @Override
    public byte[] encrypt(String table, String column, Integer data) {
        // getBytes() uses the platform default charset, so non-ASCII table, column or String data
        // give bytes that vary by platform.
        return encryptHex(table, column, data).getBytes();
    }

    @Override
    public byte[] encrypt(String table, String column, TargetType targetType, Integer data) {
        return encryptHex(table, column, targetType, data).getBytes();
    }

    @Override
    public byte[] encrypt(String table, String column, Long data) {
        return encryptHex(table, column, data).getBytes();
    }

    @Override
    public byte[] encrypt(String table, String column, TargetType targetType, Long data) {
        return encryptHex(table, column, targetType, data).getBytes();
    }

    @Override
    public byte[] encrypt(String table, String column, Float data) {
        return encryptHex(table, column, data).getBytes();
    }

    @Override
    public byte[] encrypt(String table, String column, TargetType targetType, Float data) {
        return encryptHex(table, column, targetType, data).getBytes();
    }

    @Override
    public byte[] encrypt(String table, String column, Double data) {
        return encryptHex(table, column, data).getBytes();
    }

    @Override
    public byte[] encrypt(String table, String column, TargetType targetType, Double data) {
        return encryptHex(table, column, targetType, data).getBytes();
    }

    @Override
    public byte[] encrypt(String table, String column, String data) {
        return encryptHex(table, column, data).getBytes();
    }

    @Override
    public byte[] encrypt(String table, String column, TargetType targetType, String data) {
        return encryptHex(table, column, targetType, data).getBytes();
    }

    @Override
    public byte[] encrypt(String table, String column, BigDecimal data) {
        return encryptHex(table, column, data).getBytes();
    }

    @Override
    public byte[] encrypt(String table, String column, TargetType targetType, BigDecimal data) {
        return encryptHex(table, column, targetType, data).getBytes();
    }

    @Override
    public byte[] encrypt(String table, String column, Timestamp data) {
        return encryptHex(table, column, data).getBytes();
    }

    @Override
    public byte[] encrypt(String table, String column, TargetType targetType, Timestamp data) {
        return encryptHex(table, column, data).getBytes();
    }

    @Override
    public String encryptHex(String table, String column, Integer data) {
        // String concatenation prints a null table, column or data as the text null rather than
        // throwing.
        return "encryptInteger(" + table + ", " + column + ", " + data + ")";
    }

    @Override
    public String encryptHex(String table, String column, TargetType targetType, Integer data) {
        // targetType comes last, through its toString, and a null targetType shows as null. With
        // targetType X the example above becomes "encryptInteger(t, c, 5, X)".
        return "encryptInteger(" + table + ", " + column + ", " + data + ", " + targetType + ")";
    }

    @Override
    public String encryptHex(String table, String column, Long data) {
        return "encryptLong(" + table + ", " + column + ", " + data + ")";
    }

    @Override
    public String encryptHex(String table, String column, TargetType targetType, Long data) {
        return "encryptLong(" + table + ", " + column + ", " + data + ", " + targetType + ")";
    }

    @Override
    public String encryptHex(String table, String column, Float data) {
        return "encryptFloat(" + table + ", " + column + ", " + data + ")";
    }

    @Override
    public String encryptHex(String table, String column, TargetType targetType, Float data) {
        return "encryptFloat(" + table + ", " + column + ", " + data + ", " + targetType + ")";
    }

    @Override
    public String encryptHex(String table, String column, Double data) {
        return "encryptDouble(" + table + ", " + column + ", " + data + ")";
    }

    @Override
    public String encryptHex(String table, String column, TargetType targetType, Double data) {
        return "encryptDouble(" + table + ", " + column + ", " + data + ", " + targetType + ")";
    }

    @Override
    public String encryptHex(String table, String column, String data) {
        return "encryptString(" + table + ", " + column + ", " + data + ")";
    }

    @Override
    public String encryptHex(String table, String column, TargetType targetType, String data) {
        return "encryptString(" + table + ", " + column + ", " + data + ", " + targetType + ")";
    }

    @Override
    public String encryptHex(String table, String column, BigDecimal data) {
        return "encryptBigDecimal(" + table + ", " + column + ", " + data + ")";
    }

    @Override
    public String encryptHex(String table, String column, TargetType targetType, BigDecimal data) {
        return "encryptBigDecimal(" + table + ", " + column + ", " + data + ", " + targetType + ")";
    }

    @Override
    public String encryptHex(String table, String column, Timestamp data) {
        return null;
    }

    @Override
    public String encryptHex(String table, String column, TargetType targetType, Timestamp data) {
        return null;
    }

    @Override
    public byte[] decrypt(byte[] data) throws SQLException {
        // Returns the same four bytes for any input, including null; the encrypted text is never
        // read back.
        return "fake".getBytes();
    }

    @Override
    public int decryptInt(byte[] data) throws SQLException {
        // Zero for any input, so a round trip of a nonzero int does not return the original value.
        return 0;
    }

    @Override
    public long decryptLong(byte[] data) throws SQLException {
        return 0;
    }

    @Override
    public float decryptFloat(byte[] data) throws SQLException {
        return 0;
    }

    @Override
    public double decryptDouble(byte[] data) throws SQLException {
        return 0;
    }

    @Override
    public BigDecimal decryptDecimal(byte[] data) throws SQLException {
        // Scale 0, so equals() matches BigDecimal.ZERO but not a zero of another scale such as
        // 0.00.
        return new BigDecimal(0);
    }

    @Override
    public Timestamp decryptTimestamp(byte[] data) throws SQLException {
        // The current time, not a stored value: two calls on the same bytes usually differ, so
        // tests cannot assert an exact result.
        return new Timestamp(System.currentTimeMillis());
    }

    @Override
    public boolean isDetEncryption(Connection conn) {
        // False for any connection, including null; the connection is never used.
        return false;
    }
}
