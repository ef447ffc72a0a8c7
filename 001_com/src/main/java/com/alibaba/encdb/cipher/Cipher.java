package com.alibaba.encdb.cipher;

import com.alibaba.encdb.common.Constants;
import com.alibaba.encdb.common.EncType;
import com.alibaba.encdb.common.HMAC;
import com.alibaba.encdb.crypto.CryptoBase;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;
import java.util.zip.DataFormatException;

import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * A value ciphertext. Layout:
 * <pre>
 *   byte 0       version, 1
 *   byte 1       EncType ordinal
 *   bytes 2..10  context id, little-endian
 *   bytes 10..   payload, by the context's algorithm:
 *     SM4_128_CBC  iv 16 | SM4-CBC-PKCS7(dek, pt)
 *     SM4_128_ECB  SM4-ECB-PKCS7(dek, pt)
 *     AES_128_GCM  nonce 12 | AES-GCM(dek, pt) | tag 16
 *     CLWW_ORE     ore 64 | nonce 12 | AES-GCM(dek[16..32], pt) | tag 16
 * </pre>
 * RND takes a random iv or nonce; DET takes the fixed {@link #DET_CBC_IV} or
 * {@link CryptoBase#ENCDB_DET_IV}, so equal plaintexts give equal ciphertexts. The ORE part is the
 * Chenette-Lewi-Weis-Wu encryption, keyed with dek[0..16], of the 64 bits of an order-preserving
 * encoding of the 8-byte little-endian plaintext (ore_int8 or ore_float8): for bit i, most
 * significant first, one byte (PRF(i, higher bits) + bit) mod 3 with PRF the first byte of
 * HMAC-SHA256; a server compares two values at their first differing byte.
 */
public class Cipher {
    /**
     * The provider is passed to getInstance directly, so it need not be registered with Security.
     */
    static final Provider BC = new BouncyCastleProvider();
    static final SecureRandom RANDOM = new SecureRandom();
    static final byte VERSION = 1;
    /**
     * 1 version byte + 1 type byte + 8 context-id bytes = 10.
     */
    static final int HEADER_SIZE = 10;
    /**
     * Cloned at each use, so the shared array is never handed out.
     */
    static final byte[] DET_CBC_IV = new byte[16];
    static {
        Arrays.fill(DET_CBC_IV, (byte) 0xAA);
    }

    private final EncType encType;
    private final long ctxId;

    private Cipher(EncType encType, long ctxId) {
        this.encType = encType;
        this.ctxId = ctxId;
    }

    public static Cipher getDefaultCipher(EncType encType, long ctxId) {
        return new Cipher(encType, ctxId);
    }

    /**
     * Reads the header; anything that is not a ciphertext gives the type enc_unknown.
     */
    public static Cipher buildCipherFromData(byte[] data) {
        // data[1] is a signed byte, so the lower bound is checked too. The context id is not
        // checked.
        if (data == null || data.length < HEADER_SIZE || data[0] != VERSION || data[1] < 0
                || data[1] >= EncType.values().length) {
            return new Cipher(EncType.enc_unknown, 0);
        }
        // For example, bytes 2..10 of 01 00 00 00 00 00 00 00 give context id 1.
        return new Cipher(EncType.values()[data[1]], ByteBuffer.wrap(data, 2, 8).order(ByteOrder.LITTLE_ENDIAN).getLong());
    }

    public EncType getEncType() {
        return encType;
    }

    public long getCtxId() {
        return ctxId;
    }

    public byte[] getRawCipherBytes(byte[] cipherData) {
        return Arrays.copyOfRange(cipherData, HEADER_SIZE, cipherData.length);
    }

    public byte[] setRawBytes(byte[] rawBytes) {
        // Little-endian order only affects the putLong of ctxId.
        ByteBuffer bb = ByteBuffer.allocate(HEADER_SIZE + rawBytes.length).order(ByteOrder.LITTLE_ENDIAN);
        return bb.put(VERSION).put((byte) encType.ordinal()).putLong(ctxId).put(rawBytes).array();
    }

    public byte[] encrypt(Constants.EncAlgo alg, CCFlags flags, byte[] dek, byte[] plain) throws CryptoException {
        // Any flags other than DET, including null, take a random iv or nonce.
        boolean det = flags == CCFlags.DET;
        switch (alg) {
            case SM4_128_CBC: {
                byte[] iv = det ? DET_CBC_IV.clone() : random(16);
                return setRawBytes(concat(iv, run("SM4/CBC/PKCS5Padding", true, dek, new IvParameterSpec(iv), null, plain)));
            }
            case SM4_128_ECB:
                // ECB takes no iv, so the flags make no difference and equal plaintexts always
                // give equal ciphertexts.
                return setRawBytes(run("SM4/ECB/PKCS5Padding", true, dek, null, null, plain));
            case AES_128_GCM:
                return setRawBytes(gcm(true, dek, det ? CryptoBase.ENCDB_DET_IV.clone() : random(12), null, plain));
            case CLWW_ORE:
                // Needs a 32-byte dek: bytes 0..16 key the ORE part and bytes 16..32 the GCM part.
                // plain must hold 8 bytes for ore. The GCM nonce is random even for DET.
                return setRawBytes(concat(ore(Arrays.copyOf(dek, 16), plain),
                        gcm(true, Arrays.copyOfRange(dek, 16, 32), random(12), null, plain)));
            default:
                throw new CryptoException("unsupported algorithm " + alg);
        }
    }

    public byte[] decrypt(Constants.EncAlgo alg, byte[] dek, byte[] cipherData)
            throws NoSuchAlgorithmException, DataFormatException, CryptoException {
        // Only the header is checked. Its type and context id are not matched against alg or dek.
        if (buildCipherFromData(cipherData).getEncType() == EncType.enc_unknown) {
            throw new DataFormatException("not a ciphertext");
        }
        byte[] raw = getRawCipherBytes(cipherData);
        switch (alg) {
            case SM4_128_CBC:
                // raw needs at least 16 bytes for the iv, or IvParameterSpec throws
                // IllegalArgumentException.
                return run("SM4/CBC/PKCS5Padding", false, dek, new IvParameterSpec(raw, 0, 16), null,
                        Arrays.copyOfRange(raw, 16, raw.length));
            case SM4_128_ECB:
                return run("SM4/ECB/PKCS5Padding", false, dek, null, null, raw);
            case AES_128_GCM:
                return gcm(false, dek, null, null, raw);
            case CLWW_ORE:
                // Skips the 64-byte ORE part. The plaintext comes back from the GCM part alone.
                return gcm(false, Arrays.copyOfRange(dek, 16, 32), null, null, Arrays.copyOfRange(raw, 64, raw.length));
            default:
                throw new NoSuchAlgorithmException("unsupported algorithm " + alg);
        }
    }

    /**
     * The 64-byte CLWW part of an ore_int8 or ore_float8 value.
     */
    private byte[] ore(byte[] key, byte[] plain) {
        long v = ByteBuffer.wrap(plain).order(ByteOrder.LITTLE_ENDIAN).getLong();
        // order-preserving as unsigned: flip the sign bit of an integer; a double's bits are
        // inverted when negative, else its sign bit is set
        long u = encType == EncType.ore_float8 ? (v < 0 ? ~v : v ^ Long.MIN_VALUE) : v ^ Long.MIN_VALUE;
        byte[] out = new byte[64];
        for (int i = 0; i < 64; i++) {
            // The prefix is the top i bits of u. i == 0 is special-cased because Java masks shift
            // counts, so u >>> 64 would be u itself.
            long prefix = i == 0 ? 0 : u >>> (64 - i);
            // The PRF input is 12 bytes: i as a big-endian int, then the prefix as a big-endian
            // long.
            byte[] f = HMAC.signWithSHA256(key, ByteBuffer.allocate(12).putInt(i).putLong(prefix).array());
            // The result is always 0..2. Two values sharing their first i bits get equal bytes
            // before position i. At the first differing bit the bytes differ by exactly 1 mod 3.
            out[i] = (byte) (((f[0] & 0xFF) % 3 + ((u >>> (63 - i)) & 1)) % 3);
        }
        return out;
    }

    /**
     * AES-GCM: encrypting gives nonce | ciphertext | tag; decrypting takes that form.
     */
    static byte[] gcm(boolean encrypt, byte[] key, byte[] nonce, byte[] aad, byte[] data) throws CryptoException {
        if (encrypt) {
            // A 128-bit tag, so 16 tag bytes follow the ciphertext.
            return concat(nonce, run("AES/GCM/NoPadding", true, key, new GCMParameterSpec(128, nonce), aad, data));
        }
        // 28 = 12 nonce + 16 tag, the size for an empty plaintext.
        if (data.length < 28) {
            throw new CryptoException("ciphertext too short");
        }
        return run("AES/GCM/NoPadding", false, key, new GCMParameterSpec(128, data, 0, 12), aad,
                Arrays.copyOfRange(data, 12, data.length));
    }

    static byte[] run(String transformation, boolean encrypt, byte[] key, AlgorithmParameterSpec spec, byte[] aad,
                      byte[] data) throws CryptoException {
        try {
            javax.crypto.Cipher c = javax.crypto.Cipher.getInstance(transformation, BC);
            int mode = encrypt ? javax.crypto.Cipher.ENCRYPT_MODE : javax.crypto.Cipher.DECRYPT_MODE;
            // The key algorithm is the transformation prefix, for example "SM4" or "AES".
            c.init(mode, new SecretKeySpec(key, transformation.split("/")[0]), spec);
            if (aad != null) {
                c.updateAAD(aad);
            }
            return c.doFinal(data);
        } catch (GeneralSecurityException e) {
            // A GCM tag mismatch, AEADBadTagException, is a GeneralSecurityException and lands
            // here too.
            throw new CryptoException(transformation + ": " + e.getMessage(), e);
        }
    }

    static byte[] random(int size) {
        byte[] b = new byte[size];
        RANDOM.nextBytes(b);
        return b;
    }

    static byte[] concat(byte[] a, byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }
}
