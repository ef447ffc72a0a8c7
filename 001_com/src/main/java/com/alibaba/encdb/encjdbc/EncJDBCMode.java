package com.alibaba.encdb.encjdbc;

/**
 * How an EncPgConnection protects data: RewriterEncryption rewrites SQL and encrypts parameters
 * through the rewriter; SDKEncryption encrypts parameters of encrypted types with the SDK;
 * POC (ConstantDek SDK) only decrypts results. All three decrypt result columns.
 */
public enum EncJDBCMode {
    /**
     * POC sends parameters unencrypted; every mode decrypts result columns.
     */
    RewriterEncryption, SDKEncryption, POC
}
