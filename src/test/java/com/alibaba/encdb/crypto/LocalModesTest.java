/*
 * Covers the SDK modes that run without a server. In SimpleDek, table keys are imported by hand
 * under chosen context ids; ConstantDek needs no import at all. Values of each EncType go through
 * encrypt and the matching typed decrypt, including the overloads that also take a schema. The
 * failure cases check that a missing column key, a reused context id and an unusable key length
 * raise EncdbException. The last test shows FakeCryptoWrapper returning a text description of the
 * call instead of ciphertext.
 */
package com.alibaba.encdb.crypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.alibaba.encdb.Cryptor;
import com.alibaba.encdb.EncdbSDK;
import com.alibaba.encdb.cipher.Cipher;
import com.alibaba.encdb.common.Constants;
import com.alibaba.encdb.common.EncType;
import com.alibaba.encdb.exception.EncdbException;
import com.alibaba.encdb.type.TargetType;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** Jobs 5 and 6: the SDK modes that need no server. */
class LocalModesTest {

    @Test
    void simpleDekEncryptsWithImportedKeys() {
        EncdbSDK sdk = EncdbSDKBuilder.newInstance().setSdkMode(Constants.SDKMode.SimpleDek)
                .setMek(new byte[16]).build();
        byte[] dek = new byte[16];
        Arrays.fill(dek, (byte) 7);
        // Context id 42 is bound to column a of table t, and every later call on t.a uses this
        // key.
        sdk.getKeyManager().importTableDataKey("t", "a", 42L, dek);
        Cryptor cryptor = sdk.getCryptor();

        byte[] ct = cryptor.encrypt("t", "a", EncType.enc_int4, 123);
        assertEquals(123, cryptor.decryptInt(ct));
        assertEquals("x y", cryptor.decryptString(cryptor.encrypt("t", "a", EncType.enc_text, "x y")));
        assertEquals(new BigDecimal("1.50"), cryptor.decryptDecimal(cryptor.encrypt("t", "a", EncType.enc_decimal, new BigDecimal("1.50"))));
        // The overload with schema default reaches the same t.a key as the schema-less calls.
        assertEquals(-3L, cryptor.decryptLong(cryptor.encrypt("default", "t", "a", EncType.enc_int8, -3L)));
        assertEquals(0.25f, cryptor.decryptFloat(cryptor.encrypt("t", "a", EncType.enc_float4, 0.25f)));
        assertEquals(-0.5, cryptor.decryptDouble(cryptor.encrypt("default", "t", "a", EncType.enc_float8, -0.5)));
        // A byte array encrypted as enc_text comes back as the same bytes through decrypt with
        // table and column.
        assertArrayEquals(new byte[]{9}, cryptor.decrypt("t", "a", cryptor.encrypt("t", "a", EncType.enc_text, new byte[]{9})));
        Timestamp ts = Timestamp.valueOf("1999-12-31 23:59:59.999999");
        // The .999999 fraction checks that microseconds survive the round trip.
        assertEquals(ts, cryptor.decryptTimestamp(cryptor.encrypt("t", "a", EncType.enc_timestamp, ts)));
        // a relabelled ciphertext names the new context and keeps its payload
        byte[] moved = cryptor.convertCipherCtxId(ct, 43L);
        assertEquals(43L, Cipher.buildCipherFromData(moved).getCtxId());
        // Every byte from index 10 on must be identical, so relabelling may change only the first
        // ten bytes.
        assertArrayEquals(Arrays.copyOfRange(ct, 10, ct.length), Arrays.copyOfRange(moved, 10, moved.length));

        // No key was imported for t.missing, so encrypt throws.
        assertThrows(EncdbException.class, () -> cryptor.encrypt("t", "missing", EncType.enc_int4, 1));
        // Context id 42 is already bound to t.a, so importing it again for t.b is refused.
        assertThrows(EncdbException.class, () -> sdk.getKeyManager().importTableDataKey("t", "b", 42L, dek));
    }

    @Test
    void constantDekIsDeterministicOnlyUnderDet() {
        Cryptor det = EncdbSDKBuilder.newInstance().setSdkMode(Constants.SDKMode.ConstantDek)
                .setEncScheme(Constants.EncScheme.DET).build().getCryptor();
        Cryptor rnd = EncdbSDKBuilder.newInstance().setSdkMode(Constants.SDKMode.ConstantDek).build().getCryptor();

        byte[] a = det.encrypt("t", "c", EncType.enc_int8, 5L);
        // Under DET the same value gives byte-identical ciphertexts, while under the default
        // scheme two encryptions of 2.5 differ and both still decrypt.
        assertArrayEquals(a, det.encrypt("t", "c", EncType.enc_int8, 5L));
        assertEquals(5L, det.decryptLong(a));
        byte[] b = rnd.encrypt("t", "c", EncType.enc_float8, 2.5);
        assertFalse(Arrays.equals(b, rnd.encrypt("t", "c", EncType.enc_float8, 2.5)));
        assertEquals(2.5, rnd.decryptDouble(b));
        Timestamp ts = Timestamp.valueOf("2024-02-29 12:00:00.5");
        assertEquals(ts, rnd.decryptTimestamp(rnd.encrypt("t", "c", EncType.enc_timestamp, ts)));
    }

    @Test
    void simpleDekEncryptFailureThrows() {
        // No MEK is set here. The 5-byte key is accepted at import and fails only when encrypt
        // uses it.
        EncdbSDK sdk = EncdbSDKBuilder.newInstance().setSdkMode(Constants.SDKMode.SimpleDek).build();
        sdk.getKeyManager().importTableDataKey("t", "a", 44L, new byte[5]);
        assertThrows(EncdbException.class, () -> sdk.getCryptor().encrypt("t", "a", EncType.enc_int4, 1));
    }

    @Test
    void fakeWrapperDescribesTimestamps() {
        Timestamp ts = Timestamp.valueOf("2024-01-02 03:04:05");
        FakeCryptoWrapper fake = new FakeCryptoWrapper();
        // Both overloads yield the same text, so the two-argument form passes TARGET_ENC_TIMESTAMP
        // as its target type.
        assertEquals("encryptTimestamp(t, c, " + ts + ", TARGET_ENC_TIMESTAMP)", new String(fake.encrypt("t", "c", ts)));
        assertEquals("encryptTimestamp(t, c, " + ts + ", TARGET_ENC_TIMESTAMP)",
                new String(fake.encrypt("t", "c", TargetType.TARGET_ENC_TIMESTAMP, ts)));
    }
}
