/*
 * Builds and unpacks elliptic-curve keys on one curve and one provider, both taken from the
 * AlgorithmParameters given to the constructor. Public coordinates and private scalars may come in
 * as hex text, raw bytes or BigIntegers. The hex and byte overloads convert and hand off to the
 * BigInteger form. That form pairs the value with the stored curve in a key spec and asks a
 * KeyFactory from the same provider for the key. The getters at the end go the other way, from a
 * key back to bytes.
 */
package com.alibaba.encdb.ra.sgx.ra.crypto;

import com.alibaba.encdb.ra.sgx.ra.utils.ByteUtils;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidParameterSpecException;

import org.bouncycastle.util.encoders.Hex;

public class ECDHTool {

    AlgorithmParameters algorithmParameters;
    ECParameterSpec ecParameterSpec;
    Provider provider;

    /**
     * If the parameters hold no ECParameterSpec, the checked exception is rethrown wrapped in a
     * RuntimeException, so callers see the unchecked form.
     */
    public ECDHTool(AlgorithmParameters algorithmParameters) throws InvalidParameterSpecException {
        try {
            this.algorithmParameters = algorithmParameters;
            this.ecParameterSpec = algorithmParameters.getParameterSpec(ECParameterSpec.class);
            this.provider = this.algorithmParameters.getProvider();
        } catch (InvalidParameterSpecException e) {
            throw new RuntimeException(e);
        }
    }

    public KeyPair generateECKeyPair() throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
        // Uses the stored provider and curve, so generated pairs match keys rebuilt by the genEC
        // methods below; a fresh SecureRandom seeds each call.
        KeyPairGenerator gen = KeyPairGenerator.getInstance("ECDH", provider);
        gen.initialize(ecParameterSpec, new SecureRandom());
        return gen.generateKeyPair();
    }

    public PublicKey genECPublicKey(String xHexString, String yHexString) throws Exception {
        byte[] xBytes = Hex.decode(xHexString);
        byte[] yBytes = Hex.decode(yHexString);

        return genECPublicKey(xBytes, yBytes);
    }

    public PublicKey genECPublicKey(byte[] xBytes, byte[] yBytes) throws Exception {
        // Signum 1 reads the bytes as an unsigned big-endian number, so a high first byte still
        // gives a positive coordinate; for example {0xFF} becomes 255, not -1.
        BigInteger xBigInteger = new BigInteger(1, xBytes); // positive
        BigInteger yBigInteger = new BigInteger(1, yBytes);
        return genECPublicKey(xBigInteger, yBigInteger);
    }

    public PublicKey genECPublicKey(BigInteger x, BigInteger y) throws Exception {
        // The point is only paired with the stored curve here; nothing in this method checks that
        // it lies on that curve.
        ECPublicKeySpec pubKeySpec = new ECPublicKeySpec(new ECPoint(x, y), ecParameterSpec);
        KeyFactory kf = KeyFactory.getInstance("EC", provider);
        return kf.generatePublic(pubKeySpec);
    }

    public PrivateKey genECPrivateKey(String vHexString) throws Exception {
        byte[] vBytes = Hex.decode(vHexString);
        return genECPrivateKey(vBytes);
    }

    public PrivateKey genECPrivateKey(byte[] vBytes) throws Exception {
        // Unsigned big-endian, as for the coordinates: {0x01, 0x00} gives the scalar 256.
        BigInteger vBigInteger = new BigInteger(1, vBytes);
        return genECPrivateKey(vBigInteger);
    }

    public PrivateKey genECPrivateKey(BigInteger v) throws Exception {
        ECPrivateKeySpec priKeySpec = new ECPrivateKeySpec(v, ecParameterSpec);
        KeyFactory kf = KeyFactory.getInstance("EC", provider);
        return kf.generatePrivate(priKeySpec);
    }

    /**
     * The key is cast to ECPublicKey, so any other PublicKey type throws ClassCastException; the
     * same holds for the Y getter below.
     */
    public byte[] getPublicKeyPointX(PublicKey publicKey) {
        ECPoint w = ((ECPublicKey) publicKey).getW();
        return ByteUtils.toBytes(w.getAffineX());
    }

    public byte[] getPublicKeyPointY(PublicKey publicKey) {
        ECPoint w = ((ECPublicKey) publicKey).getW();
        return ByteUtils.toBytes(w.getAffineY());
    }

    public byte[] toBytes(PrivateKey privateKey) {
        // toByteArray is signed two's complement, so a scalar with its top bit set gains a leading
        // zero byte and a small scalar gives fewer bytes. For example, a 32-byte scalar starting
        // 0x80 comes out as 33 bytes. Unlike the coordinate getters, this does not pass through
        // ByteUtils.toBytes.
        return ((ECPrivateKey) privateKey).getS().toByteArray();
    }
}
