/*
 * Second attestation message, assembled through setters and serialised by getBytes. Every
 * multi-byte field is written byte-reversed, except quoteType and kdfId, which go out exactly as
 * set. getA builds the same layout but stops after the two signature halves. getGbBigEndian
 * returns reversed copies of gb's two coordinates.
 */
package com.alibaba.encdb.ra.sgx.ra.msgio;

import com.google.common.primitives.Bytes;

import java.io.IOException;

import org.bouncycastle.pqc.math.linearalgebra.ByteUtils;
import org.bouncycastle.util.encoders.Hex;

public class Msg2 extends BaseMsg {

    /**
     * The declared order follows RA_MSG_2_FIELD_SIZES position by position: 32, 32, 16, 2, 2, 32,
     * 32, 16 and 4 bytes, and then sigRL takes the rest.
     */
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

    public byte[] getGbBigEndian() {
        // Clones before reversing, so the stored gbX and gbY stay unchanged; with 32-byte
        // coordinates the result is 64 bytes, x followed by y.
        byte[] x = ByteUtils.clone(gbX);
        byte[] y = ByteUtils.clone(gbY);

        Bytes.reverse(x);
        Bytes.reverse(y);
        return Bytes.concat(x, y);
    }

    /**
     * With the table's sizes this comes to 32 + 32 + 16 + 2 + 2 + 32 + 32 = 148 bytes.
     * Bytes.concat reads the length of each array, so all seven fields must be set.
     */
    public byte[] getA() {
        byte[] gbX = getReversedCopyOfBytes(this.gbX);
        byte[] gbY = getReversedCopyOfBytes(this.gbY);
        byte[] spid = getReversedCopyOfBytes(this.spid);
        // Copied as set, not reversed, here and in getBytes; the same goes for kdfId.
        byte[] quoteType = this.quoteType;
        byte[] kdfId = this.kdfId;
        byte[] signGbGaR = getReversedCopyOfBytes(this.signGbGaR);
        byte[] signGbGaS = getReversedCopyOfBytes(this.signGbGaS);

        return Bytes.concat(gbX, gbY, spid, quoteType, kdfId, signGbGaR, signGbGaS);
    }

    /**
     * Every field but sigRL must be non-null, since getReversedCopyOfBytes reads its length; an
     * unset sigRL (an empty list) adds no bytes.
     */
    public byte[] getBytes() throws IOException {
        byte[] gbX = getReversedCopyOfBytes(this.gbX);
        byte[] gbY = getReversedCopyOfBytes(this.gbY);
        byte[] spid = getReversedCopyOfBytes(this.spid);
        byte[] quoteType = this.quoteType;
        byte[] kdfId = this.kdfId;
        byte[] signGbGaR = getReversedCopyOfBytes(this.signGbGaR);
        byte[] signGbGaS = getReversedCopyOfBytes(this.signGbGaS);
        byte[] mac = getReversedCopyOfBytes(this.mac);
        byte[] sigRLSize = getReversedCopyOfBytes(this.sigRLSize);
        // Only sigRL may be null; toBytes then skips it, just as it skips any empty field.
        byte[] sigRL = this.sigRL == null ? null : getReversedCopyOfBytes(this.sigRL);

        // With the table's sizes and no sigRL this comes to 148 + 16 + 4 = 168 bytes.
        return super.toBytes(gbX, gbY, spid, quoteType, kdfId, signGbGaR, signGbGaS, mac, sigRLSize, sigRL);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("---------- msg02 ----------\n");
        builder.append("gbX          : ").append(Hex.toHexString(gbX)).append("\n");
        builder.append("gbY          : ").append(Hex.toHexString(gbY)).append("\n");
        // The gb and signGbGa lines print the stored halves joined together, not the reversed form
        // that getBytes writes.
        builder.append("gb           : ").append(Hex.toHexString(gbX)).append(Hex.toHexString(gbY)).append("\n");
        builder.append("spid         : ").append(Hex.toHexString(spid)).append("\n");
        builder.append("quoteType    : ").append(Hex.toHexString(quoteType)).append("\n");
        builder.append("kdfId        : ").append(Hex.toHexString(kdfId)).append("\n");
        builder.append("signGbGaR    : ").append(Hex.toHexString(signGbGaR)).append("\n");
        builder.append("signGbGaS    : ").append(Hex.toHexString(signGbGaS)).append("\n");
        builder.append("signGbGa     : ").append(Hex.toHexString(signGbGaR)).append(Hex.toHexString(signGbGaS)).append("\n");
        builder.append("mac          : ").append(Hex.toHexString(mac)).append("\n");
        builder.append("sigRLSize    : ").append(Hex.toHexString(sigRLSize)).append("\n");
        builder.append("sigRL        : ").append(Hex.toHexString(sigRL));

        return builder.toString();
    }

}
