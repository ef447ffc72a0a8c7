/*
 * Checks, by round trips, the value-ciphertext and DEK-wrap formats: DET against RND under SM4 and
 * AES, the header that carries type and context id, GCM tamper refusal, DEK wrapping tied to its
 * key and id, and CLWW ORE ciphertexts whose bytes compare in order. Ciphertexts are reparsed with
 * buildCipherFromData before decrypting, so the header alone has to carry what decryption needs.
 */
package com.alibaba.encdb.cipher;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.encdb.common.Constants.EncAlgo;
import com.alibaba.encdb.common.EncType;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.zip.DataFormatException;

import org.bouncycastle.crypto.CryptoException;
import org.junit.jupiter.api.Test;

/** The value ciphertext and DEK wrap rules the SDK modes rest on. */
class CipherFormatsTest {
    /**
     * The 128-bit cases take the first 16 bytes of this key; the ORE cases and the short-input
     * check pass all 32.
     */
    static final byte[] DEK = new byte[32];
    static {
        Arrays.fill(DEK, (byte) 3);
    }

    @Test
    void detIsDeterministicRndIsNotAndTheHeaderCarriesTypeAndContext() throws Exception {
        byte[] pt = "v".getBytes();
        for (EncAlgo alg : new EncAlgo[]{EncAlgo.SM4_128_CBC, EncAlgo.AES_128_GCM}) {
            Cipher c = Cipher.getDefaultCipher(EncType.enc_text, 77L);
            byte[] key = Arrays.copyOf(DEK, 16);
            // The same key and plaintext must give identical DET bytes, and two RND calls must
            // differ.
            assertArrayEquals(c.encrypt(alg, CCFlags.DET, key, pt), c.encrypt(alg, CCFlags.DET, key, pt));
            byte[] rnd = c.encrypt(alg, CCFlags.RND, key, pt);
            assertFalse(Arrays.equals(rnd, c.encrypt(alg, CCFlags.RND, key, pt)));
            // Type and context id 77 come back from the bytes alone, with no key.
            Cipher parsed = Cipher.buildCipherFromData(rnd);
            assertEquals(EncType.enc_text, parsed.getEncType());
            assertEquals(77L, parsed.getCtxId());
            assertArrayEquals(pt, parsed.decrypt(alg, key, rnd));
        }
        byte[] ecb = Cipher.getDefaultCipher(EncType.enc_text, 1).encrypt(EncAlgo.SM4_128_ECB, CCFlags.RND, Arrays.copyOf(DEK, 16), pt);
        assertArrayEquals(pt, Cipher.buildCipherFromData(ecb).decrypt(EncAlgo.SM4_128_ECB, Arrays.copyOf(DEK, 16), ecb));
        // Bytes with no recognised header parse as enc_unknown rather than throwing.
        assertEquals(EncType.enc_unknown, Cipher.buildCipherFromData("plain".getBytes()).getEncType());
        assertThrows(DataFormatException.class,
                () -> Cipher.getDefaultCipher(EncType.enc_text, 1).decrypt(EncAlgo.AES_128_GCM, DEK, new byte[3]));
    }

    @Test
    void tamperedGcmCiphertextIsRefused() throws Exception {
        byte[] key = Arrays.copyOf(DEK, 16);
        byte[] ct = Cipher.getDefaultCipher(EncType.enc_int4, 1).encrypt(EncAlgo.AES_128_GCM, CCFlags.RND, key, new byte[4]);
        // Flipping the low bit of the last byte must fail GCM authentication instead of yielding
        // altered plaintext.
        ct[ct.length - 1] ^= 1;
        assertThrows(CryptoException.class, () -> Cipher.buildCipherFromData(ct).decrypt(EncAlgo.AES_128_GCM, key, ct));
    }

    @Test
    void wrappedDekOpensOnlyWithItsMekAndDekId() throws Exception {
        byte[] mek = new byte[16];
        byte[] dek = Arrays.copyOf(DEK, 16);
        for (EncAlgo alg : new EncAlgo[]{EncAlgo.SM4_128_CBC, EncAlgo.AES_128_GCM}) {
            byte[] wrapped = CipherDek.encryptWithDekId(alg, mek, dek, 5L);
            assertArrayEquals(dek, CipherDek.decryptWithDekId(alg, mek, wrapped, 5L));
            // The DEK id takes part in unwrapping, so id 6 fails on a blob wrapped under 5.
            assertThrows(CryptoException.class, () -> CipherDek.decryptWithDekId(alg, mek, wrapped, 6L));
            assertThrows(CryptoException.class, () -> CipherDek.decryptWithDekId(alg, dek, wrapped, 5L));
        }
    }

    @Test
    void oreCiphertextsRevealOrderAndStillDecrypt() throws Exception {
        // Both arrays ascend, and each adjacent pair must compare as less.
        long[] ints = {Long.MIN_VALUE, -5, 0, 3, 1000};
        double[] reals = {-2.5, -1.0, 0.0, 0.5, 1e9};
        for (int i = 0; i + 1 < ints.length; i++) {
            assertTrue(compare(ore(EncType.ore_int8, ints[i]), ore(EncType.ore_int8, ints[i + 1])) < 0);
            // As signed longs, negative doubles run backwards: -2.5 is 0xC004000000000000 and -1.0
            // is 0xBFF0000000000000, so -2.5 has the larger bits. ore_float8 must still put -2.5
            // first.
            long lo = Double.doubleToLongBits(reals[i]), hi = Double.doubleToLongBits(reals[i + 1]);
            assertTrue(compare(ore(EncType.ore_float8, lo), ore(EncType.ore_float8, hi)) < 0);
        }
        byte[] ct = ore(EncType.ore_int8, 3);
        assertEquals(0, compare(ct, ore(EncType.ore_int8, 3)));
        // Decryption returns the 8 little-endian bytes that ore wrote.
        assertEquals(3L, ByteBuffer.wrap(Cipher.buildCipherFromData(ct).decrypt(EncAlgo.CLWW_ORE, DEK, ct))
                .order(ByteOrder.LITTLE_ENDIAN).getLong());
    }

    static byte[] ore(EncType type, long v) throws Exception {
        byte[] pt = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(v).array();
        return Cipher.getDefaultCipher(type, 9).encrypt(EncAlgo.CLWW_ORE, CCFlags.RND, DEK, pt);
    }

    /** CLWW comparison: the first differing byte i tells, (b[i] - a[i]) mod 3 == 1 meaning a < b. */
    static int compare(byte[] a, byte[] b) {
        // Only offsets 10 through 73 are compared; if all of them match, the result is 0.
        for (int i = 10; i < 74; i++) {
            if (a[i] != b[i]) {
                // Bytes are signed, and floorMod keeps the result in 0..2: a[i]=2, b[i]=0 gives
                // floorMod(-2, 3) = 1, so a < b, while a[i]=1, b[i]=0 gives 2, so a > b.
                return Math.floorMod(b[i] - a[i], 3) == 1 ? -1 : 1;
            }
        }
        return 0;
    }
}
