package com.alibaba.encdb.st.attestation.message;

import com.google.common.primitives.Bytes;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Arrays;

/**
 * 基础消息类型
 */
public abstract class MessageBase {

    // marks a field that takes the rest of the message
    protected static int   VARIABLE_SIZE = -1;

    // field sizes of msg1, in bytes
    protected static int[] msg1Sizes = { 4, 32, 32, 4 };

    // field sizes of msg2: gbX, gbY, spid, quoteType, kdfId, signGbGaR, signGbGaS, mac, sigRLSize, sigRL
    protected static int[] msg2Sizes = { 32, 32, 16, 2, 2, 32, 32, 16, 4, VARIABLE_SIZE };

    // field sizes of msg3: mac, gaX, gaY, psSecProp, quote
    protected static int[] msg3Sizes = { 16, 32, 32, 256, VARIABLE_SIZE };

    // field sizes of msg4, in bytes
    protected static int[] msg4Sizes = { 64, 4 };

    /**
     * Used by messages that are built by setters and not parsed.
     */
    public MessageBase() {
    }

    /**
     * Fills the declared fields of the subclass, in declaration order, from the message.
     * Fixed-size fields are stored byte-reversed.
     */
    public MessageBase(byte[] message, int[] fieldSizes) throws IllegalAccessException {
        // getDeclaredFields order is not guaranteed by the JVM spec, although the common JVMs
        // return declaration order. Subclass fields must line up with fieldSizes, and there must
        // be no extra fields before them.
        Field[] fields = this.getClass().getDeclaredFields();
        int from = 0;
        for (int index = 0; index < fieldSizes.length; index++) {
            fields[index].setAccessible(true);
            if (fieldSizes[index] == VARIABLE_SIZE) {
                // VARIABLE_SIZE takes the rest of the message and leaves it unreversed, so it
                // belongs last.
                byte[] fieldCxt = Arrays.copyOfRange(message, from, message.length);
                fields[index].set(this, fieldCxt);
                from = message.length;
            } else {
                // A message shorter than the fixed sizes is zero-padded and does not fail.
                byte[] fieldCxt = Arrays.copyOfRange(message, from, from + fieldSizes[index]);
                Bytes.reverse(fieldCxt);
                fields[index].set(this, fieldCxt);
                from += fieldSizes[index];
            }
        }
    }

    protected byte[] concat(byte[]... fields) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] field : fields) {
            // Null and empty fields are skipped, so optional trailing fields can be left unset.
            if (field != null && field.length > 0) {
                out.write(field);
            }
        }
        return out.toByteArray();
    }

    /**
     * Returns a new array and leaves the input unchanged; a null input throws.
     */
    protected static byte[] reverse(byte[] bytes) {
        byte[] reversedBytes = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            reversedBytes[i] = bytes[bytes.length - 1 - i];
        }
        return reversedBytes;
    }
}
