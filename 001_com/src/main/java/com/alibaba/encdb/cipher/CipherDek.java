/*
 * Wraps and unwraps a data key under the MEK with the DEK id bound in, using Cipher's
 * package-level gcm, run, random and concat helpers. Both directions must be given the same
 * symmetric algorithm, which CipherContext takes from its CipherSuite. Any algorithm other than
 * AES_128_GCM or SM4_128_CBC raises NoSuchAlgorithmException.
 */
package com.alibaba.encdb.cipher;

import com.alibaba.encdb.common.Constants;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.spec.IvParameterSpec;

import org.bouncycastle.crypto.CryptoException;

/**
 * A data encryption key wrapped under the MEK and bound to its DEK id. Layout by the suite's
 * symmetric algorithm:
 * <pre>
 *   AES_128_GCM  nonce 12 | AES-GCM(mek, dek, aad = dekId LE64) | tag 16
 *   SM4_128_CBC  iv 16 | SM4-CBC-PKCS7(mek, dek | dekId LE64)
 * </pre>
 */
public class CipherDek {

    public static byte[] encryptWithDekId(Constants.EncAlgo symmAlgo, byte[] mek, byte[] dek, long dekId)
            throws CryptoException, NoSuchAlgorithmException {
        if (symmAlgo == Constants.EncAlgo.AES_128_GCM) {
            // The DEK id is authenticated as AAD but not encrypted. Unwrapping under another id
            // fails the GCM tag check with a CryptoException. A fresh nonce makes two wraps of the
            // same key differ.
            return Cipher.gcm(true, mek, Cipher.random(12), le64(dekId), dek);
        }
        if (symmAlgo == Constants.EncAlgo.SM4_128_CBC) {
            byte[] iv = Cipher.random(16);
            // CBC has no AAD, so the id is appended to the plaintext and checked after decryption.
            return Cipher.concat(iv, Cipher.run("SM4/CBC/PKCS5Padding", true, mek, new IvParameterSpec(iv), null,
                    Cipher.concat(dek, le64(dekId))));
        }
        throw new NoSuchAlgorithmException("no data key wrapping with " + symmAlgo);
    }

    public static byte[] decryptWithDekId(Constants.EncAlgo symmAlgo, byte[] mek, byte[] wrapped, long dekId)
            throws CryptoException, NoSuchAlgorithmException {
        if (symmAlgo == Constants.EncAlgo.AES_128_GCM) {
            return Cipher.gcm(false, mek, null, le64(dekId), wrapped);
        }
        if (symmAlgo == Constants.EncAlgo.SM4_128_CBC) {
            // The IV is read from the first 16 bytes. If wrapped is shorter than that,
            // IvParameterSpec throws IllegalArgumentException.
            byte[] plain = Cipher.run("SM4/CBC/PKCS5Padding", false, mek, new IvParameterSpec(wrapped, 0, 16), null,
                    Arrays.copyOfRange(wrapped, 16, wrapped.length));
            // For a 16-byte DEK, the plaintext is 24 bytes (32 once padded). The last 8 must equal
            // le64(dekId), and the first 16 are returned.
            if (plain.length < 8 || !Arrays.equals(Arrays.copyOfRange(plain, plain.length - 8, plain.length), le64(dekId))) {
                throw new CryptoException("data key is not bound to dek id " + dekId);
            }
            return Arrays.copyOf(plain, plain.length - 8);
        }
        throw new NoSuchAlgorithmException("no data key wrapping with " + symmAlgo);
    }

    /**
     * For example, id 1 becomes 01 00 00 00 00 00 00 00, the same byte order Cipher uses for a
     * context id.
     */
    static byte[] le64(long v) {
        return ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(v).array();
    }
}
