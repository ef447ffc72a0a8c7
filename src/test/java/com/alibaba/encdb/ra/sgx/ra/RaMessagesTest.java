/*
 * Checks the byte layout of the remote-attestation messages and the crypto helpers that build
 * them, without any network or database. The message fields are little-endian on the wire. Msg1
 * and Msg3 getters are compared with byte-reversed slices of a hand-built wire. Msg2 and Msg4 are
 * filled through setters, and their serialised bytes are compared with an expected concatenation.
 * The ECDH, ECDSA and HKDF helpers are checked against the JCE KeyAgreement, a second signer class
 * and a fixed HKDF vector, and the two Msg2 builders in different packages must emit identical
 * bytes.
 */
package com.alibaba.encdb.ra.sgx.ra;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.encdb.ra.sgx.ra.crypto.ECDHTool;
import com.alibaba.encdb.ra.sgx.ra.crypto.HKDF;
import com.alibaba.encdb.ra.sgx.ra.crypto.SignatureTool;
import com.alibaba.encdb.ra.sgx.ra.msgio.Msg1;
import com.alibaba.encdb.ra.sgx.ra.msgio.Msg2;
import com.alibaba.encdb.ra.sgx.ra.msgio.Msg3;
import com.alibaba.encdb.ra.sgx.ra.msgio.Msg4;
import com.alibaba.encdb.ra.sgx.ra.msgio.Quote;
import com.alibaba.encdb.st.attestation.message.Msg01;
import com.alibaba.encdb.st.crypto.EcdsaSigner;
import com.google.common.primitives.Bytes;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.KeyPair;
import java.security.Provider;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;

import javax.crypto.KeyAgreement;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.Test;

/** Job 16: the SGX RA messages and their crypto helpers. */
class RaMessagesTest {

    /**
     * One BouncyCastle provider shared by every test for EC parameters, key agreement and
     * signatures.
     */
    static final Provider BC = new BouncyCastleProvider();

    /**
     * Returns len bytes counting up from from, wrapping modulo 256 through the cast; distinct
     * ranges make a misplaced field show up as a mismatch.
     */
    static byte[] seq(int from, int len) {
        byte[] b = new byte[len];
        for (int i = 0; i < len; i++) {
            b[i] = (byte) (from + i);
        }
        return b;
    }

    /**
     * Reverses a copy, so the caller's array stays intact; used to turn wire fields into the order
     * the getters return.
     */
    static byte[] rev(byte[] b) {
        byte[] r = b.clone();
        Bytes.reverse(r);
        return r;
    }

    /**
     * Builds the ECDH helper on P-256 parameters from the BouncyCastle provider.
     */
    static ECDHTool ecdh() throws Exception {
        AlgorithmParameters params = AlgorithmParameters.getInstance("EC", BC);
        params.init(new ECGenParameterSpec("secp256r1"));
        return new ECDHTool(params);
    }

    @Test
    void msg1ParsesLittleEndianFields() throws Exception {
        // The wire is a 4-byte zero prefix, then gaX, gaY and the 4-byte group id, 72 bytes in
        // all.
        byte[] gaX = seq(1, 32), gaY = seq(33, 32), gid = seq(65, 4);
        byte[] wire = Bytes.concat(new byte[4], gaX, gaY, gid);
        Msg1 msg1 = new Msg1(wire);
        // Single-field getters reverse their bytes, but getGaBigEndian returns gaX and gaY in wire
        // order, and getGaXBigInteger reads the reversed x as an unsigned number.
        assertArrayEquals(rev(gaX), msg1.getGaX());
        assertArrayEquals(rev(gid), msg1.getGid());
        assertArrayEquals(Bytes.concat(gaX, gaY), msg1.getGaBigEndian());
        assertEquals(new BigInteger(1, rev(gaX)), msg1.getGaXBigInteger());
        assertArrayEquals(wire, msg1.getBytes());
        // Msg01 from the other attestation package must re-serialise the same 72 bytes unchanged.
        assertArrayEquals(wire, new Msg01(wire).toMessageBytes());

        // Setting the first prefix byte to 1 makes the Msg1 constructor throw.
        wire[0] = 1;
        assertThrows(Exception.class, () -> new Msg1(wire));
    }

