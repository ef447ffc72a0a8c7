package com.alibaba.encdb.common;

/**
 * Encrypted column types. Each constant is named exactly as its SQL type on the server.
 */
public enum EncType {
    /**
     * getTblSchema matches these names case-insensitively against the catalog's udt_name.
     */
    enc_int4, enc_int8, enc_float4, enc_float8, enc_text, enc_decimal, enc_timestamp,
    det_type, rnd_type, ore_int8, ore_float8, enc_bytea, enc_unknown
}
