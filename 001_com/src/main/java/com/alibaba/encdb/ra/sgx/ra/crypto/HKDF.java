/*
 * Wraps Bouncy Castle's HKDF over SHA-256. Use it in this order: construct it with the one
 * accepted name, call setParam, then call getBytes; derive chains those three steps for one-off
 * use.
 */
package com.alibaba.encdb.ra.sgx.ra.crypto;

import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.generators.HKDFBytesGenerator;
import org.bouncycastle.crypto.params.HKDFParameters;

public class HKDF {

    public static final int SHA_256_DIGEST_LENGTH = 32;
    public static final int SHA_256_DIGEST_HALF_LENGTH = SHA_256_DIGEST_LENGTH / 2;

    public static final String HKDF_SHA_256 = "HkdfSHA256";

    HKDFBytesGenerator hkdf;

    /**
     * Any name other than HKDF_SHA_256 throws, so every constructed instance has a generator.
     */
    public HKDF(String instanceName) throws Exception {
        if (HKDF_SHA_256.equals(instanceName)) {
            hkdf = new HKDFBytesGenerator(new SHA256Digest());
        } else {
            throw new Exception("Unsupported HDFK algorithm");
        }
    }

    /**
     * The generator is initialised only here, so setParam must run before getBytes; it returns
     * this so the calls can chain.
     */
    public HKDF setParam(byte[] secret, byte[] salt, byte[] info) {
        HKDFParameters params = new HKDFParameters(secret, salt, info);
        hkdf.init(params);
        return this;
    }

    public byte[] getBytes(int length) {
        byte[] okm = new byte[length];
        // HKDF caps output at 255 digests, which is 255 * 32 = 8160 bytes for SHA-256; a larger
        // length makes the generator throw.
        hkdf.generateBytes(okm, 0, length);
        return okm;
    }

    public static byte[] derive(int length, byte[] secret) throws Exception {
        return derive(length, secret, null, null);
    }

    public static byte[] derive(int length, byte[] secret, byte[] salt, byte[] info) throws Exception {
        return new HKDF(HKDF_SHA_256).setParam(secret, salt, info).getBytes(length);
    }
}