    @Test
    void msg3ParsesAndGivesTheMacInput() throws Exception {
        // Layout: 16-byte MAC, 32-byte gaX, 32-byte gaY, a 256-byte ps field, then the quote
        // filling the rest, here 500 bytes.
        byte[] mac = seq(1, 16), gaX = seq(17, 32), gaY = seq(49, 32), ps = seq(81, 256);
        byte[] quote = seq(7, 500);
        byte[] wire = Bytes.concat(mac, gaX, gaY, ps, quote);
        Msg3 msg3 = new Msg3(wire);
        assertArrayEquals(rev(mac), msg3.getMac());
        assertArrayEquals(quote, msg3.getQuote());
        // The MAC body is everything after the MAC, and getA is the first 336 bytes, 16 + 32 + 32
        // + 256, the fixed part before the quote.
        assertArrayEquals(Arrays.copyOfRange(wire, 16, wire.length), msg3.getMacBody());
        assertArrayEquals(Arrays.copyOfRange(wire, 0, 336), msg3.getA());

        Quote q = new Quote(quote);
        // MrEnclave sits 64 bytes into a report body that follows a 48-byte header, so bytes 112
        // to 143 of the quote; the signature is the last 64 bytes, 436 to 499.
        assertArrayEquals(Arrays.copyOfRange(quote, 48 + 64, 48 + 96), q.getReportBody().getMrEnclave());
        assertArrayEquals(Arrays.copyOfRange(quote, 436, 500), q.getSignature());
    }

    @Test
    void msg2AndMsg4BuildTheirWireBytes() throws Exception {
        // Each field gets its own counting range, so any mix-up between r, s, spid or the points
        // fails the array compare.
        byte[] gbX = seq(1, 32), gbY = seq(33, 32), spid = seq(65, 16), r = seq(90, 32), s = seq(122, 32);
        byte[] mac = seq(154, 16);
        Msg2 msg2 = new Msg2();
        msg2.setGbX(gbX);
        msg2.setGbY(gbY);
        msg2.setSpid(spid);
        msg2.setQuoteType(new byte[]{1, 0});
        msg2.setKdfId(new byte[]{1, 0});
        msg2.setSignGbGaR(r);
        msg2.setSignGbGaS(s);
        msg2.setMac(mac);
        msg2.setSigRLSize(new byte[4]);
        msg2.setSigRL(new byte[0]);
        // The signed part getA is each multi-byte field reversed, with quote type and KDF id as
        // given and r and s reversed; getBytes appends the reversed MAC and the 4-byte list size,
        // and the empty list adds nothing.
        byte[] signed = Bytes.concat(rev(gbX), rev(gbY), rev(spid), new byte[]{1, 0, 1, 0}, rev(r), rev(s));
        assertArrayEquals(signed, msg2.getA());
        assertArrayEquals(Bytes.concat(signed, rev(mac), new byte[4]), msg2.getBytes());

        Msg4 msg4 = new Msg4();
        msg4.setStatus(seq(0, 64));
        msg4.setPlatformInfoBlob(seq(64, 4));
        // toSend is the 64-byte status followed by the 4-byte blob, so two consecutive ranges join
        // to seq(0, 68).
        assertArrayEquals(seq(0, 68), msg4.toSend());
    }

    /**
     * Side a uses its JCE key pair directly; side b's public key is rebuilt from its X and Y
     * coordinates and its private key from toBytes, so both conversions must be lossless for the
     * secrets to match.
     */
    @Test
    void ecdhPeersAgreeOnTheSecret() throws Exception {
        ECDHTool tool = ecdh();
        KeyPair a = tool.generateECKeyPair();
        KeyPair b = tool.generateECKeyPair();
        byte[] bx = tool.getPublicKeyPointX(b.getPublic());
        // A P-256 coordinate is 32 bytes.
        assertEquals(32, bx.length);

        KeyAgreement ka = KeyAgreement.getInstance("ECDH", BC);
        ka.init(a.getPrivate());
        ka.doPhase(tool.genECPublicKey(bx, tool.getPublicKeyPointY(b.getPublic())), true);
        KeyAgreement kb = KeyAgreement.getInstance("ECDH", BC);
        kb.init(tool.genECPrivateKey(tool.toBytes(b.getPrivate())));
        kb.doPhase(a.getPublic(), true);
        assertArrayEquals(ka.generateSecret(), kb.generateSecret());
    }

