package com.alibaba.encdb;

import com.alibaba.encdb.common.EncType;
import com.alibaba.encdb.exception.NotImplementedException;

import java.math.BigDecimal;
import java.sql.Timestamp;

/**
 * Every method throws NotImplementedException unless it is overridden. An implementation therefore
 * supplies only the overloads it supports, and a call to any other overload fails at run time, not
 * at compile time.
 */
public interface Cryptor {
    /**
     * Each value type comes in four forms: with or without schemaName, and with or without an
     * explicit EncType. If the third argument is a String, a four-argument call binds to the
     * schemaName form. A literal null as the type, as in encrypt("t", "c", null, 5), matches both
     * the EncType form and the schemaName form, so it is ambiguous and does not compile.
     */
    default byte[] encrypt(String tblName, String colName, EncType type, int val) { throw new NotImplementedException(); }
    default byte[] encrypt(String schemaName, String tblName, String colName, EncType type, int val) { throw new NotImplementedException(); }

    default byte[] encrypt(String tblName, String colName, int val) { throw new NotImplementedException(); }
    default byte[] encrypt(String schemaName, String tblName, String colName, int val) { throw new NotImplementedException(); }

    default byte[] encrypt(String tblName, String colName, EncType type, long val) { throw new NotImplementedException(); }
    default byte[] encrypt(String schemaName, String tblName, String colName, EncType type, long val) { throw new NotImplementedException(); }

    default byte[] encrypt(String tblName, String colName, long val) { throw new NotImplementedException(); }
    default byte[] encrypt(String schemaName, String tblName, String colName, long val) { throw new NotImplementedException(); }


    default byte[] encrypt(String tblName, String colName, EncType type, float val) { throw new NotImplementedException(); }
    default byte[] encrypt(String schemaName, String tblName, String colName, EncType type, float val) { throw new NotImplementedException(); }

    default byte[] encrypt(String tblName, String colName, float val) { throw new NotImplementedException(); }
    default byte[] encrypt(String schemaName, String tblName, String colName, float val) { throw new NotImplementedException(); }


    default byte[] encrypt(String tblName, String colName, EncType type, double val) { throw new NotImplementedException(); }
    default byte[] encrypt(String schemaName, String tblName, String colName, EncType type, double val) { throw new NotImplementedException(); }

    default byte[] encrypt(String tblName, String colName, double val) { throw new NotImplementedException(); }
    default byte[] encrypt(String schemaName, String tblName, String colName, double val) { throw new NotImplementedException(); }


    /**
     * A null String, BigDecimal, Timestamp or byte[] value must be cast, as in (String) null. An
     * uncast null matches all four of these overloads and does not compile.
     */
    default byte[] encrypt(String tblName, String colName, EncType type, String val) { throw new NotImplementedException(); }
    default byte[] encrypt(String schemaName, String tblName, String colName, EncType type, String val) { throw new NotImplementedException(); }

    default byte[] encrypt(String tblName, String colName, String val) { throw new NotImplementedException(); }
    default byte[] encrypt(String schemaName, String tblName, String colName, String val) { throw new NotImplementedException(); }


    default byte[] encrypt(String tblName, String colName, EncType type, BigDecimal val) { throw new NotImplementedException(); }
    default byte[] encrypt(String schemaName, String tblName, String colName, EncType type, BigDecimal val) { throw new NotImplementedException(); }

    default byte[] encrypt(String tblName, String colName, BigDecimal val) { throw new NotImplementedException(); }
    default byte[] encrypt(String schemaName, String tblName, String colName, BigDecimal val) { throw new NotImplementedException(); }


    default byte[] encrypt(String tblName, String colName, EncType type, Timestamp val) { throw new NotImplementedException(); }
    default byte[] encrypt(String schemaName, String tblName, String colName, EncType type, Timestamp val) { throw new NotImplementedException(); }

    default byte[] encrypt(String tblName, String colName, Timestamp val) { throw new NotImplementedException(); }
    default byte[] encrypt(String schemaName, String tblName, String colName, Timestamp val) { throw new NotImplementedException(); }


    default byte[] encrypt(String tblName, String colName, EncType type, byte[] val) { throw new NotImplementedException(); }
    default byte[] encrypt(String schemaName, String tblName, String colName, EncType type, byte[] val) { throw new NotImplementedException(); }

    default byte[] encrypt(String tblName, String colName, byte[] val) { throw new NotImplementedException(); }
    default byte[] encrypt(String schemaName, String tblName, String colName, byte[] val) { throw new NotImplementedException(); }


    /**
     * The typed decrypt methods receive only the ciphertext, with no table or column names. The
     * caller must choose the method whose return type matches the value.
     */
    default int decryptInt(byte[] val) { throw new NotImplementedException(); }
    default long decryptLong(byte[] val) { throw new NotImplementedException(); }
    default float decryptFloat(byte[] val) { throw new NotImplementedException(); }
    default double decryptDouble(byte[] val) { throw new NotImplementedException(); }
    default String decryptString(byte[] val) { throw new NotImplementedException(); }
    default BigDecimal decryptDecimal(byte[] val) { throw new NotImplementedException(); }
    default Timestamp decryptTimestamp(byte[] val) { throw new NotImplementedException(); }

    default byte[] decrypt(byte[] val) { throw new NotImplementedException(); }
    default byte[] decrypt(String tblName, String colName, byte[] val) { throw new NotImplementedException(); }
    default byte[] decrypt(String schemaName, String tblName, String colName, byte[] val) { throw new NotImplementedException(); }
    
    default byte[] convertCipherCtxId(byte[] cipherData, long ctxId) { throw new NotImplementedException(); }

    default int getType(byte[] val) { throw new NotImplementedException(); }

    default boolean isValidCipher(byte[] data) { throw new NotImplementedException(); }
}
