/*
 * Base for remote-attestation messages, parsed by reflection from raw bytes into byte-array fields
 * using a table of field sizes for each message. A subclass constructor passes its table to the
 * parsing constructor. Its getters then use getReversedCopyOfBytes and toBytes to lay the fields
 * back out as bytes.
 */
package com.alibaba.encdb.ra.sgx.ra.msgio;

import com.google.common.primitives.Bytes;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Arrays;

public abstract class BaseMsg {

    /**
     * A size of INDEX_END marks the last field, which takes every byte that remains.
     */
    protected static int INDEX_END = -1;
    /**
     * Sizes are in bytes and are matched by position to the subclass's declared fields; this first
     * table adds up to 4 + 32 + 32 + 4 = 72.
     */
    protected static int[] RA_MSG_1_FIELD_SIZES = new int[]{4, 32, 32, 4};
    protected static int[] RA_MSG_2_FIELD_SIZES = new int[]{
            32, 32, 16, 2, 2, 32, 32, 16, 4, INDEX_END
    };
    protected static int[] RA_MSG_3_FIELD_SIZES = new int[]{
            16, 32, 32, 256, INDEX_END
    };
    protected static int[] RA_MSG_4_FIELD_SIZES = new int[]{64, 4};

    public BaseMsg() {

    }

    public BaseMsg(byte[] message, int[] fieldSizes) throws IllegalAccessException {

        // fill the declared fields in order; fixed-size fields are reversed, the last one takes the rest as is
        Field[] fields = this.getClass().getDeclaredFields();

        int index;
        int from = 0;

        for (index = 0; index < fieldSizes.length; index++) {
            fields[index].setAccessible(true);
            if (fieldSizes[index] == INDEX_END) {
                byte[] fieldBytes = Arrays.copyOfRange(message, from, message.length);
                fields[index].set(this, fieldBytes);
                from = message.length;

            } else {
                // If the message is short, copyOfRange pads the field with zeros; once from has
                // passed the end, the next copy throws instead.
                byte[] fieldBytes = Arrays.copyOfRange(message, from, from + fieldSizes[index]);
                // Fixed-size fields are stored byte-reversed relative to the wire, while the
                // INDEX_END field keeps its wire order.
                Bytes.reverse(fieldBytes);
                fields[index].set(this, fieldBytes);
                from += fieldSizes[index];
            }
        }
    }

    protected byte[] toBytes(byte[]... fields) throws IOException {
        // write bytes
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] field : fields) {
            // Null and empty fields are skipped, so optional trailing data can be left unset.
            if (field != null && field.length > 0) {
                out.write(field);
            }
        }
        return out.toByteArray();
    }

    /**
     * Returns a new array, so the stored field stays as it is, unlike Bytes.reverse, which
     * reverses in place.
     */
    protected static byte[] getReversedCopyOfBytes(byte[] bytes) {
        byte[] reversedBytes = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            reversedBytes[i] = bytes[bytes.length - 1 - i];
        }
        return reversedBytes;
    }
}
