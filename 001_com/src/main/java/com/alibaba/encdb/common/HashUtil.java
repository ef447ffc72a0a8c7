package com.alibaba.encdb.common;

import java.nio.charset.StandardCharsets;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.digests.SM3Digest;

/**
 * SM3 and SHA-256 digests. The algorithm is the cipher suite's hash algorithm, an enum whose
 * constants are named SM3 and SHA256.
 */
public class HashUtil {
    /**
     * Both digests give 32 bytes.
     */
    public static byte[] hash(Enum<?> hashAlgo, byte[] data) {
        Digest digest = newDigest(hashAlgo);
        digest.update(data, 0, data.length);
        byte[] out = new byte[digest.getDigestSize()];
        digest.doFinal(out, 0);
        return out;
    }

    /**
     * The base64 text of the digest of the string's UTF-8 bytes, the form public key ids take.
     */
    public static String hash(Enum<?> hashAlgo, String data) {
        // A 32-byte digest gives 44 base64 characters.
        return Utils.bytesTobase64(hash(hashAlgo, data.getBytes(StandardCharsets.UTF_8)));
    }

    public static byte[] digest(Enum<?> hashAlgo, byte[] data) {
        return hash(hashAlgo, data);
    }

    public static String digest(Enum<?> hashAlgo, String data) {
        return hash(hashAlgo, data);
    }

    static Digest newDigest(Enum<?> hashAlgo) {
        // Matching by name lets any enum with constants SM3 and SHA256 select the digest; any
        // other name throws, and a null algorithm throws NullPointerException.
        switch (hashAlgo.name()) {
            case "SM3":
                return new SM3Digest();
            case "SHA256":
                return new SHA256Digest();
            default:
                throw new IllegalArgumentException("unsupported hash algorithm " + hashAlgo);
        }
    }
}
