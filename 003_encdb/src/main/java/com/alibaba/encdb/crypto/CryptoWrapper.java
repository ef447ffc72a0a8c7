/*
 * Defines the client-side encryption contract for values bound to a table and column. There is one
 * encrypt overload per Java value type, with or without a TargetType, returning either raw bytes
 * or a hex string. Decryption runs the other way: it takes only the ciphertext, and the caller
 * picks the result type by choosing the method. isDetEncryption asks about a live JDBC connection.
 */
package com.alibaba.encdb.crypto;

import com.alibaba.encdb.type.TargetType;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;

public interface CryptoWrapper {
    /**
     * The parameters are boxed. A literal null is ambiguous among the overloads and will not
     * compile without a cast. Java will not widen and then box, so a short argument such as
     * (short) 1 matches no overload.
     */
    byte[] encrypt(String table, String column, Integer data);

    byte[] encrypt(String table, String column, TargetType targetType, Integer data);

    byte[] encrypt(String table, String column, Long data);

    byte[] encrypt(String table, String column, TargetType targetType, Long data);

    byte[] encrypt(String table, String column, Float data);

    byte[] encrypt(String table, String column, TargetType targetType, Float data);

    byte[] encrypt(String table, String column, Double data);

    byte[] encrypt(String table, String column, TargetType targetType, Double data);

    byte[] encrypt(String table, String column, String data);

    byte[] encrypt(String table, String column, TargetType targetType, String data);

    byte[] encrypt(String table, String column, BigDecimal data);

    byte[] encrypt(String table, String column, TargetType targetType, BigDecimal data);

    byte[] encrypt(String table, String column, Timestamp data);

    byte[] encrypt(String table, String column, TargetType targetType, Timestamp data);

    /**
     * These mirror the encrypt overloads one for one but return the result as a String.
     */
    String encryptHex(String table, String column, Integer data);

    String encryptHex(String table, String column,  TargetType targetType, Integer data);

    String encryptHex(String table, String column, Long data);

    String encryptHex(String table, String column, TargetType targetType, Long data);

    String encryptHex(String table, String column, Float data);

    String encryptHex(String table, String column, TargetType targetType, Float data);

    String encryptHex(String table, String column, Double data);

    String encryptHex(String table, String column, TargetType targetType, Double data);

    String encryptHex(String table, String column, String data);

    String encryptHex(String table, String column, TargetType targetType, String data);

    String encryptHex(String table, String column, BigDecimal data);

    String encryptHex(String table, String column, TargetType targetType, BigDecimal data);

    String encryptHex(String table, String column, Timestamp data);

    String encryptHex(String table, String column, TargetType targetType, Timestamp data);

    /**
     * Decryption methods report failures as the checked SQLException. This differs from
     * CryptoException, which is unchecked.
     */
    byte[] decrypt(byte[] data) throws SQLException;

    /**
     * Each typed decrypt takes only the ciphertext, with no table, column or TargetType, so the
     * method chosen decides how the plaintext is read.
     */
    int decryptInt(byte[] data) throws SQLException;

    long decryptLong(byte[] data) throws SQLException;

    float decryptFloat(byte[] data) throws SQLException;

    double decryptDouble(byte[] data) throws SQLException;

    BigDecimal decryptDecimal(byte[] data) throws SQLException;

    Timestamp decryptTimestamp(byte[] data) throws SQLException;
    
    /**
     * Takes a JDBC Connection rather than a table or column, so the answer is tied to the
     * connection passed in.
     */
    boolean isDetEncryption(Connection conn);
}
