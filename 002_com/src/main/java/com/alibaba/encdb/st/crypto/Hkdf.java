package com.alibaba.encdb.st.crypto;

import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.generators.HKDFBytesGenerator;
import org.bouncycastle.crypto.params.HKDFParameters;

/**
 * HKDF (Hash-based Key Derivation Function) is a key derivation function
 * based on a pseudorandom function such as HMAC. It is described in terms of
 * two underlying functions: extract and expand. This class contains a cleaner
 * interface that allows both steps to be executed in one step.
 */
public class Hkdf {

    /**
     * Sizes in bytes: 32 bytes is a 256-bit key and 16 is half of it.
     */
    public static final int    KEY_SIZE      = 32;
    public static final int    HALF_KEY_SIZE = 16;

    public static final String ALGORITHM     = "HkdfSHA256";

    HKDFBytesGenerator         generator;

    /**
     * Only "HkdfSHA256" is accepted; any other name throws.
     */
    public Hkdf(String instanceName) throws Exception {
        if (ALGORITHM.equals(instanceName)) {
            generator = new HKDFBytesGenerator(new SHA256Digest());
        } else
            throw new Exception("Unsupported HDFK algorithm");
    }

    /**
     * Returns this so that init and generate can be chained; generate must not be called before
     * init.
     */
    public Hkdf init(byte[] secret, byte[] salt, byte[] info) {
        HKDFParameters params = new HKDFParameters(secret, salt, info);
        generator.init(params);
        return this;
    }

    /**
     * Each call reads further along the same output stream, so two calls of 16 bytes give the same
     * bytes as one call of 32.
     */
    public byte[] generate(final int length) {
        byte[] okm = new byte[length];
        generator.generateBytes(okm, 0, length);
        return okm;
    }

    public static byte[] derive(final int length, final byte[] secret) throws Exception {
        // With no salt and no info, HKDF uses a zero-filled salt of hash length.
        return derive(length, secret, null, null);
    }

    public static byte[] derive(final int length, final byte[] secret, final byte[] salt, final byte[] info)
                                                                                                           throws Exception {
        return new Hkdf(Hkdf.ALGORITHM).init(secret, salt, info).generate(length);
    }

}
