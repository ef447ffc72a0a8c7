/*
 * Wraps an RSA key pair to sign and verify data with SHA-256 RSA through SignUtil, and to export
 * either key as PEM text.
 */
package com.alibaba.encdb.crypto;

import com.alibaba.encdb.cipher.CipherSuite;
import com.alibaba.encdb.common.SignUtil;

import java.io.IOException;
import java.io.StringWriter;
import java.security.KeyPair;

import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemWriter;

public class MekRsaKeyInfo {

    private final KeyPair keyPair;

    private static final String RSA_PUBLIC_KEY_DESC = "PUBLIC KEY";
    private static final String RSA_PRIVATE_KEY_DESC = "PRIVATE KEY";

    public MekRsaKeyInfo(CipherSuite cipherSuite, KeyPair rsaKeyPair) {
        keyPair = rsaKeyPair;
    }

    /**
     * Signs with the private key; verify checks against the public key of the same pair, so a
     * signature from Sign passes verify on the same object.
     */
    public byte[] Sign(byte[] data) {
        return SignUtil.signWithSha256Rsa(keyPair.getPrivate(),data);
    }

    public boolean verify(byte[] rawData, byte[] sign) {
        return SignUtil.verifySha256Rsa(keyPair.getPublic(), rawData, sign);
    }

    public String privateKeyToPem() throws IOException {
        // getEncoded gives a PKCS#8 body, which the label PRIVATE KEY names.
        PemObject pemObj = new PemObject(RSA_PRIVATE_KEY_DESC, keyPair.getPrivate().getEncoded());
        return pemObjToString(pemObj);
    }

    public String publicKeyToPem() throws IOException {
        // getEncoded gives a SubjectPublicKeyInfo body, which the label PUBLIC KEY names.
        PemObject pemObj = new PemObject(RSA_PUBLIC_KEY_DESC, keyPair.getPublic().getEncoded());
        return pemObjToString(pemObj);
    }

    /**
     * Flushing and closing before reading the StringWriter ensures the buffered PEM text, from
     * header to footer, is all in it.
     */
    private String pemObjToString(PemObject pemObj) throws IOException {
        StringWriter writer = new StringWriter();
        PemWriter pemWriter = new PemWriter(writer);
        pemWriter.writeObject(pemObj);
        pemWriter.flush();
        pemWriter.close();
        return writer.toString();
    }


}
