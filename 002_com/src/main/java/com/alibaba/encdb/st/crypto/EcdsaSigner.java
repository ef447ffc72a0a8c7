package com.alibaba.encdb.st.crypto;

import com.google.common.primitives.Bytes;

import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Signature;

import com.alibaba.encdb.ra.sgx.ra.utils.ByteUtils;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DLSequence;
import org.bouncycastle.util.BigIntegers;

/**
 * Signs and verifies with the ECDSA keys and provider it is built with; the raw form of a
 * signature is r followed by s, with no DER framing.
 */
public class EcdsaSigner {

    Provider      provider;
    PrivateKey    privateKey;
    PublicKey     publicKey;
    String        algorithm = "SHA256withECDSA";

    public EcdsaSigner(Provider provider, PrivateKey privateKey, PublicKey publicKey, String algorithm) {
        super();
        this.provider = provider;
        this.privateKey = privateKey;
        this.publicKey = publicKey;
        this.algorithm = algorithm;
    }

    /**
     * Any failure, from an unknown algorithm to a bad key, is rethrown unchecked, so callers see
     * no checked exceptions.
     */
    public byte[] sign(Provider provider, String algorithm, PrivateKey privateKey, byte[] data) {
        try {
            Signature ecdsaSign = Signature.getInstance(algorithm, provider);
            ecdsaSign.initSign(privateKey);
            ecdsaSign.update(data);
            return ecdsaSign.sign();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * A signature that is malformed may raise an error inside the provider, which is rethrown as a
     * RuntimeException rather than returned as false.
     */
    public boolean verify(Provider provider, String algorithm, PublicKey publicKey, byte[] data, byte[] sign) {
        try {
            Signature ecdsaSign = Signature.getInstance(algorithm, provider);
            ecdsaSign.initVerify(publicKey);
            ecdsaSign.update(data);
            return ecdsaSign.verify(sign);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Unpacks the DER SEQUENCE of two INTEGERs that the provider returns into r and s, so the
     * output length depends on how ByteUtils.toBytes sizes each value.
     */
    public byte[] signRaw(byte[] data) {
        try {
            byte[] sign = sign(provider, algorithm, privateKey, data);
            ASN1InputStream asn1 = new ASN1InputStream(sign);
            DLSequence seq = (DLSequence) asn1.readObject();
            BigInteger r = ((ASN1Integer) seq.getObjectAt(0)).getPositiveValue();
            BigInteger s = ((ASN1Integer) seq.getObjectAt(1)).getPositiveValue();
            byte[] byteR = ByteUtils.toBytes(r);
            byte[] byteS = ByteUtils.toBytes(s);
            return Bytes.concat(byteR, byteS);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Expects r and s as big-endian unsigned values of up to 32 bytes each.
     */
    public boolean verifyRaw(byte[] data, byte[] r, byte[] s) {
        try {

            // rebuild the DER encoding of the (r, s) signature; DER INTEGERs are minimal, so
            // leading zero bytes of r and s are dropped first
            r = BigIntegers.asUnsignedByteArray(new BigInteger(1, r));
            s = BigIntegers.asUnsignedByteArray(new BigInteger(1, s));
            byte[] integerTag = new byte[] { 0x02 };
            byte[] sequenceTag = new byte[] { 0x30 };
            // Sequence length = 2 × (tag 0x02, length byte) plus the value bytes, before any
            // padding.
            byte[] sequenceLength = new byte[] { (byte) (4 + r.length + s.length) };
            byte[] rLength = new byte[] { (byte) r.length };
            byte[] rPadding = new byte[0];
            byte[] sLength = new byte[] { (byte) s.length };
            byte[] sPadding = new byte[0];
            // A DER INTEGER with its top bit set would read as negative, so a 0x00 byte is
            // prepended, which raises both the INTEGER length and the sequence
            // length by one.
            if ((r[0] & 0x80) == 0x80) {
                sequenceLength[0]++;
                rLength[0]++;
                rPadding = new byte[] { 0x00 };
            }
            if ((s[0] & 0x80) == 0x80) {
                sequenceLength[0]++;
                sLength[0]++;
                sPadding = new byte[] { 0x00 };
            }
            // Produces 30 len 02 len [00] r 02 len [00] s, the layout the provider's verify
            // expects.
            byte[] sign = Bytes.concat(sequenceTag, sequenceLength, integerTag, rLength, rPadding, r, integerTag, sLength, sPadding, s);

            return verify(provider, algorithm, publicKey, data, sign);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

}
