/*
 * Derives keyLen bytes from input key material by HKDF extract-then-expand. The two public methods
 * choose SM3 or SHA-256 and pass to derive, which runs Bouncy Castle's generator once and returns
 * a new array.
 */
package com.alibaba.encdb.common;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.generators.HKDFBytesGenerator;
import org.bouncycastle.crypto.params.HKDFParameters;

/**
 * HKDF (RFC 5869) over SM3 or SHA-256. A null salt or info counts as empty.
 */
public class KeyDerivation {
    public static byte[] deriveSm3(int keyLen, byte[] ikm, byte[] salt, byte[] info) {
        return derive(new SM3Digest(), keyLen, ikm, salt, info);
    }

    public static byte[] deriveSha256(int keyLen, byte[] ikm, byte[] salt, byte[] info) {
        return derive(new SHA256Digest(), keyLen, ikm, salt, info);
    }

    private static byte[] derive(Digest digest, int keyLen, byte[] ikm, byte[] salt, byte[] info) {
        HKDFBytesGenerator hkdf = new HKDFBytesGenerator(digest);
        hkdf.init(new HKDFParameters(ikm, salt, info));
        byte[] out = new byte[keyLen];
        // HKDF expands to at most 255 digest lengths, which is 8160 bytes with either 32-byte
        // digest, so a larger keyLen makes this call throw.
        hkdf.generateBytes(out, 0, keyLen);
        return out;
    }
}
