package com.alibaba.encdb.crypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.alibaba.encdb.Cryptor;
import com.alibaba.encdb.EncdbSDK;
import com.alibaba.encdb.common.Constants;
import com.alibaba.encdb.common.EncType;
import com.alibaba.encdb.exception.EncdbException;

import java.math.BigDecimal;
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
        sdk.getKeyManager().importTableDataKey("t", "a", 42L, dek);
        Cryptor cryptor = sdk.getCryptor();

        byte[] ct = cryptor.encrypt("t", "a", EncType.enc_int4, 123);
        assertEquals(123, cryptor.decryptInt(ct));
        assertEquals("x y", cryptor.decryptString(cryptor.encrypt("t", "a", EncType.enc_text, "x y")));
        assertEquals(new BigDecimal("1.50"), cryptor.decryptDecimal(cryptor.encrypt("t", "a", EncType.enc_decimal, new BigDecimal("1.50"))));

        assertThrows(EncdbException.class, () -> cryptor.encrypt("t", "missing", EncType.enc_int4, 1));
        assertThrows(EncdbException.class, () -> sdk.getKeyManager().importTableDataKey("t", "b", 42L, dek));
    }

    @Test
    void constantDekIsDeterministicOnlyUnderDet() {
        Cryptor det = EncdbSDKBuilder.newInstance().setSdkMode(Constants.SDKMode.ConstantDek)
                .setEncScheme(Constants.EncScheme.DET).build().getCryptor();
        Cryptor rnd = EncdbSDKBuilder.newInstance().setSdkMode(Constants.SDKMode.ConstantDek).build().getCryptor();

        byte[] a = det.encrypt("t", "c", EncType.enc_int8, 5L);
        assertArrayEquals(a, det.encrypt("t", "c", EncType.enc_int8, 5L));
        assertEquals(5L, det.decryptLong(a));
        byte[] b = rnd.encrypt("t", "c", EncType.enc_float8, 2.5);
        assertFalse(Arrays.equals(b, rnd.encrypt("t", "c", EncType.enc_float8, 2.5)));
        assertEquals(2.5, rnd.decryptDouble(b));
    }
}
