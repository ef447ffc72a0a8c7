package com.alibaba.encdb.cipher;

import java.util.Arrays;

import javax.crypto.spec.IvParameterSpec;

import org.bouncycastle.crypto.CryptoException;

/**
 * A ciphertext of the MySQL proxies, under a data key derived from the MEK and the message's
 * nonce. Layout:
 * <pre>
 *   byte 0       version, 1
 *   byte 1       algorithm: 0 AES-128-GCM, 1 SM4-128-CBC
 *   byte 2       value type, as the proxy numbers it
 *   bytes 3..19  nonce
 *   bytes 19..   AES-128-GCM: nonce 12 | ciphertext | tag 16; SM4-128-CBC: iv 16 | ciphertext (PKCS7)
 * </pre>
 */
public class CipherMessage {
    /**
     * 1 version + 1 algorithm + 1 type + 16 nonce = 19.
     */
    static final int HEADER_SIZE = 19;

    private final byte[] data;

    private CipherMessage(byte[] data) {
        this.data = data;
    }

    public static CipherMessage parse(byte[] data) {
        if (data == null || data.length < HEADER_SIZE) {
            throw new IllegalArgumentException("cipher message too short");
        }
        return new CipherMessage(data);
    }

    public boolean isValid() {
        int payload = data.length - HEADER_SIZE;
        // GCM needs at least 12 nonce + 16 tag = 28 bytes. SM4 needs a 16-byte iv plus at least
        // one padded 16-byte block, so the payload is a multiple of 16.
        return data[0] == 1 && ((data[1] == 0 && payload >= 28) || (data[1] == 1 && payload >= 32 && payload % 16 == 0));
    }

    public int getType() {
        // Masked so the type reads as 0..255.
        return data[2] & 0xFF;
    }

    public byte[] getNonce() {
        // A copy of the 16 header bytes. This is separate from the 12-byte GCM nonce inside the
        // payload.
        return Arrays.copyOfRange(data, 3, HEADER_SIZE);
    }

    /**
     * dataKey must already be derived from the MEK and getNonce(); no derivation is done here.
     */
    public byte[] decrypt(byte[] dataKey) throws CryptoException {
        if (!isValid()) {
            throw new CryptoException("invalid cipher message");
        }
        byte[] payload = Arrays.copyOfRange(data, HEADER_SIZE, data.length);
        if (data[1] == 0) {
            return Cipher.gcm(false, dataKey, null, null, payload);
        }
        return Cipher.run("SM4/CBC/PKCS5Padding", false, dataKey, new IvParameterSpec(payload, 0, 16), null,
                Arrays.copyOfRange(payload, 16, payload.length));
    }
}