    @Test
    void ecdsaRawSignaturesVerifyIncludingLeadingZeroBytes() throws Exception {
        KeyPair kp = ecdh().generateECKeyPair();
        SignatureTool tool = new SignatureTool(BC, kp.getPrivate(), kp.getPublic(), "SHA256withECDSA");
        EcdsaSigner signer = new EcdsaSigner(BC, kp.getPrivate(), kp.getPublic(), "SHA256withECDSA");
        byte[] data = "msg2 body".getBytes();

        // doECDSASign returns raw r||s, 64 bytes in all; a one-letter change to the data must fail
        // verification.
        byte[] first = tool.doECDSASign(data);
        assertEquals(64, first.length);
        byte[] tampered = "msg2 bodY".getBytes();
        assertFalse(tool.doECDSAVerify(tampered, Arrays.copyOf(first, 32), Arrays.copyOfRange(first, 32, 64)));

        boolean zeroSeen = false;
        // Alternates the two signers and verifies each signature with both, stopping once r or s
        // starts with a zero byte; that happens about once in 128 signatures, so 5000 tries all
        // but ensure the short-value case is reached.
        for (int i = 0; i < 5000 && !zeroSeen; i++) {
            byte[] sig = i % 2 == 0 ? tool.doECDSASign(data) : signer.signRaw(data);
            byte[] r = Arrays.copyOf(sig, 32), s = Arrays.copyOfRange(sig, 32, 64);
            assertTrue(tool.doECDSAVerify(data, r, s));
            assertTrue(signer.verifyRaw(data, r, s));
            zeroSeen = r[0] == 0 || s[0] == 0;
        }
        assertTrue(zeroSeen);
    }

    @Test
    void hkdfMatchesRfc5869TestCase1() throws Exception {
        byte[] ikm = new byte[22];
        Arrays.fill(ikm, (byte) 0x0b);
        // Expects 42 bytes of output from a 22-byte key of 0x0b, a 13-byte salt and a 10-byte info
        // string.
        byte[] okm = HKDF.derive(42, ikm, Hex.decode("000102030405060708090a0b0c"), Hex.decode("f0f1f2f3f4f5f6f7f8f9"));
        assertEquals("3cb25f25faacd57a90434f64d0362f2a2d2d0a90cf1a5a4c5db02d56ecc4c5bf34007208d5b887185865",
                Hex.toHexString(okm));
        // A name the constructor does not recognise must throw.
        assertThrows(Exception.class, () -> new HKDF("HkdfSHA1"));
    }

    @Test
    void msg2BuildsWithoutARevocationList() throws Exception {
        // setSigRL is never called; getBytes must still give A, the reversed MAC and the 4-byte
        // size.
        byte[] k = seq(1, 32), id = seq(65, 16);
        Msg2 msg2 = new Msg2();
        msg2.setGbX(k);
        msg2.setGbY(k);
        msg2.setSpid(id);
        msg2.setQuoteType(new byte[]{1, 0});
        msg2.setKdfId(new byte[]{1, 0});
        msg2.setSignGbGaR(k);
        msg2.setSignGbGaS(k);
        msg2.setMac(id);
        msg2.setSigRLSize(new byte[4]);
        byte[] bytes = msg2.getBytes();
        assertArrayEquals(Bytes.concat(msg2.getA(), rev(id), new byte[4]), bytes);

        // The Msg2 builder from the other package, fed the same values, must produce
        // byte-identical output.
        com.alibaba.encdb.st.attestation.message.Msg2 built = new com.alibaba.encdb.st.attestation.message.Msg2();
        built.setGbX(k);
        built.setGbY(k);
        built.setSpid(id);
        built.setQuoteType(new byte[]{1, 0});
        built.setKdfId(new byte[]{1, 0});
        built.setSignGbGaR(k);
        built.setSignGbGaS(k);
        built.setMac(id);
        built.setSigRLSize(new byte[4]);
        assertArrayEquals(bytes, built.buildMessage());
    }
}
