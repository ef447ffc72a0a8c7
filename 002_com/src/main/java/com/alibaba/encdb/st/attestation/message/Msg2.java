/*
 * Holds the fields of the second attestation message and serializes them. Setters keep each field
 * in stored byte order, and buildBody and buildMessage reverse every field except quoteType and
 * kdfId on output. They work on reversed copies, so repeated calls give the same bytes. buildBody
 * emits the seven leading fields, and buildMessage appends mac, sigRLSize and the optional sigRL
 * after them.
 */
package com.alibaba.encdb.st.attestation.message;

import com.google.common.primitives.Bytes;

import java.io.IOException;

import org.bouncycastle.pqc.math.linearalgebra.ByteUtils;
import org.bouncycastle.util.encoders.Hex;

/**
 * Has only the default constructor, so every field comes from the setters and must be set before a
 * build method is called.
 */
public class Msg2 extends MessageBase {

    private byte[] gbX;
    private byte[] gbY;
    private byte[] spid;
    private byte[] quoteType;
    private byte[] kdfId;
    private byte[] signGbGaR;
    private byte[] signGbGaS;
    private byte[] mac;
    private byte[] sigRLSize;
    private byte[] sigRL;

    public void setSpid(byte[] spid) {
        this.spid = spid;
    }

    public void setQuoteType(byte[] quoteType) {
        this.quoteType = quoteType;
    }

    public void setKdfId(byte[] kdfId) {
        this.kdfId = kdfId;
    }

    public void setSignGbGaR(byte[] signGbGaR) {
        this.signGbGaR = signGbGaR;
    }

    public void setSignGbGaS(byte[] signGbGaS) {
        this.signGbGaS = signGbGaS;
    }

    public void setMac(byte[] mac) {
        this.mac = mac;
    }

    public void setSigRLSize(byte[] sigRLSize) {
        this.sigRLSize = sigRLSize;
    }

    public void setSigRL(byte[] sigRL) {
        this.sigRL = sigRL;
    }

    public byte[] getGbX() {
        return gbX;
    }

    public void setGbX(byte[] gbX) {
        this.gbX = gbX;
    }

    public byte[] getGbY() {
        return gbY;
    }

    public void setGbY(byte[] gbY) {
        this.gbY = gbY;
    }

    /**
     * Clones both halves before reversing because Bytes.reverse works in place; without the copies
     * gbX and gbY would stay flipped and a later buildMessage would emit them unreversed. With
     * 32-byte halves the result is 64 bytes.
     */
    public byte[] getGb() {
        byte[] x = ByteUtils.clone(gbX);
        byte[] y = ByteUtils.clone(gbY);
        Bytes.reverse(x);
        Bytes.reverse(y);
        return Bytes.concat(x, y);
    }

    /**
     * 构建msg2的body阶段
     */
    public byte[] buildBody() {
        // All seven fields must be set, because reverse and Guava's Bytes.concat both read each
        // array's length. With sizes 32, 32, 16, 2, 2, 32 and 32 the body is 148 bytes.
        byte[] gbX = reverse(this.gbX);
        byte[] gbY = reverse(this.gbY);
        byte[] spid = reverse(this.spid);
        byte[] quoteType = this.quoteType;
        byte[] kdfId = this.kdfId;
        byte[] signGbGaR = reverse(this.signGbGaR);
        byte[] signGbGaS = reverse(this.signGbGaS);
        return Bytes.concat(gbX, gbY, spid, quoteType, kdfId, signGbGaR, signGbGaS);
    }

    /**
     * 构建msg2
     */
    public byte[] buildMessage() throws IOException {
        byte[] gbX = reverse(this.gbX);
        byte[] gbY = reverse(this.gbY);
        byte[] spid = reverse(this.spid);
        byte[] quoteType = this.quoteType;
        byte[] kdfId = this.kdfId;
        byte[] signGbGaR = reverse(this.signGbGaR);
        byte[] signGbGaS = reverse(this.signGbGaS);
        // mac and sigRLSize are reversed without a null check, so they must be set. Only sigRL may
        // be null, and the base concat then drops it, as it drops any empty array; without sigRL
        // the message is 148 + 16 + 4 = 168 bytes.
        byte[] mac = reverse(this.mac);
        byte[] sigRLSize = reverse(this.sigRLSize);
        byte[] sigRL = this.sigRL == null ? null : reverse(this.sigRL);
        return super.concat(gbX, gbY, spid, quoteType, kdfId, signGbGaR, signGbGaS, mac, sigRLSize, sigRL);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("---------- msg02 ----------\n");

        builder.append("gbX          : ").append(Hex.toHexString(gbX)).append("\n");
        builder.append("gbY          : ").append(Hex.toHexString(gbY)).append("\n");
        // The combined gb and signGbGa lines print the stored halves side by side, not the
        // reversed order that buildMessage emits.
        builder.append("gb           : ").append(Hex.toHexString(gbX)).append(Hex.toHexString(gbY)).append("\n");
        builder.append("spid         : ").append(Hex.toHexString(spid)).append("\n");
        builder.append("quoteType    : ").append(Hex.toHexString(quoteType)).append("\n");
        builder.append("kdfId        : ").append(Hex.toHexString(kdfId)).append("\n");
        builder.append("signGbGaR    : ").append(Hex.toHexString(signGbGaR)).append("\n");
        builder.append("signGbGaS    : ").append(Hex.toHexString(signGbGaS)).append("\n");
        builder.append("signGbGa     : ").append(Hex.toHexString(signGbGaR)).append(Hex.toHexString(signGbGaS))
            .append("\n");
        builder.append("mac          : ").append(Hex.toHexString(mac)).append("\n");
        builder.append("sigRLSize    : ").append(Hex.toHexString(sigRLSize)).append("\n");
        builder.append("sigRL        : ").append(Hex.toHexString(sigRL));

        return builder.toString();
    }

}
