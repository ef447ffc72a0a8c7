/*
 * Third attestation message, parsed by the base constructor into a 16-byte mac, 32-byte gaX and
 * gaY, a 256-byte psSecProp, and a quote holding all remaining bytes. The fixed-size fields are
 * stored byte-reversed, and the quote keeps its wire order. The BigEndian getters return reversed
 * clones, and getA and getMacBody rebuild wire-order runs of bytes from the fields.
 */
package com.alibaba.encdb.ra.sgx.ra.msgio;

import com.google.common.primitives.Bytes;

import java.io.IOException;

import org.bouncycastle.pqc.math.linearalgebra.ByteUtils;
import org.bouncycastle.util.encoders.Hex;

public class Msg3 extends BaseMsg {

    // cmac 16
    byte[] mac;

    // 32 bytes each
    byte[] gaX;
    byte[] gaY;

    // 256
    byte[] psSecProp;

    // rest of the message
    byte[] quote;

    public Msg3(byte[] message) throws Exception {
        // A message of exactly 16 + 32 + 32 + 256 = 336 bytes gives an empty quote. A shorter one
        // makes the final copy throw, because its start lies past the end of the message.
        super(message, BaseMsg.RA_MSG_3_FIELD_SIZES);
    }

    public byte[] getMac() {
        return mac;
    }

    public byte[] getMacBigEndian() {
        // Clones first, so the stored mac stays reversed while the caller gets the bytes in wire
        // order.
        byte[] mac = ByteUtils.clone(this.mac);
        Bytes.reverse(mac);
        return mac;
    }

    public byte[] getGaX() {
        return gaX;
    }

    public byte[] getGaXBigEndian() {
        byte[] x = ByteUtils.clone(gaX);

        Bytes.reverse(x);
        return x;
    }

    public byte[] getGaY() {
        return gaY;
    }

    public byte[] getGaYBigEndian() {
        byte[] y = ByteUtils.clone(gaY);

        Bytes.reverse(y);
        return y;
    }

    public byte[] getGa() {
        // Joins the halves in stored order, unlike getGaBigEndian below.
        return Bytes.concat(gaX, gaY);
    }

    public byte[] getGaBigEndian() {
        byte[] x = ByteUtils.clone(gaX);
        byte[] y = ByteUtils.clone(gaY);

        Bytes.reverse(x);
        Bytes.reverse(y);
        return Bytes.concat(x, y);
    }

    public byte[] getPsSecProp() {
        return psSecProp;
    }

    public byte[] getQuote() {
        return quote;
    }

    /**
     * Returns the 336 bytes that come before the quote, in wire order.
     */
    public byte[] getA() throws IOException {
        byte[] mac = getReversedCopyOfBytes(this.mac);
        byte[] gaX = getReversedCopyOfBytes(this.gaX);
        byte[] gaY = getReversedCopyOfBytes(this.gaY);
        byte[] psSecProp = getReversedCopyOfBytes(this.psSecProp);

        return super.toBytes(mac, gaX, gaY, psSecProp);
    }

    /**
     * Returns everything after the mac, meaning ga, psSecProp and the quote, in wire order: the
     * message minus its first 16 bytes.
     */
    public byte[] getMacBody() throws IOException {
        byte[] gaX = getReversedCopyOfBytes(this.gaX);
        byte[] gaY = getReversedCopyOfBytes(this.gaY);
        byte[] psSecProp = getReversedCopyOfBytes(this.psSecProp);

        return super.toBytes(gaX, gaY, psSecProp, quote);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("---------- msg03 ----------\n");
        builder.append("mac         : ").append(Hex.toHexString(mac)).append("\n");
        builder.append("gaX         : ").append(Hex.toHexString(gaX)).append("\n");
        builder.append("gaY         : ").append(Hex.toHexString(gaY)).append("\n");
        builder.append("psSecProp   : ").append(Hex.toHexString(psSecProp)).append("\n");
        // Prints the quote's length, which is whatever followed the first 336 bytes of the
        // message.
        builder.append("quoteSize   : ").append(quote.length).append("\n");
        builder.append("quote       : ").append(Hex.toHexString(quote));

        return builder.toString();
    }
}
