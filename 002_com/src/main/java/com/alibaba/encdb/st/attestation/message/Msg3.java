/*
 * Parses the third attestation message by field position and rebuilds byte sequences from it. The
 * base constructor cuts mac, gaX, gaY and psSecProp at fixed sizes and stores them reversed, while
 * quote takes the remaining bytes unreversed. The Reversed getters and the build methods reverse
 * copies back to received order.
 */
package com.alibaba.encdb.st.attestation.message;

import com.google.common.primitives.Bytes;

import java.io.IOException;

import org.bouncycastle.pqc.math.linearalgebra.ByteUtils;
import org.bouncycastle.util.encoders.Hex;

public class Msg3 extends MessageBase {

    /**
     * Field order must match msg3Sizes, because the base constructor pairs sizes with declared
     * fields by position.
     */
    byte[] mac;        // len==16
    byte[] gaX;        // len==32
    byte[] gaY;        // len==32
    byte[] psSecProp;  // len==256
    byte[] quote;      // len==var

    /**
     * For a 400-byte message, mac comes from bytes 0–15, gaX from 16–47, gaY from 48–79 and
     * psSecProp from 80–335, and quote gets the last 64 bytes.
     */
    public Msg3(byte[] message) throws Exception {
        super(message, msg3Sizes);
    }

    public byte[] getMac() {
        return mac;
    }

    public byte[] getMacReversed() {
        byte[] mac = ByteUtils.clone(this.mac);
        Bytes.reverse(mac);
        return mac;
    }

    public byte[] getGaX() {
        return gaX;
    }

    public byte[] getGaXReversed() {
        byte[] x = ByteUtils.clone(gaX);
        Bytes.reverse(x);
        return x;
    }

    public byte[] getGaY() {
        return gaY;
    }

    public byte[] getGaYReversed() {
        byte[] y = ByteUtils.clone(gaY);
        Bytes.reverse(y);
        return y;
    }

    /**
     * Joins the halves as stored, so each 32-byte coordinate stays reversed; getGaReversed gives
     * them in received order.
     */
    public byte[] getGa() {
        return Bytes.concat(this.gaX, this.gaY);
    }

    public byte[] getGaReversed() {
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
     * Reversing the four stored fields restores the first 336 received bytes exactly, mac
     * included.
     */
    public byte[] buildMacInput() throws IOException {
        byte[] mac = reverse(this.mac);
        byte[] gaX = reverse(this.gaX);
        byte[] gaY = reverse(this.gaY);
        byte[] psSecProp = reverse(this.psSecProp);
        return super.concat(mac, gaX, gaY, psSecProp);
    }

    /**
     * quote is appended as stored, since the constructor never reversed it.
     */
    public byte[] buildQuoteInput() throws IOException {
        byte[] gaX = reverse(this.gaX);
        byte[] gaY = reverse(this.gaY);
        byte[] psSecProp = reverse(this.psSecProp);
        return super.concat(gaX, gaY, psSecProp, this.quote);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("---------- msg03 ----------\n");

        builder.append("mac         : ").append(Hex.toHexString(mac)).append("\n");
        builder.append("gaX         : ").append(Hex.toHexString(gaX)).append("\n");
        builder.append("gaY         : ").append(Hex.toHexString(gaY)).append("\n");
        builder.append("psSecProp   : ").append(Hex.toHexString(psSecProp)).append("\n");
        builder.append("quoteSize   : ").append(quote.length).append("\n");
        builder.append("quote       : ").append(Hex.toHexString(quote));

        return builder.toString();
    }
}
