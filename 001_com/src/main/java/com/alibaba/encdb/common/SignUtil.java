/*
 * Signs and verifies byte arrays with keys given as PEM text, and computes the HMAC of a cipher
 * suite. pemContent unwraps a PEM string into DER, which is parsed into a Bouncy Castle key-info
 * object. scheme then picks the signature algorithm from the key's algorithm identifier, and the
 * private sign or verify helper runs it through the Bouncy Castle provider. Malformed PEM and JCA
 * failures surface as IllegalArgumentException, while a signature that does not check gives false.
 */
package com.alibaba.encdb.common;

import java.io.IOException;
import java.io.StringReader;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;

import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemReader;

/**
 * Signatures over PEM keys (PKCS#8 private keys, X.509 SubjectPublicKeyInfo public keys) and the
 * HMAC that goes with a cipher suite. The signature scheme follows the key: SHA256withRSA for an
 * RSA key, SM3withSM2 for a key on the SM2 curve, SHA256withECDSA for any other EC key.
 */
public class SignUtil {
    /**
     * One provider instance serves every Signature lookup, so SM3withSM2 is found whether or not
     * Bouncy Castle is registered with the JVM.
     */
    private static final Provider BC = new BouncyCastleProvider();

    public static byte[] signWithSha256Rsa(PrivateKey privateKey, byte[] data) {
        return sign("SHA256withRSA", privateKey, data);
    }

    /**
     * The public method takes the data before the signature, while the private verify it calls
     * takes the signature first.
     */
    public static boolean verifySha256Rsa(PublicKey publicKey, byte[] data, byte[] sig) {
        return verify("SHA256withRSA", publicKey, sig, data);
    }

    /**
     * The suite's asymmetric algorithm names the kind of key; the key in the PEM decides the
     * scheme.
     */
    public static byte[] sign(Enum<?> asymmAlgo, String privateKeyPem, byte[] data) {
        try {
            PrivateKeyInfo info = PrivateKeyInfo.getInstance(pemContent(privateKeyPem));
            // Parses the PKCS#8 PrivateKeyInfo once, so both the scheme choice and the JCA key
            // come from the same structure.
            return sign(scheme(info.getPrivateKeyAlgorithm()), BouncyCastleProvider.getPrivateKey(info), data);
        } catch (IOException e) {
            throw new IllegalArgumentException("invalid private key", e);
        }
    }

    /**
     * False when the signature does not match the data.
     */
    public static boolean verify(String publicKeyPem, byte[] sig, byte[] data) {
        try {
            SubjectPublicKeyInfo info = SubjectPublicKeyInfo.getInstance(pemContent(publicKeyPem));
            // The X.509 SubjectPublicKeyInfo supplies both the algorithm identifier for scheme and
            // the key itself.
            return verify(scheme(info.getAlgorithm()), BouncyCastleProvider.getPublicKey(info), sig, data);
        } catch (IOException e) {
            throw new IllegalArgumentException("invalid public key", e);
        }
    }

    public static byte[] signHmac(Enum<?> hashAlgo, byte[] key, byte[] data) {
        // The digest is picked by the enum constant's name, so any name other than SM3 or SHA256
        // throws IllegalArgumentException from HashUtil.newDigest.
        return HMAC.mac(HashUtil.newDigest(hashAlgo), key, data);
    }

    public static byte[] mac(Enum<?> hashAlgo, byte[] key, byte[] data) {
        return signHmac(hashAlgo, key, data);
    }

    public static byte[] signWith(Enum<?> hashAlgo, byte[] key, byte[] data) {
        return signHmac(hashAlgo, key, data);
    }

    private static String scheme(AlgorithmIdentifier keyAlgo) {
        if (PKCSObjectIdentifiers.rsaEncryption.equals(keyAlgo.getAlgorithm())) {
            return "SHA256withRSA";
        }
        // Any key that is not RSA takes the EC branch, where the identifier's parameters hold the
        // named-curve OID: sm2p256v1 selects SM3withSM2, and any other curve, P-256 for example,
        // selects SHA256withECDSA.
        return GMObjectIdentifiers.sm2p256v1.equals(keyAlgo.getParameters()) ? "SM3withSM2" : "SHA256withECDSA";
    }

    private static byte[] sign(String scheme, PrivateKey privateKey, byte[] data) {
        try {
            Signature s = Signature.getInstance(scheme, BC);
            s.initSign(privateKey);
            s.update(data);
            return s.sign();
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("sign with " + scheme + " failed", e);
        }
    }

    private static boolean verify(String scheme, PublicKey publicKey, byte[] sig, byte[] data) {
        try {
            Signature s = Signature.getInstance(scheme, BC);
            s.initVerify(publicKey);
            s.update(data);
            return s.verify(sig);
        } catch (SignatureException e) {
            return false;
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("verify with " + scheme + " failed", e);
        }
    }

    private static byte[] pemContent(String pem) throws IOException {
        try (PemReader reader = new PemReader(new StringReader(pem))) {
            PemObject obj = reader.readPemObject();
            // readPemObject returns null when the text has no BEGIN line, for example bare base64;
            // turning that into IOException gives callers the invalid key error rather than a
            // NullPointerException.
            if (obj == null) {
                throw new IOException("no PEM object");
            }
            return obj.getContent();
        }
    }
}
