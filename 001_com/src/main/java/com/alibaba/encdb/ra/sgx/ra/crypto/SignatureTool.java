/*
 * Signs and verifies with ECDSA through the JCA Signature class, converting between the DER
 * encoding that Signature produces and expects and a raw form with r followed by s. doSign and
 * doVerify take every input as an argument. doECDSASign and doECDSAVerify use the provider, keys
 * and algorithm stored by the constructor, and do the format conversion around those two calls.
 */
package com.alibaba.encdb.ra.sgx.ra.crypto;

import com.alibaba.encdb.ra.sgx.ra.utils.ByteUtils;
import com.google.common.primitives.Bytes;

import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Signature;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DLSequence;
import org.bouncycastle.util.BigIntegers;

public class SignatureTool {

    Provider provider;
    PrivateKey privateKey;
    PublicKey publicKey;
    /**
     * The constructor always overwrites this default with its own argument.
     */
    String algorithm = "SHA256withECDSA";

    public SignatureTool(Provider provider, PrivateKey privateKey, PublicKey publicKey, String algorithm) {
        this.provider = provider;
        this.privateKey = privateKey;
        this.publicKey = publicKey;
        this.algorithm = algorithm;
    }

    /**
     * Any failure, from an unknown algorithm to a key of the wrong type, reaches the caller as a
     * RuntimeException wrapping the cause.
     */
    public byte[] doSign(Provider provider, String algorithm, PrivateKey privateKey, byte[] data) {
        try {
            Signature ecdsaSign = Signature.getInstance(algorithm, provider);
            ecdsaSign.initSign(privateKey);
            ecdsaSign.update(data);
            return ecdsaSign.sign();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public boolean doVerify(Provider provider, String algorithm, PublicKey publicKey, byte[] data, byte[] sign) {
        try {
            Signature ecdsaVerify = Signature.getInstance(algorithm, provider);
            ecdsaVerify.initVerify(publicKey);
            ecdsaVerify.update(data);
            // A signature that does not match returns false; signature bytes that are not a valid
            // encoding make verify throw, which surfaces here as a RuntimeException.
            return ecdsaVerify.verify(sign);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public byte[] doECDSASign(byte[] data) {
        try {
            byte[] sign = doSign(provider, algorithm, privateKey, data);

            // Signature returns a DER SEQUENCE of two INTEGERs, r then s; they are read back as
            // positive values.
            ASN1InputStream asn1 = new ASN1InputStream(sign);
            DLSequence seq = (DLSequence) asn1.readObject();
            BigInteger r = ((ASN1Integer) seq.getObjectAt(0)).getPositiveValue();
            BigInteger s = ((ASN1Integer) seq.getObjectAt(1)).getPositiveValue();

            byte[] byteR = ByteUtils.toBytes(r);
            byte[] byteS = ByteUtils.toBytes(s);

            // The raw result is the ByteUtils.toBytes form of r immediately followed by that of s,
            // with no separator.
            return Bytes.concat(byteR, byteS);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Rebuilds DER from raw r and s, big-endian unsigned values of up to 32 bytes each.
     */
    public boolean doECDSAVerify(byte[] data, byte[] r, byte[] s) {

        try {
            // DER INTEGERs are minimal: leading zero bytes of r and s are dropped first
            r = BigIntegers.asUnsignedByteArray(new BigInteger(1, r));
            // After this, r and s are minimal unsigned encodings, which is the form the length
            // bytes below count.
            s = BigIntegers.asUnsignedByteArray(new BigInteger(1, s));
            byte[] integerTag = new byte[]{0x02};
            byte[] sequenceTag = new byte[]{0x30};
            // The sequence length counts two INTEGER tags, two length bytes and the contents. For
            // 32-byte r and s that is 4 + 32 + 32 = 68. With inputs of up to 32 bytes the most it
            // can reach is 70, so the one-byte length form always fits.
            byte[] sequenceLength = new byte[]{(byte) (4 + r.length + s.length)};
            byte[] rLength = new byte[]{(byte) r.length};
            byte[] rPadding = new byte[0];
            byte[] sLength = new byte[]{(byte) s.length};
            byte[] sPadding = new byte[0];

            // for signature complement feature
            if ((r[0] & 0x80) == 0x80) {
                sequenceLength[0]++;
                rLength[0]++;
                rPadding = new byte[]{0};
            }

            // for signature complement feature
            if ((s[0] & 0x80) == 0x80) {
                sequenceLength[0]++;
                sLength[0]++;
                sPadding = new byte[]{0};
            }

            // The layout is 0x30, length, then 0x02, rLen, an optional 0x00, r, then 0x02, sLen,
            // an optional 0x00, s.
            byte[] sign = Bytes.concat(sequenceTag, sequenceLength, integerTag, rLength, rPadding, r, integerTag, sLength, sPadding, s);

            // verify signature
            return doVerify(provider, algorithm, publicKey, data, sign);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

}
