/*
 * Parses and re-encodes a message of four byte fields: ext, gaX, gaY and gid. The constructor
 * hands the raw bytes and msg1Sizes to MessageBase, then rejects the message unless ext, read as a
 * little-endian int, is zero. Accessors return the fields as raw arrays, hex strings or unsigned
 * integers. toMessageBytes reverses each field and joins the results.
 */
package com.alibaba.encdb.st.attestation.message;

import com.google.common.primitives.Bytes;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.bouncycastle.pqc.math.linearalgebra.ByteUtils;
import org.bouncycastle.util.encoders.Hex;

public class Msg01 extends MessageBase {
    private byte[] ext;
    private byte[] gaX;
    private byte[] gaY;
    private byte[] gid;

    public Msg01(byte[] message) throws Exception {
        super(message, msg1Sizes);
        // Reads only the first four bytes of ext as little-endian: 00 00 00 00 gives 0 and passes,
        // while 01 00 00 00 gives 1 and throws. An ext shorter than four bytes makes getInt throw.
        int intelEpidGroupId = ByteBuffer.wrap(ext).order(ByteOrder.LITTLE_ENDIAN).getInt();
        if (intelEpidGroupId != 0) {
            throw new Exception("Intel(R) EPID group ID should be ZERO for now!");
        }
    }

    public byte[] getGaXY() {
        // Joins gaX then gaY in stored byte order, unlike getReversedGaXY.
        return ByteUtils.concatenate(gaX, gaY);
    }

    /**
     * reverse gaX and gaY
     * and then concatenate
     */
    public byte[] getReversedGaXY() {
        // Clones first because Bytes.reverse works in place and would otherwise alter the stored
        // fields.
        byte[] reversedGaX = ByteUtils.clone(gaX);
        byte[] reversedGaY = ByteUtils.clone(gaY);

        Bytes.reverse(reversedGaX);
        Bytes.reverse(reversedGaY);

        return Bytes.concat(reversedGaX, reversedGaY);
    }

    /**
     * Getters hand out the stored arrays themselves, so a caller that writes into one changes this
     * message.
     */
    public byte[] getExt() {
        return ext;
    }

    public byte[] getGaX() {
        return gaX;
    }

    public byte[] getGaY() {
        return gaY;
    }

    public BigInteger getGaXAsBigInteger() {
        // Signum 1 treats the bytes as an unsigned big-endian magnitude in stored order: the
        // single byte 0xFF gives 255, not -1.
        return new BigInteger(1, gaX);
    }

    public BigInteger getGaYAsBigInteger() {
        return new BigInteger(1, gaY);
    }

    public byte[] getGid() {
        return gid;
    }

    public String getExtHex() {
        return Hex.toHexString(ext);
    }

    public String getGaXHex() {
        return Hex.toHexString(gaX);
    }

    public String getGaYHex() {
        return Hex.toHexString(gaY);
    }

    public String getGidHex() {
        return Hex.toHexString(gid);
    }

    public byte[] toMessageBytes() throws IOException {
        //reverse each field
        byte[] reversedExt = reverse(ext);
        // Relies on the reverse helper returning new arrays rather than reversing the fields in
        // place.
        byte[] reversedGaX = reverse(gaX);
        byte[] reversedGaY = reverse(gaY);
        byte[] reversedGid = reverse(gid);

        //append bytes in order
        return super.concat(reversedExt, reversedGaX, reversedGaY, reversedGid);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();

        builder.append("---------- msg01 ----------\n");
        builder.append("ext : ").append(Hex.toHexString(ext)).append("\n");
        builder.append("gaX : ").append(Hex.toHexString(gaX)).append("\n");
        builder.append("gaY : ").append(Hex.toHexString(gaY)).append("\n");
        builder.append("gid : ").append(Hex.toHexString(gid));

        return builder.toString();
    }
}
