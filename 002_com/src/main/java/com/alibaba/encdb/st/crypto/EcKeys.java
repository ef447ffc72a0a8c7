/*
 * Converts elliptic-curve keys to and from raw numbers on one curve. The constructor takes the
 * curve and provider from the given AlgorithmParameters, and key generation and every parse method
 * reuse both. Public keys are rebuilt from affine x and y, and private keys from the scalar, each
 * accepted as hex, unsigned big-endian bytes or BigInteger; the remaining methods turn keys back
 * into bytes.
 */
package com.alibaba.encdb.st.crypto;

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

import com.alibaba.encdb.ra.sgx.ra.utils.ByteUtils;
import org.bouncycastle.util.encoders.Hex;

public class EcKeys {

    Provider             provider;
    AlgorithmParameters  algorithmParams;
    ECParameterSpec      curveSpec;

    /**
     * Wraps InvalidParameterSpecException in a RuntimeException, so the checked exception in the
     * signature never comes from here, and parameters that are not an EC spec fail unchecked.
     */
    public EcKeys(AlgorithmParameters algorithmParams) throws InvalidParameterSpecException {
        try {
            this.algorithmParams = algorithmParams;
            this.curveSpec = algorithmParams.getParameterSpec(ECParameterSpec.class);
            this.provider = algorithmParams.getProvider();
        } catch (InvalidParameterSpecException e) {
            throw new RuntimeException(e);
        }
    }

    public KeyPair generateKeyPair() throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("ECDH", provider);
        // Seeds the generator with a fresh SecureRandom on each call, with the curve fixed by
        // curveSpec.
        gen.initialize(this.curveSpec, new SecureRandom());
        return gen.generateKeyPair();
    }

    public PublicKey toPublicKey(String xHexString, String yHexString) throws Exception {
        byte[] xBytes = Hex.decode(xHexString);
        byte[] yBytes = Hex.decode(yHexString);
        return toPublicKey(xBytes, yBytes);
    }

    public PublicKey toPublicKey(byte[] xBytes, byte[] yBytes) throws Exception {
        // Signum 1 reads the bytes as unsigned big-endian, so {0xFF} gives 255, not -1;
        // little-endian coordinates must be reversed first.
        BigInteger xBigInteger = new BigInteger(1, xBytes);
        BigInteger yBigInteger = new BigInteger(1, yBytes);
        return toPublicKey(xBigInteger, yBigInteger);
    }

    public PublicKey toPublicKey(BigInteger x, BigInteger y) throws Exception {
        ECPublicKeySpec pubKeySpec = new ECPublicKeySpec(new ECPoint(x, y), this.curveSpec);
        KeyFactory kf = KeyFactory.getInstance("EC", provider);
        return kf.generatePublic(pubKeySpec);
    }

    public PrivateKey toPrivateKey(String vHexString) throws Exception {
        byte[] vBytes = Hex.decode(vHexString);
        return toPrivateKey(vBytes);
    }

    public PrivateKey toPrivateKey(byte[] vBytes) throws Exception {
        BigInteger vBigInteger = new BigInteger(1, vBytes);
        return toPrivateKey(vBigInteger);
    }

    public PrivateKey toPrivateKey(BigInteger v) throws Exception {
        ECPrivateKeySpec priKeySpec = new ECPrivateKeySpec(v, this.curveSpec);
        KeyFactory kf = KeyFactory.getInstance("EC", provider);
        return kf.generatePrivate(priKeySpec);
    }

    public byte[] publicKeyX(PublicKey publicKey) {
        // The cast throws ClassCastException for a key that is not an ECPublicKey.
        ECPoint w = ((ECPublicKey) publicKey).getW();
        // The byte length depends on ByteUtils.toBytes and not on the curve size.
        return ByteUtils.toBytes(w.getAffineX());
    }

    public byte[] publicKeyY(PublicKey publicKey) {
        ECPoint w = ((ECPublicKey) publicKey).getW();
        return ByteUtils.toBytes(w.getAffineY());
    }

    public byte[] privateKeyBytes(PrivateKey privateKey) {
        // toByteArray is two's-complement and minimal, so a 32-byte scalar with its top bit set
        // comes out as 33 bytes with a leading 0x00, and a small scalar comes out shorter than 32.
        return ((ECPrivateKey) privateKey).getS().toByteArray();
    }

}
