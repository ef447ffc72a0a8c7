/*
 * Seals a byte array for an RSA public key given as PEM. A fresh 16-byte session key encrypts the
 * data with AES-GCM, and the session key is itself wrapped with RSA-OAEP, using SHA-256 for both
 * the digest and MGF1. Construct with the plaintext, call seal, then read the result with getBytes
 * or toBytes, which return null until seal has run. Each seal draws a new session key and nonce
 * and replaces the earlier result.
 */
package com.alibaba.encdb.cipher;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.zip.DataFormatException;

import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

import org.bouncycastle.crypto.CryptoException;

/**
 * Data sealed to the enclave's RSA public key (PEM, X.509). Layout:
 * <pre>
 *   n LE32 | RSA-OAEP-SHA256(session key 16, n bytes) | nonce 12 | AES-GCM(session key, data) | tag 16
 * </pre>
 */
public class Envelope {
    private final byte[] data;
    private CipherSuite cipherSuite;
    private byte[] sealed;

    public Envelope(byte[] data) {
        this.data = data;
    }

    public Envelope setCipherSuite(CipherSuite cipherSuite) {
        this.cipherSuite = cipherSuite;
        return this;
    }

    public Envelope seal(String publicKeyPem) throws CryptoException, DataFormatException, IOException {
        byte[] sessionKey = Cipher.random(KeyLength.Size.AES_128_KEY_SIZE.getVal());
        byte[] keyBlock;
        try {
            // Drops every armour line and all whitespace, leaving only the base64 of the DER key
            // that X509EncodedKeySpec expects.
            String body = publicKeyPem.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(body)));
            javax.crypto.Cipher rsa = javax.crypto.Cipher.getInstance("RSA/ECB/OAEPPadding");
            rsa.init(javax.crypto.Cipher.ENCRYPT_MODE, key, new OAEPParameterSpec("SHA-256", "MGF1",
                    MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT));
            keyBlock = rsa.doFinal(sessionKey);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new CryptoException("cannot seal to the public key: " + e.getMessage(), e);
        }
        byte[] body = Cipher.gcm(true, sessionKey, Cipher.random(12), null, data);
        // The length prefix lets a reader split the RSA block from the GCM body; a 2048-bit key
        // gives 256, stored as the bytes 00 01 00 00.
        sealed = ByteBuffer.allocate(4 + keyBlock.length + body.length).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(keyBlock.length).put(keyBlock).put(body).array();
        return this;
    }

    public byte[] getBytes() {
        return sealed;
    }

    public byte[] toBytes() {
        return sealed;
    }
}
