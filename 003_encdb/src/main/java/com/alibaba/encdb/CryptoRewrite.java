package com.alibaba.encdb;

import java.util.Set;

/**
 * Contract between SQL rewriting and per-parameter encryption and result decryption for encrypted
 * columns.
 */
public interface CryptoRewrite {

    String rewriteSql(String sql);

    Set<String> getTableNames(String sql);

    byte[] decrypt(int oid, byte[] data);

    byte[] decrypt(Object stmt, int targetType, byte[] value);

    byte[] encrypt(Object stmt, int parameterIndex, Object x);

    boolean isEncType(Object stmt, int parameterIndex);

    boolean isEncType(int oid);

}
