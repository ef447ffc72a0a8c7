/*
 * First attestation message, parsed from 72 bytes into a 4-byte ext, the two 32-byte coordinates
 * of ga, and a 4-byte gid. The base constructor stores each field byte-reversed. getGa and the
 * BigInteger getters read that stored order. getGaBigEndian and getBytes reverse copies back to
 * the order the bytes arrived in.
 */
package com.alibaba.encdb.ra.sgx.ra.msgio;

import com.google.common.primitives.Bytes;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.bouncycastle.pqc.math.linearalgebra.ByteUtils;
import org.bouncycastle.util.encoders.Hex;

public class Msg1 extends BaseMsg {

    private byte[] ext;
    private byte[] gaX;
    private byte[] gaY;
    private byte[] gid;

    public Msg1(byte[] message) throws Exception {
        super(message, BaseMsg.RA_MSG_1_FIELD_SIZES);

        // Only zero passes this check, and zero reads the same in either byte order, so the
        // reversal done by the base constructor does not affect it.
        int extValue = ByteBuffer.wrap(ext).order(ByteOrder.LITTLE_ENDIAN).getInt();
        if (extValue != 0) {
            throw new Exception("Intel(R) EPID group ID should be ZERO for now!");
        }
    }

    public byte[] getGa() {
        // Joins the stored, reversed halves, so each coordinate is in the opposite byte order to
        // the one on the wire.
        return ByteUtils.concatenate(gaX, gaY);
    }

    public byte[] getGaBigEndian() {
        // Clones first because Bytes.reverse works in place and would otherwise flip the stored
        // fields; the reversal undoes the parse, giving x then y in their wire order.
        byte[] x = ByteUtils.clone(gaX);
        byte[] y = ByteUtils.clone(gaY);

        Bytes.reverse(x);
        Bytes.reverse(y);
        return Bytes.concat(x, y);
    }

    public byte[] getExt() {
        return ext;
    }

    public byte[] getGaX() {
        return gaX;
    }

    public byte[] getGaY() {
        return gaY;
    }

    public BigInteger getGaXBigInteger() {
        // Signum 1 keeps the value positive; since the bytes are in stored order, the last byte on
        // the wire becomes the most significant one.
        return new BigInteger(1, gaX);
    }

    public BigInteger getGaYBigInteger() {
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

    public byte[] getBytes() throws IOException {
        // Reversed copies restore wire order without touching the fields, so this rebuilds the 72
        // parsed bytes.
        byte[] ext = getReversedCopyOfBytes(this.ext);
        byte[] gaX = getReversedCopyOfBytes(this.gaX);
        byte[] gaY = getReversedCopyOfBytes(this.gaY);
        byte[] gid = getReversedCopyOfBytes(this.gid);

        return super.toBytes(ext, gaX, gaY, gid);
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
