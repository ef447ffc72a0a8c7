package com.alibaba.encdb.ra.sgx.ra.utils;

import java.math.BigInteger;

import org.bouncycastle.util.BigIntegers;

/**
 * Byte helpers for the RA message fields.
 */
public class ByteUtils {

    /**
     * A non-negative value as exactly 32 unsigned big-endian bytes: the width of the P-256
     * coordinates and of the ECDSA r and s fields.
     */
    public static byte[] toBytes(BigInteger value) {
        // Shorter values are zero-padded on the left. A value that needs more than 32 bytes
        // throws.
        return BigIntegers.asUnsignedByteArray(32, value);
    }
}
