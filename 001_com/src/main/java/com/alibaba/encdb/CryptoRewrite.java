package com.alibaba.encdb;

import java.util.Set;

public interface CryptoRewrite {
    String rewriteSql(String sql);
    Set<String> getTableNames(String sql);

    byte[] decrypt(int oid, byte[] data);
    byte[] decrypt(Object key, int oid, byte[] data);

    /**
     * In EncDBRewriter, key must be the SQL string and parameterIndex counts from 1.
     */
    byte[] encrypt(Object key, int parameterIndex, Object data);

    boolean isEncType(Object key, int parameterIndex);
    String getEncType(Object key, int parameterIndex);
    
    boolean isEncType(int oid);
}
