/*
 * Computes HMAC tags with the Bouncy Castle HMac over an SM3 or SHA-256 digest. Every public
 * method ends in mac, which builds and keys a new HMac on each call, so no state is shared between
 * calls. The tag length is the digest size, 32 bytes for both SM3 and SHA-256.
 */
package com.alibaba.encdb.common;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * HMAC-SM3 and HMAC-SHA256.
 */
public class HMAC {
    public static byte[] signWithSM3(byte[] key, byte[] data) {
        return mac(new SM3Digest(), key, data);
    }

    public static byte[] signWithSHA256(byte[] key, byte[] data) {
        return mac(new SHA256Digest(), key, data);
    }

    public static byte[] hmacSm3(byte[] key, byte[] data) {
        return signWithSM3(key, data);
    }

    public static byte[] hmacSha256(byte[] key, byte[] data) {
        return signWithSHA256(key, data);
    }

    static byte[] mac(Digest digest, byte[] key, byte[] data) {
        HMac hmac = new HMac(digest);
        hmac.init(new KeyParameter(key));
        hmac.update(data, 0, data.length);
        byte[] out = new byte[hmac.getMacSize()];
        hmac.doFinal(out, 0);
        return out;
    }
}
