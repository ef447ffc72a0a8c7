/*
 * Fourth attestation message: a 64-byte status followed by a 4-byte platformInfoBlob. It is either
 * parsed from bytes or built with setters, and toSend joins the two fields.
 */
package com.alibaba.encdb.ra.sgx.ra.msgio;

import com.google.common.primitives.Bytes;

import org.bouncycastle.util.encoders.Hex;

public class Msg4 extends BaseMsg {

    private byte[] status;

    private byte[] platformInfoBlob;

    public Msg4() {
    }

    public Msg4(byte[] message) throws Exception {
        // Parsed fields are stored byte-reversed, and toSend writes them as stored, without
        // reversing them back.
        super(message, RA_MSG_4_FIELD_SIZES);
    }

    public byte[] getStatus() {
        return status;
    }

    public void setStatus(byte[] status) {
        this.status = status;
    }

    public byte[] getPlatformInfoBlob() {
        return platformInfoBlob;
    }

    public void setPlatformInfoBlob(byte[] platformInfoBlob) {
        this.platformInfoBlob = platformInfoBlob;
    }

    public byte[] toSend() {
        // Both fields must be set, because Bytes.concat reads the length of each array.
        return Bytes.concat(status, platformInfoBlob);
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("---------- msg04 ----------").append("\n");
        buffer.append("status           : ").append(Hex.toHexString(status)).append("\n");
        buffer.append("platformInfoBlob : ").append(Hex.toHexString(platformInfoBlob));
        return buffer.toString();
    }

}
